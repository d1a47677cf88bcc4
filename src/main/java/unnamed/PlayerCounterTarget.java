/*
 * Holds one player ID and the counter names to fetch for it. readFromJson fills both from
 * camelCase keys, unlike the snake_case keys PlayerCounterApi writes when sending.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerCounterTarget {
    public int playerId;                        // プレイヤーID
    public String[] counterMasterNames;        // マスター名の配列

    public final void readFromJson(JSONObject jsonObj) throws JSONException {
        // getInt throws JSONException when playerId is missing, and the fields are left unchanged.
        playerId = jsonObj.getInt("playerId");

        JSONArray namesJson = jsonObj.optJSONArray("playerCounterMasterNames");
        // A missing or non-array playerCounterMasterNames gives an empty array rather than null.
        String[] names = new String[namesJson != null ? namesJson.length() : 0];
        for (int i = 0; i < names.length; ++i) {
            names[i] = namesJson.getString(i);
        }
        counterMasterNames = names;
    }
}
