/*
 * Thin wrappers that convert between JSON text and an org.json JSONObject, letting parse errors
 * escape as JSONException.
 */
package com.zoho.cide.ant;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static JSONObject stringToJSON(String json_string)
			throws JSONException {
		JSONObject json = new JSONObject(json_string);
		return json;
	}

	public static String jsonToString(JSONObject object) throws JSONException {
		return object.toString();
	}
}
