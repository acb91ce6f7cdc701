/*
 * Contract for classes that read a parsed JSON object, which may throw JSONException.
 */
package com.norderio.observers.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface DefaultJSONHandler {

	public void parse(JSONObject jsonObject) throws JSONException;

}
