/*
 * Stand-in for the game's server (not rebuilt here): the account endpoints of the game server
 * stand-in, GameServer: player tokens, sessions, status, passphrase and Facebook logins, and the
 * Ralnevan sign-in (temporary credential, then session). Each answers from the request and the
 * server's state; the token, session and credential answers are not cooked, as the client reads
 * them plain (only /v1/status goes through CookedResponseDelegate). The state:
 *   "players"               player id -> account status ("NORMAL")
 *   "player_tokens"         player token -> {"player_id", "device_name"}; a session needs both
 *   "sessions"              session id -> player id; a test drops a session by removing it
 *   "passphrases"           passphrase -> player id (POST /v2/passphrase hands out a new one for
 *                           the session's player: "pass-<player id>-<count handed out>")
 *   "facebook_players"      Facebook access token -> player id; a token not there gets a new player
 *   "ralnevan_players"      Ralnevan user id -> player id; a user not there gets a new player
 *   "temporary_credentials" temporary credential -> request token session id (used once)
 *   "setting"               JSONObject; every entry goes into each session answer's "setting"
 * The Ralnevan sign-in stand-in (com.ralnevan.android.social.common.Auth) answers a temporary
 * credential with the verifier "<user id>:<temporary credential>".
 *
 * Session rule (gate, run before every route): a request whose player_session_id cookie names a
 * session that is not in "sessions" (dropped, or never issued) gets 401 SESSION_NOT_FOUND, except
 * the token and session endpoints, which make sessions. A request without that cookie is answered
 * as usual; /v1/status and /v2/passphrase, which need the player, answer it 401 SESSION_NOT_FOUND
 * with the message PLAYER_NOT_FOUND.
 */
package gameserver;

