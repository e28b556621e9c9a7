// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
// Named groups of words, written as JSON: {"userword":[{"name":...,"words":[...]}]}.
package com.iflytek.cloud.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserWords {

    private final Map<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();

    public void putWords(String name, ArrayList<String> words) {
        groups.put(name, new ArrayList<String>(words));
    }

    @Override
    public String toString() {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, ArrayList<String>> group : groups.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("name", group.getKey());
                item.put("words", new JSONArray(group.getValue()));
                list.put(item);
            }
            return new JSONObject().put("userword", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
