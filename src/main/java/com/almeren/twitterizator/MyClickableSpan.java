package com.almeren.twitterizator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clickable parts of a tweet: an @name opens ProfileActivity, a #tag opens SearchActivity and a
 * web address opens in the browser. The text view needs LinkMovementMethod for taps to reach the
 * spans.
 */
public class MyClickableSpan extends ClickableSpan {
    /**
     * ProfileActivity takes the screen name from the host of the intent data.
     */
    private static final String PROFILE_SCHEME = "twitterizator-profile";

    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s]+");
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![A-Za-z0-9_@])@([A-Za-z0-9_]{1,20})");
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_&#])#([\\p{L}\\p{N}_]+)");
    /**
     * Punctuation that usually closes the sentence around an address rather than belonging to it.
     */
    private static final String URL_TRAILING = ".,;:!?)]}\"'";

    private final Context context;
    private final Intent intent;

    private MyClickableSpan(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View widget) {
        Intent start = new Intent(intent);
        // Views in lists may carry a context that is not an Activity.
        if (!(context instanceof Activity)) start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }

    /**
     * The text with a span on every web address, @name and #tag. Names and tags inside an address
     * are left as part of the address. A null text gives an empty result.
     */
    public static Spanned getSpanned(Context context, String text) {
        if (text == null) text = "";
        SpannableString spanned = new SpannableString(text);
        ArrayList<int[]> taken = new ArrayList<int[]>();

        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            while (end > start && URL_TRAILING.indexOf(text.charAt(end - 1)) != -1) end--;
            String url = text.substring(start, end);
            if (!url.regionMatches(true, 0, "http", 0, 4)) url = "http://" + url;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            setSpan(spanned, new MyClickableSpan(context, intent), start, end, taken);
        }

        matcher = MENTION_PATTERN.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PROFILE_SCHEME + "://" + name));
            intent.setClass(context, ProfileActivity.class);
            // 0 means the id is not known and the account is found by the name.
            intent.putExtra("accountId", 0L);
            intent.putExtra("updated", false);
            setSpan(spanned, new MyClickableSpan(context, intent), matcher.start(), matcher.end(), taken);
        }

        matcher = HASHTAG_PATTERN.matcher(text);
        while (matcher.find()) {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("query", matcher.group());
            setSpan(spanned, new MyClickableSpan(context, intent), matcher.start(), matcher.end(), taken);
        }

        return spanned;
    }

    /**
     * Adds the span unless its range overlaps one already taken.
     */
    private static void setSpan(SpannableString spanned, MyClickableSpan span, int start, int end, ArrayList<int[]> taken) {
        if (end <= start) return;
        for (int[] range : taken) {
            if (start < range[1] && end > range[0]) return;
        }
        taken.add(new int[]{start, end});
        spanned.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
