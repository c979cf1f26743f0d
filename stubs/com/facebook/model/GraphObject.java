// Stand-in for the Facebook SDK's GraphObject: the JSON object a Graph request returned.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Response hands one out for every successful answer.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
