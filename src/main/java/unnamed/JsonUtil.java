package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {}

    /**
     * def when the object is null, or the key is absent or null.
     */
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    /**
     * Throws JSONException when the key is absent.
     */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    /**
     * null when the key is absent, null or not a number.
     */
    public static Integer getInteger(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps only the listed keys; with keep false, keeps all but them.
     */
    public static JSONObject filterKeys(JSONObject json, Set<String> keys, boolean keep) {
        JSONObject result = new JSONObject();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            if (keys.contains(key) == keep) {
                try {
                    result.put(key, json.get(key));
                } catch (JSONException e) {
                    // keys come from the object itself
                }
            }
        }
        return result;
    }
}
