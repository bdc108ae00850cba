/* Stand-in for Capacitor's JSObject: a JSONObject whose puts throw no checked exception. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Capacitor's JSObject, only boolean, int, long and String puts are wrapped here.
 */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, boolean value) {
        return putObject(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putObject(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putObject(key, value);
    }

    public JSObject put(String key, String value) {
        return putObject(key, value);
    }

    private JSObject putObject(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
        return this;
    }
}
