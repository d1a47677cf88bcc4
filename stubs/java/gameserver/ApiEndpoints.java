/*
 * Stand-in for the game's server (not rebuilt here): the endpoints of the server API jobs whose
 * answer fields the client reads. Master data ("master" -> id -> "data", gzipped and Base64-encoded
 * under X-Sakasho-Compression when the server compresses), asset lists ("files"), log settings
 * ("verbosity", "verbosity_map") and support-site tokens, each made from the request and the state
 * below; NG words, log settings and the Facebook linkage carry Cache-Control: max-age. Every other
 * request is answered by GameServer.echo.
 *
 * State: "masters" (master id -> its records), "master.compression" (true: masters go gzipped),
 * "assets" (asset list name -> its files), "log.settings" (the log settings object),
 * "sss.unknownPlayer" (true: the support site does not know the player).
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApiEndpoints {

    private static final String MAX_AGE = "max-age=60";

    private ApiEndpoints() {}

    static void register(final GameServer server) throws Exception {
        final Map<String, Object> state = server.state;
        state.put("log.settings", new JSONObject("{\"verbosity\":50,\"verbosity_map\":{\"error\":100,\"info\":30,\"debug\":80}}"));

        server.route("GET", "/v2/master/[^/]+", r -> {
            List<String> ids = new ArrayList<String>();
            for (String id : r.path.substring("/v2/master/".length()).split(",")) {
                ids.add(URLDecoder.decode(id, StandardCharsets.UTF_8));
            }
            return masters(server, ids);
        });
        server.route("GET", "/v1/masters_with_glob", r -> {
            Pattern glob = Pattern.compile(("\\Q" + r.queryParam("q") + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
            List<String> ids = new ArrayList<String>();
            for (String id : server.<String, Object>map("masters").keySet()) {
                if (glob.matcher(id).matches()) {
                    ids.add(id);
                }
            }
            return masters(server, ids);
        });
        server.route("GET", "/v1/assets/[^/]+", r -> {
            Object files = server.<String, Object>map("assets").get(URLDecoder.decode(r.path.substring("/v1/assets/".length()), StandardCharsets.UTF_8));
            return GameServer.Response.ok(new JSONObject().put("files", files != null ? files : new JSONArray()));
        });
        server.route("GET", "/v1/log/settings", r -> GameServer.Response.ok(state.get("log.settings")).header("Cache-Control", MAX_AGE));
        server.route("GET", "/v1/ng_words", r -> GameServer.echo(r).header("Cache-Control", MAX_AGE));
        server.route("POST", "/v1/facebook_linkage", r -> GameServer.echo(r).header("Cache-Control", MAX_AGE));
        server.route("POST", "/v1/sss_token/temporary_token", r -> Boolean.TRUE.equals(state.get("sss.unknownPlayer"))
                ? GameServer.Response.error(401, "SESSION_NOT_FOUND", "PLAYER_NOT_FOUND")
                : GameServer.Response.ok(new JSONObject().put("sss_temporary_token", UUID.randomUUID().toString())));
        server.route("POST", "/v1/sss_token/game_temporary_token",
                r -> GameServer.Response.ok(new JSONObject().put("game_temporary_token", UUID.randomUUID().toString())));
    }

    /**
     * {"master": {id: {"data": records}}}, or {"base64_gzipped_data": ...} in place of data when
     * compressing; a master whose records are the empty string goes as empty data.
     */
    private static GameServer.Response masters(GameServer server, List<String> ids) throws Exception {
        boolean compress = Boolean.TRUE.equals(server.state.get("master.compression"));
        JSONObject master = new JSONObject();
        for (String id : ids) {
            Object records = server.<String, Object>map("masters").get(id);
            String data = records != null ? records.toString() : "[]";
            if (compress) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(data.getBytes(StandardCharsets.UTF_8));
                }
                master.put(id, new JSONObject().put("base64_gzipped_data", data.isEmpty() ? "" : Base64.getEncoder().encodeToString(out.toByteArray())));
            } else {
                master.put(id, new JSONObject().put("data", data.isEmpty() ? "" : new JSONTokener(data).nextValue()));
            }
        }
        GameServer.Response response = GameServer.Response.ok(new JSONObject().put("master", master));
        return compress ? response.header("X-Sakasho-Compression", "true") : response;
    }
}
