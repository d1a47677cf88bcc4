/*
 * Stand-in for the game's server (not rebuilt here): the endpoints of one area of the game
 * server stand-in, GameServer. Each answers from the request and the stand-in's own state.
 * Push: the GCM sender id for the session's "setting", the device tokens a device registers and
 * deletes, and the push requests (answered with what was received).
 */
package gameserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushEndpoints {

    /** The game's GCM project number, handed to the client as the sender id. */
    private static final String SENDER_ID = "271828182845";

    private PushEndpoints() {}

    static void register(GameServer server) throws JSONException {
        server.setting().put("android_gms_sender_id", SENDER_ID);
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        server.state.put("device_tokens", tokens);

        server.route("POST", "/v1/push_notification/device_token", request -> {
            tokens.add(request.json().getString("device_token"));
            return GameServer.Response.ok(new JSONObject().put("device_tokens", new JSONArray(tokens)));
        });
        server.route("DELETE", "/v1/push_notification/device_token/[^/]+", request -> {
            String token = request.path.substring(request.path.lastIndexOf('/') + 1);
            tokens.remove(URLDecoder.decode(token, StandardCharsets.UTF_8));
            return GameServer.Response.ok(new JSONObject().put("device_tokens", new JSONArray(tokens)));
        });
        server.route("POST", "/v1/push_notification", GameServer::echo);
    }
}
