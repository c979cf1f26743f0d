// Stands in for Twitter's servers (REST API 1.1 and OAuth 1.0a, as twitter4j 3.0.6 and signpost
// call them) and Facebook's Graph API (as the facebook/ classes call it), with the avatars and
// banners their answers point to. One server on 127.0.0.1 answers all of them from state loaded
// from a data file (stubs/stubserver-data.json) and changed by the calls.
package com.almeren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Paths: /1.1/... (Twitter REST), /oauth/... (Twitter OAuth), /graph/... (Graph API), /img/...
 * (images). Every answer is computed from the in-memory state; nothing is checked against a
 * signature, but tokens and verifiers must be the ones this server handed out.
 */
public class StubServer {
    private static final String TWITTER_DATE = "EEE MMM dd HH:mm:ss Z yyyy";
    private static final String GRAPH_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final long RATE_WINDOW_MS = 15 * 60 * 1000L;
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<!\\w)@(\\w{1,15})");
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    // Twitter state
    private long accountId;
    private int idsPerPage;
    private int popularMinRetweets;
    private final Map<String, Integer> rateLimits = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    /** Follow edges {follower, followed}, oldest first. */
    private final List<long[]> follows = new ArrayList<>();
    /** Follow requests to protected users, as "from:to". */
    private final Set<String> pending = new HashSet<>();
    /** Tweets and retweets by id. */
    private final TreeMap<Long, Tweet> tweets = new TreeMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    /** Per user and endpoint: {window start, calls in the window}. */
    private final Map<String, long[]> rateWindows = new HashMap<>();

    // Facebook state
    private long fbMe;
    private String fbAccessToken;
    private final Map<Long, FbUser> fbUsers = new LinkedHashMap<>();
    /** Friendships {a, b}, both ways. */
    private final List<long[]> fbFriends = new ArrayList<>();
    private final List<FbFriendRequest> fbRequests = new ArrayList<>();
    private final List<FbNotification> fbNotifications = new ArrayList<>();

    private static class User {
        long id;
        String screenName;
        String name;
        String description;
        String location;
        String url;
        boolean isProtected;
        boolean suspended;
        boolean verified;
        long createdAt;
        String image;
        String banner;
    }

    /** A tweet, or a retweet when retweetOf is not 0. */
    private static class Tweet {
        long id;
        long userId;
        String text;
        long createdAt;
        long retweetOf;
        boolean favorited;
        double[] coordinates;
    }

    private static class RequestToken {
        String secret;
        String callback;
        String verifier;
    }

    private static class FbUser {
        long id;
        String name;
        String username;
        String gender;
        String about;
        String location;
        String picture;
        String cover;
    }

    private static class FbFriendRequest {
        long from;
        long to;
        long createdAt;
        String message;
        boolean unread;
    }

    private static class FbNotification {
        long id;
        long senderId;
        long recipientId;
        long createdAt;
        String title;
        String body;
        String href;
        boolean unread;
    }

    /** An error answer: status, body and extra headers. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        ApiError(Reply reply) {
            super(reply.status + "");
            this.reply = reply;
        }
    }

    private static class Reply {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private StubServer(int port, String data) throws IOException {
        load(Json.object(Json.parse(data)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1 with the state in the data file; port 0 picks a free port.
     */
    public static StubServer start(int port, File data) throws IOException {
        return new StubServer(port, new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Points twitter4j, signpost's URLs (through TTwitter) and the Graph stand-in at this server.
     * twitter4j reads its properties once per class loader, so they must be set before its first
     * use, and later servers in the same JVM must use the same port.
     */
    public void setSystemProperties() {
        for (Map.Entry<String, String> e : properties().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    private Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("twitter4j.restBaseURL", baseUrl() + "1.1/");
        p.put("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
        p.put("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
        p.put("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
        p.put("twitter4j.oauth.authenticationURL", baseUrl() + "oauth/authenticate");
        p.put("facebook.graphBaseURL", baseUrl() + "graph/");
        return p;
    }

    /** Makes followerId follow userId (a no-op when it already does). */
    public synchronized void addFollower(long userId, long followerId) {
        if (!isFollowing(followerId, userId)) follows.add(new long[]{followerId, userId});
    }

    public synchronized void removeFollower(long userId, long followerId) {
        follows.removeIf(e -> e[0] == followerId && e[1] == userId);
    }

    public synchronized boolean isFollowing(long from, long to) {
        for (long[] e : follows) {
            if (e[0] == from && e[1] == to) return true;
        }
        return false;
    }

    /** True when userId has retweeted the tweet (or the tweet that tweetId retweets). */
    public synchronized boolean hasRetweeted(long userId, long tweetId) {
        Tweet t = tweets.get(tweetId);
        return t != null && retweetBy(userId, original(t).id) != null;
    }

    /** Makes userId retweet the tweet, as that user's own retweet call would. */
    public synchronized void addRetweet(long userId, long tweetId) throws Exception {
        retweet(users.get(userId), tweets.get(tweetId));
    }

    /** The access token the OAuth flow hands out for the data file's account. */
    public String accessToken() {
        return tokenFor(accountId);
    }

    public String accessTokenSecret() {
        return hash("secret:" + accountId).substring(0, 40);
    }

    /**
     * Arguments: port (default 8089) and data file (default stubs/stubserver-data.json). Runs
     * until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/stubserver-data.json");
        StubServer stub = start(port, data);
        System.out.println("Stand-in for Twitter and Facebook on " + stub.baseUrl() + " with " + data);
        System.out.println("Pass these system properties to the app:");
        for (Map.Entry<String, String> e : stub.properties().entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- loading

    private void load(Map<String, Object> data) {
        Map<String, Object> tw = Json.object(data.get("twitter"));
        accountId = num(tw, "account", 0);
        idsPerPage = (int) num(tw, "ids_per_page", 5000);
        popularMinRetweets = (int) num(tw, "popular_min_retweets", 2);
        Map<String, Object> limits = Json.object(tw.get("rate_limits"));
        for (Map.Entry<String, Object> e : limits.entrySet()) {
            rateLimits.put(e.getKey(), ((Number) e.getValue()).intValue());
        }
        for (Object o : Json.list(tw.get("users"))) {
            Map<String, Object> m = Json.object(o);
            User u = new User();
            u.id = num(m, "id", 0);
            u.screenName = str(m, "screen_name");
            u.name = str(m, "name");
            u.description = str(m, "description");
            u.location = str(m, "location");
            u.url = str(m, "url");
            u.isProtected = bool(m, "protected");
            u.suspended = bool(m, "suspended");
            u.verified = bool(m, "verified");
            u.createdAt = startedAt - num(m, "age_days", 365) * 86400000L;
            u.image = str(m, "profile_image");
            u.banner = str(m, "profile_banner");
            users.put(u.id, u);
        }
        for (Object o : Json.list(tw.get("follows"))) {
            List<Object> pair = Json.list(o);
            follows.add(new long[]{((Number) pair.get(0)).longValue(), ((Number) pair.get(1)).longValue()});
        }
        for (Object o : Json.list(tw.get("tweets"))) {
            Map<String, Object> m = Json.object(o);
            Tweet t = new Tweet();
            t.id = num(m, "id", 0);
            t.userId = num(m, "user", 0);
            t.text = str(m, "text");
            t.createdAt = startedAt - num(m, "age_minutes", 0) * 60000L;
            t.favorited = bool(m, "favorited");
            if (m.get("coordinates") != null) {
                List<Object> c = Json.list(m.get("coordinates"));
                t.coordinates = new double[]{((Number) c.get(0)).doubleValue(), ((Number) c.get(1)).doubleValue()};
            }
            tweets.put(t.id, t);
        }
        for (Object o : Json.list(tw.get("retweets"))) {
            Map<String, Object> m = Json.object(o);
            Tweet t = new Tweet();
            t.id = num(m, "id", 0);
            t.userId = num(m, "user", 0);
            t.retweetOf = num(m, "tweet", 0);
            t.createdAt = startedAt - num(m, "age_minutes", 0) * 60000L;
            tweets.put(t.id, t);
        }

        Map<String, Object> fb = Json.object(data.get("facebook"));
        fbMe = num(fb, "me", 0);
        fbAccessToken = str(fb, "access_token");
        for (Object o : Json.list(fb.get("users"))) {
            Map<String, Object> m = Json.object(o);
            FbUser u = new FbUser();
            u.id = num(m, "id", 0);
            u.name = str(m, "name");
            u.username = str(m, "username");
            u.gender = str(m, "gender");
            u.about = str(m, "about");
            u.location = str(m, "location");
            u.picture = str(m, "picture");
            u.cover = str(m, "cover");
            fbUsers.put(u.id, u);
        }
        for (Object o : Json.list(fb.get("friends"))) {
            List<Object> pair = Json.list(o);
            fbFriends.add(new long[]{((Number) pair.get(0)).longValue(), ((Number) pair.get(1)).longValue()});
        }
        for (Object o : Json.list(fb.get("friend_requests"))) {
            Map<String, Object> m = Json.object(o);
            FbFriendRequest r = new FbFriendRequest();
            r.from = num(m, "from", 0);
            r.to = num(m, "to", fbMe);
            r.createdAt = startedAt - num(m, "age_minutes", 0) * 60000L;
            r.message = str(m, "message");
            r.unread = bool(m, "unread");
            fbRequests.add(r);
        }
        for (Object o : Json.list(fb.get("notifications"))) {
            Map<String, Object> m = Json.object(o);
            FbNotification n = new FbNotification();
            n.id = num(m, "notification_id", 0);
            n.senderId = num(m, "sender_id", 0);
            n.recipientId = num(m, "recipient_id", fbMe);
            n.createdAt = startedAt - num(m, "age_minutes", 0) * 60000L;
            n.title = str(m, "title_text");
            n.body = str(m, "body_text");
            n.href = str(m, "href");
            n.unread = bool(m, "is_unread");
            fbNotifications.add(n);
        }
    }

    private static long num(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, String> oauth = parseOAuthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                if (path.startsWith("/1.1/")) {
                    reply = twitter(method, path.substring(5), params, oauth);
                } else if (path.startsWith("/oauth/")) {
                    reply = oauth(path.substring(7), params, oauth);
                } else if (path.startsWith("/graph/")) {
                    reply = graph(path.substring(7), params);
                } else if (path.startsWith("/img/") && method.equals("GET")) {
                    reply = new Reply(200, "image/png", image(path));
                } else {
                    throw notFound();
                }
            }
        } catch (ApiError e) {
            reply = e.reply;
        } catch (RuntimeException e) {
            reply = new Reply(500, "application/json; charset=utf-8",
                    Json.write(errors(131, "Internal error: " + e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Connection", "close");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Adds name=value pairs; a name already present keeps its first value. */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.putIfAbsent(name, value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> parseOAuthHeader(String header) {
        Map<String, String> result = new HashMap<>();
        if (header == null || !header.trim().startsWith("OAuth")) return result;
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) {
            result.put(m.group(1), decode(m.group(2).replace("+", "%2B")));
        }
        return result;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> errors(int code, String message) {
        return obj("errors", List.of(obj("message", message, "code", code)));
    }

    private static ApiError twitterError(int status, int code, String message) {
        return new ApiError(json(status, errors(code, message)));
    }

    private static ApiError notFound() {
        return twitterError(404, 34, "Sorry, that page does not exist");
    }

    private String absolute(String relative) {
        if (relative == null) return null;
        return baseUrl() + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Twitter's form: the user id, a dash, then the rest. The same for a user on every run. */
    private static String tokenFor(long userId) {
        return userId + "-" + hash("token:" + userId).substring(0, 32);
    }

    // ---------------------------------------------------------------- OAuth

    private Reply oauth(String path, Map<String, String> p, Map<String, String> oauth) throws ApiError {
        String form = "application/x-www-form-urlencoded";
        switch (path) {
            case "request_token": {
                if (oauth.get("oauth_consumer_key") == null) {
                    throw new ApiError(new Reply(401, "text/plain", "Failed to validate oauth signature and token"));
                }
                String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : p.get("oauth_callback");
                RequestToken rt = new RequestToken();
                rt.secret = randomHex(16);
                rt.callback = callback == null ? "oob" : callback;
                String token = randomHex(16);
                requestTokens.put(token, rt);
                return new Reply(200, form, "oauth_token=" + token + "&oauth_token_secret=" + rt.secret
                        + "&oauth_callback_confirmed=true");
            }
            case "authorize":
            case "authenticate": {
                String token = p.get("oauth_token");
                RequestToken rt = token == null ? null : requestTokens.get(token);
                if (rt == null) {
                    throw new ApiError(new Reply(401, "text/html; charset=utf-8",
                            "<html><body>This page is no longer valid: the request token is unknown.</body></html>"));
                }
                // Sign-in is not rebuilt: the data file's account authorises at once.
                rt.verifier = randomHex(12);
                if (rt.callback.equals("oob")) {
                    return new Reply(200, "text/html; charset=utf-8",
                            "<html><body>PIN: <code>" + rt.verifier + "</code></body></html>");
                }
                Reply r = new Reply(302, "text/html; charset=utf-8", "");
                r.headers.put("Location", rt.callback + (rt.callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + rt.verifier);
                return r;
            }
            case "access_token": {
                String token = oauth.containsKey("oauth_token") ? oauth.get("oauth_token") : p.get("oauth_token");
                String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : p.get("oauth_verifier");
                RequestToken rt = token == null ? null : requestTokens.get(token);
                if (rt == null) {
                    throw new ApiError(new Reply(401, "text/plain", "Invalid request token"));
                }
                if (rt.verifier == null || !rt.verifier.equals(verifier)) {
                    throw new ApiError(new Reply(401, "text/plain",
                            "Error processing your OAuth request: Invalid oauth_verifier parameter"));
                }
                requestTokens.remove(token);
                User me = users.get(accountId);
                return new Reply(200, form, "oauth_token=" + encode(tokenFor(accountId))
                        + "&oauth_token_secret=" + accessTokenSecret()
                        + "&user_id=" + accountId + "&screen_name=" + encode(me.screenName));
            }
            default:
                throw notFound();
        }
    }

    // ---------------------------------------------------------------- Twitter REST

    private Reply twitter(String method, String path, Map<String, String> p, Map<String, String> oauth) throws ApiError {
        if (!path.endsWith(".json")) throw notFound();
        path = path.substring(0, path.length() - 5);
        User me = authenticate(oauth);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String limitKey = path.startsWith("statuses/retweets/") ? "statuses/retweets/:id" : path;
        Map<String, String> limitHeaders = get ? countCall(me, limitKey) : new LinkedHashMap<>();
        Object body;
        if (get && path.equals("account/verify_credentials")) {
            body = userJson(me, me, true);
        } else if (get && path.equals("users/show")) {
            body = userJson(me, findUser(p, null), true);
        } else if (get && path.equals("users/search")) {
            body = searchUsers(me, p);
        } else if (get && (path.equals("followers/ids") || path.equals("friends/ids"))) {
            body = ids(me, findUser(p, me), path.startsWith("followers"), p);
        } else if (post && path.equals("friendships/create")) {
            body = follow(me, findUser(p, null));
        } else if (post && path.equals("friendships/destroy")) {
            User target = findUser(p, null);
            follows.removeIf(e -> e[0] == me.id && e[1] == target.id);
            pending.remove(me.id + ":" + target.id);
            body = userJson(me, target, true);
        } else if (get && path.equals("statuses/user_timeline")) {
            User target = findUser(p, me);
            if (!canSee(me, target)) throw notAuthorized(path);
            List<Tweet> list = new ArrayList<>();
            for (Tweet t : tweets.values()) {
                if (t.userId == target.id && (t.retweetOf == 0 || !"false".equals(p.get("include_rts")))) list.add(t);
            }
            body = statusList(me, page(list, p, 20, 200));
        } else if (get && path.equals("statuses/mentions_timeline")) {
            List<Tweet> list = new ArrayList<>();
            for (Tweet t : tweets.values()) {
                User author = users.get(t.userId);
                if (t.retweetOf == 0 && t.userId != me.id && !author.suspended && canSee(me, author)
                        && mentions(t.text, me.screenName)) {
                    list.add(t);
                }
            }
            body = statusList(me, page(list, p, 20, 200));
        } else if (get && path.equals("statuses/retweets_of_me")) {
            List<Tweet> list = new ArrayList<>();
            for (Tweet t : tweets.values()) {
                if (t.retweetOf == 0 && t.userId == me.id && retweetCount(t) > 0) list.add(t);
            }
            body = statusList(me, page(list, p, 20, 100));
        } else if (get && path.startsWith("statuses/retweets/")) {
            Tweet t = original(findTweet(path.substring("statuses/retweets/".length())));
            List<Tweet> list = retweetsOf(t);
            Collections.reverse(list);
            int count = Math.min(intParam(p, "count", 100), 100);
            body = statusList(me, list.subList(0, Math.min(count, list.size())));
        } else if (post && path.startsWith("statuses/retweet/")) {
            body = retweet(me, findTweet(path.substring("statuses/retweet/".length())));
        } else if (get && path.equals("search/tweets")) {
            body = search(me, p);
        } else {
            throw notFound();
        }
        Reply reply = json(200, body);
        reply.headers.putAll(limitHeaders);
        return reply;
    }

    /** The user whose access token signs the call. */
    private User authenticate(Map<String, String> oauth) throws ApiError {
        String token = oauth.get("oauth_token");
        if (token == null || oauth.get("oauth_consumer_key") == null) {
            throw twitterError(400, 215, "Bad Authentication data");
        }
        int dash = token.indexOf('-');
        User user = null;
        try {
            user = users.get(Long.parseLong(dash > 0 ? token.substring(0, dash) : token));
        } catch (NumberFormatException ignored) {
            // not a token of this server
        }
        if (user == null || !token.equals(tokenFor(user.id)) || user.suspended) {
            throw twitterError(401, 89, "Invalid or expired token");
        }
        return user;
    }

    /**
     * Counts a GET against the 15-minute window of its endpoint, when the data file gives that
     * endpoint a limit, and answers 429 (code 88) past it.
     */
    private Map<String, String> countCall(User me, String key) throws ApiError {
        Map<String, String> headers = new LinkedHashMap<>();
        Integer limit = rateLimits.get(key);
        // An endpoint the data file gives no limit is never limited here and its answer carries no
        // x-rate-limit headers, whereas Twitter sends these headers with the answers of its
        // rate-limited GET endpoints.
        if (limit == null) return headers;
        long now = System.currentTimeMillis();
        long[] w = rateWindows.get(me.id + " " + key);
        if (w == null || now - w[0] >= RATE_WINDOW_MS) {
            w = new long[]{now, 0};
            rateWindows.put(me.id + " " + key, w);
        }
        w[1]++;
        headers.put("x-rate-limit-limit", String.valueOf(limit));
        headers.put("x-rate-limit-remaining", String.valueOf(Math.max(0, limit - w[1])));
        headers.put("x-rate-limit-reset", String.valueOf((w[0] + RATE_WINDOW_MS) / 1000));
        if (w[1] > limit) {
            ApiError e = twitterError(429, 88, "Rate limit exceeded");
            e.reply.headers.putAll(headers);
            throw e;
        }
        return headers;
    }

    /** The user named by user_id or screen_name, or def when neither is given. */
    private User findUser(Map<String, String> p, User def) throws ApiError {
        User u = null;
        if (p.get("user_id") != null) {
            try {
                u = users.get(Long.parseLong(p.get("user_id")));
            } catch (NumberFormatException ignored) {
                // no such user
            }
        } else if (p.get("screen_name") != null) {
            for (User c : users.values()) {
                if (c.screenName.equalsIgnoreCase(p.get("screen_name"))) u = c;
            }
        } else if (def != null) {
            return def;
        } else {
            throw twitterError(400, 38, "user_id or screen_name parameter is missing.");
        }
        if (u == null) throw notFound();
        if (u.suspended) throw twitterError(403, 63, "User has been suspended.");
        return u;
    }

    private Tweet findTweet(String id) throws ApiError {
        Tweet t = null;
        try {
            t = tweets.get(Long.parseLong(id));
        } catch (NumberFormatException ignored) {
            // no such tweet
        }
        if (t == null || users.get(t.userId).suspended) throw twitterError(404, 144, "No status found with that ID.");
        return t;
    }

    /** Twitter's answer for a protected account's data: no error code. */
    private static ApiError notAuthorized(String path) {
        return new ApiError(json(401, obj("request", "/1.1/" + path + ".json", "error", "Not authorized.")));
    }

    private boolean canSee(User me, User u) {
        return !u.isProtected || u.id == me.id || isFollowing(me.id, u.id);
    }

    private int countFollows(long id, boolean followers) {
        int n = 0;
        for (long[] e : follows) {
            if (e[followers ? 1 : 0] == id && !users.get(e[followers ? 0 : 1]).suspended) n++;
        }
        return n;
    }

    private Map<String, Object> follow(User me, User target) throws ApiError {
        if (target.id == me.id) throw twitterError(403, 158, "You can't follow yourself.");
        if (!isFollowing(me.id, target.id)) {
            if (target.isProtected) {
                if (!pending.add(me.id + ":" + target.id)) {
                    throw twitterError(403, 160, "You've already requested to follow " + target.screenName + ".");
                }
            } else {
                follows.add(new long[]{me.id, target.id});
            }
        }
        return userJson(me, target, true);
    }

    private Map<String, Object> ids(User me, User target, boolean followers, Map<String, String> p) throws ApiError {
        if (!canSee(me, target)) throw notAuthorized(followers ? "followers/ids" : "friends/ids");
        List<Object> all = new ArrayList<>();
        for (long[] e : follows) {
            long other = followers ? e[0] : e[1];
            if (e[followers ? 1 : 0] == target.id && !users.get(other).suspended) all.add(other);
        }
        // newest first
        Collections.reverse(all);
        int size = Math.max(1, Math.min(intParam(p, "count", idsPerPage), 5000));
        long cursor = longParam(p, "cursor", -1);
        // cursor -1 is the first page; n > 0 starts at item n; -(n + 1) goes back to item n
        int offset = cursor == -1 || cursor == 0 ? 0 : cursor > 0 ? (int) cursor : (int) (-cursor - 1);
        offset = Math.min(offset, all.size());
        int end = Math.min(offset + size, all.size());
        // Cursors here are plain item positions. For example, 12 ids in pages of 5 give
        // next_cursor 5, then 10, then 0, and a cursor of 0 is read like -1 as the first page.
        // Twitter's cursors are opaque numbers that a client can only pass back.
        long next = end < all.size() ? end : 0;
        long previous = offset == 0 ? 0 : -(Math.max(0, offset - size) + 1);
        return obj("ids", new ArrayList<>(all.subList(offset, end)),
                "next_cursor", next, "next_cursor_str", String.valueOf(next),
                "previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
    }

    private List<Object> searchUsers(User me, Map<String, String> p) throws ApiError {
        String q = p.get("q");
        if (q == null || q.trim().isEmpty()) throw twitterError(400, 25, "Query parameters are missing.");
        List<Object> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.suspended) continue;
            String hay = (u.screenName + " " + u.name).toLowerCase(Locale.US);
            boolean all = true;
            for (String term : q.toLowerCase(Locale.US).trim().split("\\s+")) {
                if (!hay.contains(term.replaceFirst("^@", ""))) all = false;
            }
            if (all) found.add(u);
        }
        int perPage = Math.max(1, Math.min(intParam(p, "per_page", intParam(p, "count", 20)), 20));
        int page = Math.max(1, intParam(p, "page", 1));
        List<Object> result = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, found.size()); i++) {
            result.add(userJson(me, (User) found.get(i), true));
        }
        return result;
    }

    private Map<String, Object> retweet(User me, Tweet tweet) throws ApiError {
        Tweet orig = original(tweet);
        User author = users.get(orig.userId);
        if (author.id == me.id || author.isProtected) {
            throw twitterError(403, 328, "Retweet is not permissible for this status.");
        }
        if (retweetBy(me.id, orig.id) != null) {
            throw twitterError(403, 327, "You have already retweeted this tweet.");
        }
        Tweet rt = new Tweet();
        // The new retweet takes the id after the highest one held, so ids here are consecutive,
        // whereas Twitter hands out time-based ids with gaps between them.
        rt.id = tweets.lastKey() + 1;
        rt.userId = me.id;
        rt.retweetOf = orig.id;
        rt.createdAt = System.currentTimeMillis();
        tweets.put(rt.id, rt);
        return statusJson(me, rt, true);
    }

    private Map<String, Object> search(User me, Map<String, String> p) throws ApiError {
        String q = p.get("q");
        if (q == null || q.trim().isEmpty()) throw twitterError(400, 25, "Query parameters are missing.");
        String type = p.getOrDefault("result_type", "mixed");
        List<String> terms = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        String from = null;
        for (String term : q.toLowerCase(Locale.US).trim().split("\\s+")) {
            term = term.replace("\"", "");
            // An OR between words is dropped and quotes are removed. So "a OR b" needs both words,
            // and a quoted phrase matches its words in any order. In Twitter's search, OR lets
            // either word match and quotes ask for the exact phrase.
            if (term.isEmpty() || term.equals("or")) continue;
            if (term.startsWith("from:")) from = term.substring(5).replaceFirst("^@", "");
            else if (term.startsWith("-") && term.length() > 1) excluded.add(term.substring(1));
            else terms.add(term);
        }
        List<Tweet> matches = new ArrayList<>();
        for (Tweet t : tweets.values()) {
            User author = users.get(t.userId);
            // Retweets never appear in these results, whereas Twitter's search returns retweets as
            // well unless the query filters them out.
            if (t.retweetOf != 0 || author.suspended || (author.isProtected && !canSee(me, author))) continue;
            if (from != null && !author.screenName.equalsIgnoreCase(from)) continue;
            // Popular here means at least popularMinRetweets retweets, a count from the data file;
            // Twitter picks popular tweets by its own ranking.
            if (type.equals("popular") && retweetCount(t) < popularMinRetweets) continue;
            Set<String> words = words(t.text);
            boolean ok = true;
            for (String term : terms) {
                if (!words.contains(term) && !words.contains("#" + term)) ok = false;
            }
            for (String term : excluded) {
                if (words.contains(term) || words.contains("#" + term)) ok = false;
            }
            if (ok) matches.add(t);
        }
        Collections.reverse(matches);
        long maxId = longParam(p, "max_id", 0);
        long sinceId = longParam(p, "since_id", 0);
        int count = Math.max(1, Math.min(intParam(p, "count", 15), 100));
        List<Tweet> selected = new ArrayList<>();
        boolean more = false;
        for (Tweet t : matches) {
            if ((maxId > 0 && t.id > maxId) || t.id <= sinceId) continue;
            if (selected.size() == count) {
                more = true;
                break;
            }
            selected.add(t);
        }
        List<Object> statuses = new ArrayList<>();
        for (Tweet t : selected) {
            Map<String, Object> s = statusJson(me, t, true);
            // Every result is tagged en, as is every status's lang, with no language detection of
            // the kind Twitter does on each tweet.
            s.put("metadata", obj("result_type", retweetCount(t) >= popularMinRetweets ? "popular" : "recent",
                    "iso_language_code", "en"));
            statuses.add(s);
        }
        long top = selected.isEmpty() ? 0 : selected.get(0).id;
        Map<String, Object> meta = obj("completed_in", 0.01, "max_id", top, "max_id_str", String.valueOf(top),
                "query", encode(q), "refresh_url", "?since_id=" + top + "&q=" + encode(q) + "&result_type=" + type
                        + "&include_entities=1",
                "count", count, "since_id", sinceId, "since_id_str", String.valueOf(sinceId));
        if (more) {
            meta.put("next_results", "?max_id=" + (selected.get(selected.size() - 1).id - 1) + "&q=" + encode(q)
                    + "&count=" + count + "&include_entities=1&result_type=" + type);
        }
        return obj("statuses", statuses, "search_metadata", meta);
    }

    /** Lower-case words of a tweet, keeping a leading # or @. */
    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.US).split("[^\\w#@]+")) {
            if (w.isEmpty()) continue;
            words.add(w);
            words.add(w.replaceAll("^[#@]+", ""));
        }
        return words;
    }

    private static boolean mentions(String text, String screenName) {
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(screenName)) return true;
        }
        return false;
    }

    private Tweet original(Tweet t) {
        return t.retweetOf == 0 ? t : tweets.get(t.retweetOf);
    }

    /** Retweets of a tweet by users who are not suspended, oldest first. */
    private List<Tweet> retweetsOf(Tweet orig) {
        List<Tweet> list = new ArrayList<>();
        for (Tweet t : tweets.values()) {
            if (t.retweetOf == orig.id && !users.get(t.userId).suspended) list.add(t);
        }
        return list;
    }

    private int retweetCount(Tweet t) {
        return retweetsOf(original(t)).size();
    }

    private Tweet retweetBy(long userId, long origId) {
        for (Tweet t : tweets.values()) {
            if (t.retweetOf == origId && t.userId == userId) return t;
        }
        return null;
    }

    /** Newest first, with since_id, max_id, count and page (from 1) applied. */
    private List<Tweet> page(List<Tweet> list, Map<String, String> p, int defCount, int maxCount) {
        List<Tweet> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Long.compare(b.id, a.id));
        long sinceId = longParam(p, "since_id", 0);
        long maxId = longParam(p, "max_id", 0);
        sorted.removeIf(t -> t.id <= sinceId || (maxId > 0 && t.id > maxId));
        int count = Math.max(1, Math.min(intParam(p, "count", defCount), maxCount));
        int page = Math.max(1, intParam(p, "page", 1));
        int from = Math.min((page - 1) * count, sorted.size());
        return sorted.subList(from, Math.min(from + count, sorted.size()));
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        return (int) longParam(p, name, def);
    }

    private static long longParam(Map<String, String> p, String name, long def) {
        try {
            return p.get(name) == null ? def : Long.parseLong(p.get(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private List<Object> statusList(User me, List<Tweet> list) {
        List<Object> result = new ArrayList<>();
        for (Tweet t : list) result.add(statusJson(me, t, true));
        return result;
    }

    private static String twitterDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat(TWITTER_DATE, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private Map<String, Object> userJson(User me, User u, boolean withStatus) {
        Tweet latest = null;
        int statuses = 0;
        boolean geo = false;
        for (Tweet t : tweets.values()) {
            if (t.userId != u.id) continue;
            statuses++;
            latest = t;
            geo |= t.coordinates != null;
        }
        Map<String, Object> urlEntities = obj("urls", u.url == null ? List.of()
                : List.of(obj("url", u.url, "expanded_url", u.url, "display_url", u.url.replaceFirst("^https?://", ""),
                "indices", List.of(0, u.url.length()))));
        // listed_count and favourites_count are always 0, utc_offset and time_zone null, and the
        // profile colours fixed. default_profile is true for every user and the description's urls
        // are always empty, even when the description holds a link. Twitter reports each account's
        // own values here.
        Map<String, Object> m = obj("id", u.id, "id_str", String.valueOf(u.id), "name", u.name,
                "screen_name", u.screenName, "location", u.location == null ? "" : u.location,
                "description", u.description == null ? "" : escape(u.description), "url", u.url,
                "entities", obj("url", urlEntities, "description", obj("urls", List.of())),
                "protected", u.isProtected, "followers_count", countFollows(u.id, true),
                "friends_count", countFollows(u.id, false), "listed_count", 0,
                "created_at", twitterDate(u.createdAt), "favourites_count", 0, "utc_offset", null,
                "time_zone", null, "geo_enabled", geo, "verified", u.verified, "statuses_count", statuses,
                "lang", "en", "contributors_enabled", false, "is_translator", false,
                "profile_background_color", "C0DEED", "profile_image_url", absolute(u.image),
                "profile_image_url_https", absolute(u.image), "profile_banner_url", absolute(u.banner),
                "profile_link_color", "0084B4", "profile_sidebar_border_color", "C0DEED",
                "profile_sidebar_fill_color", "DDEEF6", "profile_text_color", "333333",
                "profile_use_background_image", true, "default_profile", true, "default_profile_image", u.image == null,
                "following", isFollowing(me.id, u.id), "follow_request_sent", pending.contains(me.id + ":" + u.id),
                "notifications", false);
        if (withStatus && latest != null && canSee(me, u)) m.put("status", statusJson(me, latest, false));
        return m;
    }

    private Map<String, Object> statusJson(User me, Tweet t, boolean withUser) {
        Tweet orig = original(t);
        String text = t.retweetOf == 0 ? t.text : "RT @" + users.get(orig.userId).screenName + ": " + orig.text;
        String escaped = escape(text);
        // source is always web and every in_reply_to field is null, so no tweet here is a reply.
        // Twitter fills these from the posting client and from the tweet replied to.
        Map<String, Object> m = obj("created_at", twitterDate(t.createdAt), "id", t.id, "id_str", String.valueOf(t.id),
                "text", escaped, "source", "web", "truncated", false, "in_reply_to_status_id", null,
                "in_reply_to_status_id_str", null, "in_reply_to_user_id", null, "in_reply_to_user_id_str", null,
                "in_reply_to_screen_name", null);
        if (withUser) m.put("user", userJson(me, users.get(t.userId), false));
        m.put("geo", t.coordinates == null ? null
                : obj("type", "Point", "coordinates", List.of(t.coordinates[0], t.coordinates[1])));
        m.put("coordinates", t.coordinates == null ? null
                : obj("type", "Point", "coordinates", List.of(t.coordinates[1], t.coordinates[0])));
        // place is null even for a tweet with coordinates, whereas Twitter gives a place object
        // for a tweet tagged with one.
        m.put("place", null);
        m.put("contributors", null);
        if (t.retweetOf != 0) m.put("retweeted_status", statusJson(me, orig, true));
        m.put("retweet_count", retweetCount(t));
        // favorite_count is 1 or 0, from a single flag in the data file. favorited is true only
        // when the asking user wrote the tweet and that flag is set. Twitter counts every user's
        // likes and sets favorited when the asking user has liked the tweet.
        m.put("favorite_count", orig.favorited ? 1 : 0);
        m.put("entities", entities(escaped));
        m.put("favorited", t.userId == me.id && orig.favorited);
        m.put("retweeted", retweetBy(me.id, orig.id) != null);
        m.put("lang", "en");
        return m;
    }

    /** Hashtags, mentions of known users and links in Twitter's escaped text, with their indices. */
    private Map<String, Object> entities(String text) {
        List<Object> hashtags = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) hashtags.add(obj("text", m.group(1), "indices", List.of(m.start(), m.end())));
        List<Object> mentions = new ArrayList<>();
        m = MENTION.matcher(text);
        while (m.find()) {
            for (User u : users.values()) {
                if (u.screenName.equalsIgnoreCase(m.group(1))) {
                    mentions.add(obj("screen_name", u.screenName, "name", u.name, "id", u.id,
                            "id_str", String.valueOf(u.id), "indices", List.of(m.start(), m.end())));
                }
            }
        }
        List<Object> urls = new ArrayList<>();
        m = URL.matcher(text);
        while (m.find()) {
            urls.add(obj("url", m.group(), "expanded_url", m.group(),
                    "display_url", m.group().replaceFirst("^https?://", ""), "indices", List.of(m.start(), m.end())));
        }
        // symbols is always empty, so cashtags are never picked out of the text as Twitter does.
        return obj("hashtags", hashtags, "symbols", List.of(), "urls", urls, "user_mentions", mentions);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- Graph API

    private static ApiError graphError(String type, int code, String message) {
        return new ApiError(json(400, obj("error", obj("message", message, "type", type, "code", code))));
    }

    private Reply graph(String path, Map<String, String> p) throws ApiError {
        String token = p.get("access_token");
        if (token == null || token.isEmpty()) {
            throw graphError("OAuthException", 2500, "An active access token must be used to query information about the current user.");
        }
        // Only the one access token from the data file is accepted, with no expiry, and it always
        // acts as fbMe. On the Graph API each user's token acts for that user.
        if (!token.equals(fbAccessToken)) {
            throw graphError("OAuthException", 190, "Invalid OAuth access token.");
        }
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(decode(s));
        if (parts.size() == 1 && parts.get(0).equals("fql")) return json(200, fql(p.get("q")));
        // Only a single object id, me or fql is answered. A path with more parts, such as
        // me/friends, fails with code 100, whereas the Graph API serves such edges at their own
        // paths.
        if (parts.size() != 1) throw graphError("GraphMethodException", 100, "Unsupported get request.");
        FbUser u = null;
        if (parts.get(0).equals("me")) {
            u = fbUsers.get(fbMe);
        } else {
            try {
                u = fbUsers.get(Long.parseLong(parts.get(0)));
            } catch (NumberFormatException ignored) {
                // no such object
            }
        }
        if (u == null) throw graphError("GraphMethodException", 100, "Unsupported get request.");
        String fields = p.getOrDefault("fields", "id,name,first_name,last_name,username,gender,locale");
        return json(200, fbObject(u, parseFields(fields)));
    }

    /** One requested field: its name, its sub-fields and its modifiers (offset, limit, type). */
    private static class Field {
        String name;
        List<Field> fields;
        Map<String, String> modifiers = new HashMap<>();
    }

    /** Parses "a,b.type(large),friends.fields(id,name).offset(20).limit(20)". */
    private static List<Field> parseFields(String text) throws ApiError {
        List<Field> result = new ArrayList<>();
        for (String item : splitTop(text)) {
            item = item.trim();
            if (item.isEmpty()) continue;
            Field f = new Field();
            int dot = item.indexOf('.');
            f.name = dot < 0 ? item : item.substring(0, dot);
            int i = dot < 0 ? item.length() : dot;
            while (i < item.length()) {
                int open = item.indexOf('(', i);
                int close = matching(item, open);
                if (item.charAt(i) != '.' || open < 0 || close < 0) {
                    throw graphError("OAuthException", 2500, "Syntax error \"Expected end of string instead of \""
                            + item.substring(i) + "\".\" at character " + i + ": " + item);
                }
                String modifier = item.substring(i + 1, open).trim();
                String args = item.substring(open + 1, close);
                if (modifier.equals("fields")) f.fields = parseFields(args);
                else f.modifiers.put(modifier, args.trim());
                i = close + 1;
            }
            result.add(f);
        }
        return result;
    }

    private static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static int matching(String text, int open) {
        if (open < 0) return -1;
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '(') depth++;
            else if (text.charAt(i) == ')' && --depth == 0) return i;
        }
        return -1;
    }

    private static int modifier(Field f, String name, int def) throws ApiError {
        String v = f.modifiers.get(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw graphError("OAuthException", 100, "(#100) " + name + " must be an integer");
        }
    }

    private Map<String, Object> fbObject(FbUser u, List<Field> fields) throws ApiError {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (Field f : fields) {
            switch (f.name) {
                case "id":
                    m.put("id", String.valueOf(u.id));
                    break;
                case "name":
                    m.put("name", u.name);
                    break;
                case "first_name":
                    m.put("first_name", u.name.split(" ")[0]);
                    break;
                case "last_name":
                    m.put("last_name", u.name.contains(" ") ? u.name.substring(u.name.indexOf(' ') + 1) : "");
                    break;
                case "username":
                    if (u.username != null) m.put("username", u.username);
                    break;
                case "gender":
                    if (u.gender != null) m.put("gender", u.gender);
                    break;
                case "about":
                    if (u.about != null) m.put("about", u.about);
                    break;
                case "locale":
                    m.put("locale", "en_US");
                    break;
                case "picture":
                    if (u.picture != null) {
                        String type = f.modifiers.getOrDefault("type", "small");
                        // The type modifier is only appended as a query, and the image handler
                        // reads the raw path alone. So small and large give the same picture,
                        // whereas Facebook serves a different size for each type.
                        m.put("picture", obj("data", obj("url", absolute(u.picture) + "?type=" + type,
                                "is_silhouette", false)));
                    }
                    break;
                case "cover":
                    if (u.cover != null) m.put("cover", obj("id", String.valueOf(u.id), "source", absolute(u.cover), "offset_y", 0));
                    break;
                case "location":
                    if (u.location != null) {
                        // The location id is derived from the hash of the location's name, while
                        // the Graph API gives the id of a real place page.
                        m.put("location", obj("id", String.valueOf(Math.abs(u.location.hashCode())), "name", u.location));
                    }
                    break;
                case "friends": {
                    List<Field> sub = f.fields != null ? f.fields : parseFields("id,name");
                    List<Object> data = new ArrayList<>();
                    for (FbUser friend : window(friendsOf(u.id), modifier(f, "offset", 0), modifier(f, "limit", 25))) {
                        data.add(fbObject(friend, sub));
                    }
                    // friends gives only data, with no paging links or summary. The Graph API adds
                    // paging so that a client can go on past the limit.
                    m.put("friends", obj("data", data));
                    break;
                }
                case "friendrequests": {
                    if (u.id != fbMe) {
                        throw graphError("OAuthException", 200, "(#200) Requires extended permission: read_requests");
                    }
                    List<FbFriendRequest> mine = new ArrayList<>();
                    for (FbFriendRequest r : fbRequests) if (r.to == u.id) mine.add(r);
                    Collections.reverse(mine);
                    List<Object> data = new ArrayList<>();
                    for (FbFriendRequest r : window(mine, modifier(f, "offset", 0), modifier(f, "limit", 25))) {
                        FbUser from = fbUsers.get(r.from);
                        Map<String, Object> item = obj("id", String.valueOf(r.from),
                                "from", obj("id", String.valueOf(r.from), "name", from.name),
                                "to", obj("id", String.valueOf(u.id), "name", u.name),
                                "created_time", graphDate(r.createdAt), "unread", r.unread);
                        if (r.message != null) item.put("message", r.message);
                        data.add(item);
                    }
                    m.put("friendrequests", obj("data", data, "summary", obj("unread_count", countUnread(mine))));
                    break;
                }
                default:
                    unknown.add(f.name);
            }
        }
        if (!unknown.isEmpty()) {
            throw graphError("OAuthException", 100, "(#100) Unknown fields: " + String.join(",", unknown) + ".");
        }
        return m;
    }

    private static int countUnread(List<FbFriendRequest> list) {
        int n = 0;
        for (FbFriendRequest r : list) if (r.unread) n++;
        return n;
    }

    private List<FbUser> friendsOf(long id) {
        List<FbUser> list = new ArrayList<>();
        for (long[] e : fbFriends) {
            if (e[0] == id) list.add(fbUsers.get(e[1]));
            else if (e[1] == id) list.add(fbUsers.get(e[0]));
        }
        return list;
    }

    private static <T> List<T> window(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.min(list.size(), from + Math.max(0, limit)));
    }

    private static String graphDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat(GRAPH_DATE, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static final Pattern FQL = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?"
                    + "(?:\\s+ORDER\\s+BY\\s+(\\w+)(?:\\s+(ASC|DESC))?)?(?:\\s+LIMIT\\s+(\\d+))?\\s*");
    private static final Pattern FQL_CONDITION = Pattern.compile("(?s)\\s*(\\w+)\\s*(=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*");
    private static final List<String> NOTIFICATION_COLUMNS = List.of("notification_id", "sender_id", "recipient_id",
            "created_time", "updated_time", "title_html", "title_text", "body_html", "body_text", "href",
            "is_unread", "is_hidden");

    /** Answers a query on the notification table: selected columns, AND-ed conditions, order, limit. */
    private Map<String, Object> fql(String q) throws ApiError {
        if (q == null || q.trim().isEmpty()) throw graphError("OAuthException", 601, "(#601) Parser error: unexpected end of query.");
        Matcher m = FQL.matcher(q);
        if (!m.matches()) throw graphError("OAuthException", 601, "(#601) Parser error: cannot parse " + q.trim());
        // Only the notification table is known; FQL also had tables such as user and friend, which
        // fail here with #601.
        if (!m.group(2).equalsIgnoreCase("notification")) {
            throw graphError("OAuthException", 601, "(#601) Parser error: unknown table " + m.group(2));
        }
        List<String> columns = new ArrayList<>();
        for (String c : m.group(1).split(",")) columns.add(c.trim().toLowerCase(Locale.US));
        List<String[]> conditions = new ArrayList<>();
        boolean indexed = false;
        if (m.group(3) != null) {
            // Conditions can only be joined by AND. An IN condition or a subquery does not parse
            // and gives #601. An OR is read as part of the first condition's literal, so that
            // condition compares against the whole remaining text. FQL accepts all three.
            for (String c : m.group(3).split("(?i)\\s+AND\\s+")) {
                Matcher cm = FQL_CONDITION.matcher(c);
                if (!cm.matches()) throw graphError("OAuthException", 601, "(#601) Parser error: unexpected '" + c.trim() + "'");
                String column = cm.group(1).toLowerCase(Locale.US);
                columns(List.of(column));
                indexed |= column.equals("recipient_id") && cm.group(2).equals("=");
                conditions.add(new String[]{column, cm.group(2), cm.group(3)});
            }
        }
        columns(columns);
        if (!indexed) {
            throw graphError("OAuthException", 604, "(#604) Your statement is not indexable. The WHERE clause must contain an indexable column.");
        }
        String order = m.group(4) == null ? "created_time" : m.group(4).toLowerCase(Locale.US);
        columns(List.of(order));
        boolean asc = m.group(5) != null && m.group(5).equalsIgnoreCase("ASC");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (FbNotification n : fbNotifications) {
            Map<String, Object> row = notificationRow(n);
            boolean ok = true;
            for (String[] c : conditions) ok &= compare(row.get(c[0]), c[1], c[2]);
            if (ok) rows.add(row);
        }
        rows.sort((a, b) -> {
            int r = compareValues(a.get(order), b.get(order));
            return asc ? r : -r;
        });
        if (m.group(6) != null) rows = window(rows, 0, Integer.parseInt(m.group(6)));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String c : columns) out.put(c, row.get(c));
            data.add(out);
        }
        return obj("data", data);
    }

    private static void columns(List<String> names) throws ApiError {
        for (String c : names) {
            if (!NOTIFICATION_COLUMNS.contains(c)) {
                throw graphError("OAuthException", 602, "(#602) " + c + " is not a member of the notification table.");
            }
        }
    }

    private Map<String, Object> notificationRow(FbNotification n) {
        String body = n.body == null ? "" : n.body;
        // updated_time always equals created_time and is_hidden is always false, where Facebook
        // reports when a notification changed and whether the user hid it.
        return obj("notification_id", String.valueOf(n.id), "sender_id", n.senderId, "recipient_id", n.recipientId,
                "created_time", n.createdAt / 1000, "updated_time", n.createdAt / 1000,
                "title_html", escape(n.title), "title_text", n.title, "body_html", escape(body), "body_text", body,
                "href", n.href == null ? "" : absolute(n.href), "is_unread", n.unread, "is_hidden", false);
    }

    private boolean compare(Object value, String op, String literal) {
        Object right;
        String lit = literal.trim();
        if (lit.equalsIgnoreCase("me()")) right = fbMe;
        else if ((lit.startsWith("'") && lit.endsWith("'")) || (lit.startsWith("\"") && lit.endsWith("\""))) {
            right = lit.substring(1, lit.length() - 1);
        } else if (lit.equalsIgnoreCase("true") || lit.equalsIgnoreCase("false")) {
            right = Boolean.parseBoolean(lit);
        } else {
            right = lit;
        }
        int r = compareValues(value, right);
        switch (op) {
            case "=": return r == 0;
            case "!=":
            case "<>": return r != 0;
            case ">": return r > 0;
            case "<": return r < 0;
            case ">=": return r >= 0;
            default: return r <= 0;
        }
    }

    /** Numbers (and true/false as 1/0) compare as numbers when both sides read as numbers. */
    private static int compareValues(Object a, Object b) {
        Double x = asNumber(a);
        Double y = asNumber(b);
        if (x != null && y != null) return Double.compare(x, y);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double asNumber(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        try {
            return v == null ? null : Double.valueOf(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- images

    /** A plain PNG in a colour taken from the path: 640x320 for banners, 73x73 otherwise. */
    private static byte[] image(String path) throws IOException {
        // Every image is a one-colour PNG, whose colour comes from the hash of its path, and a
        // query on the URL does not change it. Twitter's and Facebook's image hosts serve the
        // uploaded picture.
        boolean banner = path.startsWith("/img/banner/");
        int width = banner ? 640 : 73;
        int height = banner ? 320 : 73;
        int rgb = path.hashCode() & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        header[9] = 2;
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** The least JSON this server needs: objects read as LinkedHashMap, arrays as ArrayList. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != p.s.length()) throw p.error("text after the value");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object v) {
            return v == null ? new LinkedHashMap<>() : (Map<String, Object>) v;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object v) {
            return v == null ? new ArrayList<>() : (List<Object>) v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at character " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    if (s.charAt(i) != '"') throw error("expected a name");
                    String key = string();
                    space();
                    if (s.charAt(i++) != ':') throw error("expected ':'");
                    m.put(key, value());
                    space();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error("expected ',' or '}'");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error("expected ',' or ']'");
                }
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected '" + c + "'");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder out = new StringBuilder();
            write(v, out);
            return out.toString();
        }

        private static void write(Object v, StringBuilder out) {
            if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) out.append(',');
                    first = false;
                    write(o, out);
                }
                out.append(']');
            } else if (v instanceof String) {
                quote((String) v, out);
            } else {
                // numbers, booleans and null
                out.append(v);
            }
        }

        private static void quote(String text, StringBuilder out) {
            out.append('"');
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c == '\n') out.append("\\n");
                else if (c == '\r') out.append("\\r");
                else if (c == '\t') out.append("\\t");
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