import gameserver.GameServer.Request;
import gameserver.GameServer.Response;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountEndpoints {

    private AccountEndpoints() {}

    static void register(final GameServer server) {
        server.route("POST", "/v1/token/player", request ->
                token(server, request, newPlayer(server), request.json().getString("device_name")));

        server.route("POST", "/v2/token/session", request -> {
            JSONArray tokens = request.json().optJSONArray("player_tokens");
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                JSONObject sent = tokens.getJSONObject(i);
                JSONObject known = server.<String, JSONObject>map("player_tokens").get(sent.optString("player_token"));
                if (known != null && known.getString("device_name").equals(sent.optString("device_name"))) {
                    return session(server, request, known.getInt("player_id"));
                }
            }
            if (tokens == null || tokens.length() == 0) {
                return Response.error(401, "SESSION_NOT_FOUND", "PLAYER_NOT_FOUND");
            }
            Response invalid = Response.error(401, "SESSION_NOT_FOUND", "INVALID_PLAYER_TOKEN");
            ((JSONObject) invalid.body).put("active_game_id", activeGameId(request));
            return invalid;
        });

        server.route("GET", "/v1/status", request -> {
            Integer player = sessionPlayer(server, request);
            if (player == null) {
                return Response.error(401, "SESSION_NOT_FOUND", "PLAYER_NOT_FOUND");
            }
            return Response.ok(new JSONObject().put("player_id", player)
                    .put("player_account_status", server.map("players").get(player)).put("is_created", 1));
        });

        server.route("POST", "/v2/passphrase", request -> {
            Integer player = sessionPlayer(server, request);
            if (player == null) {
                return Response.error(401, "SESSION_NOT_FOUND", "PLAYER_NOT_FOUND");
            }
            Map<String, Integer> passphrases = server.map("passphrases");
            String passphrase = "pass-" + player + "-" + (passphrases.size() + 1);
            passphrases.put(passphrase, player);
            return Response.ok(new JSONObject().put("passphrase", passphrase));
        });

        server.route("PUT", "/v1/token/passphrase", request -> {
            Integer player = server.<String, Integer>map("passphrases").get(request.json().getString("passphrase"));
            if (player == null) {
                return Response.error(404, "PLAYER_NOT_FOUND", "no player has this passphrase");
            }
            return token(server, request, player, request.json().getString("device_name"));
        });

        server.route("PUT", "/v1/token/facebook", request -> {
            Integer player = server.<String, Integer>map("facebook_players")
                    .computeIfAbsent(request.json().getString("access_token"), t -> newPlayer(server));
            return token(server, request, player, request.json().getString("device_name"));
        });

        server.route("GET", "/v1/session/temporary_credential", request -> {
            String credential = UUID.randomUUID().toString();
            String requestTokenSessionId = UUID.randomUUID().toString();
            server.<String, String>map("temporary_credentials").put(credential, requestTokenSessionId);
            return plain(Response.ok(new JSONObject().put("temporary_credential", credential)
                    .put("request_token_session_id", requestTokenSessionId)));
        });

        server.route("POST", "/v1/session/session", request -> {
            JSONObject body = request.json();
            String credential = body.optString("temporary_credential");
            String verifier = body.optString("oauth_verifier");
            String requestTokenSessionId = server.<String, String>map("temporary_credentials").remove(credential);
            if (requestTokenSessionId == null || !requestTokenSessionId.equals(body.optString("request_token_session_id"))
                    || !verifier.endsWith(":" + credential)) {
                return Response.error(401, "SESSION_NOT_FOUND", "the verifier does not match the temporary credential");
            }
            String user = verifier.substring(0, verifier.length() - credential.length() - 1);
            return session(server, request, server.<String, Integer>map("ralnevan_players")
                    .computeIfAbsent(user, u -> newPlayer(server)));
        });
    }

    /** The session rule (see the top); null lets the request through to its route. */
    static Response gate(GameServer server, Request request) {
        String session = request.cookie("player_session_id");
        if (session == null || session.isEmpty() || request.path.matches("/v\\d+/(token|session)/.*")
                || server.map("sessions").containsKey(session)) {
            return null;
        }
        return Response.error(401, "SESSION_NOT_FOUND", "the session is not known");
    }

    /** The player of the session that the request's player_session_id cookie names, or null. */
    private static Integer sessionPlayer(GameServer server, Request request) {
        return server.<String, Integer>map("sessions").get(String.valueOf(request.cookie("player_session_id")));
    }

    private static int newPlayer(GameServer server) {
        Map<Integer, String> players = server.map("players");
        synchronized (players) {
            int player = 1001 + players.size();
            players.put(player, "NORMAL");
            return player;
        }
    }

    /** A new player token for the player on the device that sent device_name. */
    private static Response token(GameServer server, Request request, int player, String deviceName) throws Exception {
        String token = UUID.randomUUID().toString();
        server.<String, JSONObject>map("player_tokens")
                .put(token, new JSONObject().put("player_id", player).put("device_name", deviceName));
        return plain(Response.ok(new JSONObject().put("player_token", token).put("active_game_id", activeGameId(request))));
    }

    /** A new session for the player: the player_session_id cookie and the session answer. */
    private static Response session(GameServer server, Request request, int player) throws Exception {
        String session = UUID.randomUUID().toString();
        server.<String, Integer>map("sessions").put(session, player);
        JSONObject answer = new JSONObject()
                .put("player_id", player)
                .put("player_account_status", server.map("players").get(player))
                .put("active_game_id", activeGameId(request))
                .put("setting", new JSONObject(server.setting().toString()));
        return plain(Response.ok(answer)).header("Set-Cookie", "player_session_id=" + session + "; Path=/");
    }

    /** The client reads the token and session answers as they come (no CookedResponseDelegate). */
    private static Response plain(Response response) {
        response.cooked = false;
        return response;
    }

    private static String activeGameId(Request request) {
        String active = request.headers.get("x-sakasho-active-gameid");
        return active != null ? active : request.headers.get("x-sakasho-gameid");
    }
}
