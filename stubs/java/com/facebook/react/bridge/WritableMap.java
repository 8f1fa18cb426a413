/* Stand-in for React Native (served only as an AAR): a map handed to JS; printed as JSON. */
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class WritableMap {

    private final JSONObject mValues = new JSONObject();

    public void putString(String key, String value) {
        put(key, value == null ? JSONObject.NULL : value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            mValues.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
