// Stand-in for the Facebook SDK's Response: the HTTP status and parsed JSON body of one Graph
// request.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Made by Request. A failed connection has status -1 and no body.
 */
public class Response {
    private final int status;
    private final JSONObject body;

    /**
     * body is null when the answer could not be read or parsed as a JSON object.
     */
    Response(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }

    /**
     * Null when the status is not 2xx, the body is missing, or the body carries an "error" key.
     */
    public final GraphObject getGraphObject() {
        if (status < 200 || status > 299 || body == null || body.has("error")) return null;
        final JSONObject inner = body;
        return new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return inner;
            }
        };
    }

    @Override
    public String toString() {
        return "Response{status=" + status + ", body=" + body + "}";
    }
}
