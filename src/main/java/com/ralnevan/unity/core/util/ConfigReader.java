package com.ralnevan.unity.core.util;

import org.json.JSONObject;

/**
 * Reads command parameters; a missing key gives the default, 0 or null.
 */
public final class ConfigReader
{
    public static String getString(JSONObject obj, String key, String def)
    {
        return obj.optString(key, def);
    }

    public static int getInt(JSONObject obj, String key)
    {
        return obj.optInt(key);
    }

    public static JSONObject getJSONObject(JSONObject obj, String key)
    {
        return obj.optJSONObject(key);
    }
}
