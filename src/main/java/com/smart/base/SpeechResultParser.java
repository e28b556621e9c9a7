package com.smart.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of a speech recogniser's result: the result lists word slots ("ws"), each
 * with candidate words ("cw"); the first candidate of each slot is taken.
 */
public class SpeechResultParser {

	public static String parse(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray slots = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < slots.length(); i++) {
				JSONArray candidates = slots.getJSONObject(i).getJSONArray("cw");
				if (candidates.length() > 0) {
					text.append(candidates.getJSONObject(0).getString("w"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
