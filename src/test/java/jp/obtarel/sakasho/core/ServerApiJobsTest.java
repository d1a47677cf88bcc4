/*
 * Exercises each PlatformBridge server API entry point through UnityHostExample, the same way
 * Unity calls it. For each call it checks two things: the request that the embedded GameServer
 * recorded, and the answer line that came back for the call's callback id. call() increments the
 * shared callbackId, passes it with the call and awaits that id. success() and failure() then read
 * callbackId again to build the prefix they expect. sends() checks rows of four values against
 * server.last(). refuses() checks rows of three and asserts that the server's received list did
 * not grow. Tests seed server maps or flags before calling, and start() sets up the host before
 * every test.
 */
package jp.obtarel.sakasho.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server API jobs: each PlatformBridge entry called as Unity calls it, the request that the
 * game server stand-in received, and the answer that reached UnityPlayer.UnitySendMessage; then,
 * per area, the inputs that the code refuses before sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiJobsTest {

    /**
     * Nothing shown resets this counter between tests. Each call uses a fresh id, so await cannot
     * return an earlier call's answer.
     */
    private static int callbackId;

    /**
     * Runs before every test with no setting. The ralnevan test calls start again with a setting
     * string to change how the bridge behaves.
     */
    @Before
    public void start() throws Exception {
        UnityHostExample.start();
    }

    /** PlatformBridge.sakasho{entry}(callbackId, json), as Unity calls it; the line that reached Unity. */
    private static String call(String entry, String json) throws Exception {
        // The pre-increment makes the id passed to the bridge and the id awaited below the same
        // fresh value. The method name is "sakasho" plus entry, so "MasterGetMasters" calls
        // sakashoMasterGetMasters.
        UnityHostExample.call(PlatformBridge.class.getName(), "sakasho" + entry, ++callbackId, json);
        return UnityHostExample.await(callbackId);
    }

    /** The body of the OnSuccess answer. */
    private static String success(String entry, String json) throws Exception {
        String line = call(entry, json);
        // callbackId already holds the id that call() just used, so for id 5 the expected prefix
        // is "Sakasho OnSuccess 5:".
        String prefix = "Sakasho OnSuccess " + callbackId + ":";
        // The message carries the whole line, so an unexpected OnFailure shows its status and
        // code.
        assertTrue(entry + ": " + line, line.startsWith(prefix));
        // Everything after the prefix is the body, usually a JSON object; for "Sakasho OnSuccess
        // 5:{...}" it returns "{...}".
        return line.substring(prefix.length());
    }

    /** "METHOD /path?query" of the last request that the server received. */
    private static String request() {
        GameServer.Request r = UnityHostExample.server.last();
        // The query part is added only when it is non-null, so a request without one reads "GET
        // /v1/schedules" with no trailing "?".
        return r.method + " " + r.path + (r.query != null ? "?" + r.query : "");
    }

    /**
     * Returns the server map stored under key. Tests fill maps such as "masters" and "assets" here
     * so the server has data to answer with.
     */
    private static Map<String, Object> state(String key) {
        return UnityHostExample.server.map(key);
    }

    /**
     * Rows of entry, JSON arguments, the request received ("METHOD /path?query") and its body (null:
     * not checked). The server echoes each request; Unity gets the echo, decoded.
     */
    private static void sends(String... rows) throws Exception {
        // Steps by four, so rows.length must be a multiple of four; a short last row throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 4) {
            // success() asserts OnSuccess first, so a refused call fails here with the entry name
            // and the failure line.
            JSONObject answer = new JSONObject(success(rows[i], rows[i + 1]));
            assertEquals(rows[i], rows[i + 2], request());
            // The server answers with an echo of the request, so the "path" field reaching Unity
            // must match the path that was received.
            assertEquals(rows[i], UnityHostExample.server.last().path, answer.getString("path"));
            // A null expected body skips the body check. An empty string still asserts that the
            // body was empty.
            if (rows[i + 3] != null) {
                assertEquals(rows[i], rows[i + 3], UnityHostExample.server.last().body);
            }
        }
    }

    /** Asserts an OnFailure line with "status:code". */
    private static void failure(String line, String expected) throws Exception {
        // The limit of 3 keeps any further colons inside the JSON part. "Sakasho OnFailure
        // 7:602:{...}" splits into "Sakasho OnFailure 7", "602" and the JSON object.
        String[] parts = line.split(":", 3);
        assertTrue(line, parts[0].equals("Sakasho OnFailure " + callbackId));
        // Joins the status with the JSON "code" field, so a body whose code is ILLEGAL_ARGUMENT
        // under status 602 compares as "602:ILLEGAL_ARGUMENT".
        assertEquals(line, expected, parts[1] + ":" + new JSONObject(parts[2]).getString("code"));
    }

    /** Rows of entry, JSON arguments and the failure ("status:code") that Unity gets; nothing is sent. */
    private static void refuses(String... rows) throws Exception {
        for (int i = 0; i < rows.length; i += 3) {
            // The count is taken before the call, so the check below covers only this row.
            int sent = UnityHostExample.server.received.size();
            failure(call(rows[i], rows[i + 1]), rows[i + 2]);
            // An unchanged count shows that the bridge refused the input before any request
            // reached the server.
            assertEquals(rows[i] + " " + rows[i + 1] + " sent a request", sent, UnityHostExample.server.received.size());
        }
    }

    /**
     * The status and code expected when an argument is empty or missing, or is outside the allowed
     * values.
     */
    private static final String ILLEGAL = "602:ILLEGAL_ARGUMENT";
    /**
     * Status 0 with a message as its code. The rows below expect it where the arguments lack a
     * numeric field, such as a record id, ipp or month.
     */
    private static final String INVALID_JSON = "0:System error: Invalid JSON";

    @Test
    public void masterData() throws Exception {
        // Seeds one master named "items" with a single record. The requests below read it back.
        state("masters").put("items", new JSONArray("[{\"id\":1,\"name\":\"sword\"}]"));
        // An empty-string master checks that an empty body reaches Unity as "" rather than as an
        // array.
        state("masters").put("empty", "");
        // Both passes expect the same request and the same decoded data. The answer Unity sees
        // therefore does not depend on the server's master.compression flag.
        for (boolean compressed : new boolean[] {false, true}) {
            UnityHostExample.server.state.put("master.compression", compressed);
            JSONObject master = new JSONObject(success("MasterGetMasters", "{\"names\":[\"items\",\"a b\",\"empty\"]}")).getJSONObject("master");
            // Names are joined with commas and URL-encoded, so "a b" becomes "a+b". The query
            // still says with_compression=false when the flag is true.
            assertEquals("GET /v2/master/items,a+b,empty?with_compression=false", request());
            assertEquals("[{\"id\":1,\"name\":\"sword\"}]", master.getJSONObject("items").get("data").toString());
            // "a b" has no seeded data, and its entry comes back with an empty array.
            assertEquals("[]", master.getJSONObject("a b").get("data").toString());
            assertEquals("", master.getJSONObject("empty").get("data"));
            // The glob pattern "it*" is passed unescaped in q and matches the "items" master.
            master = new JSONObject(success("MasterGetMastersWithGlob", "{\"query\":\"it*\"}")).getJSONObject("master");
            assertEquals("GET /v1/masters_with_glob?q=it*&with_compression=false", request());
            assertEquals("[{\"id\":1,\"name\":\"sword\"}]", master.getJSONObject("items").get("data").toString());
        }
        // A single record goes to v2 and several records to v3. Without a label, the schedules
        // request has no query at all.
        sends("MasterGetMasterRecord", "{\"name\":\"items\",\"id\":3}", "GET /v2/master/items/3", null,
                "MasterGetMasterRecords", "{\"name\":\"items\",\"ids\":[1,2]}", "GET /v3/master/items/1,2", null,
                "MasterGetDistributionSchedulesInternal", "{\"label\":2}", "GET /v1/schedules?label=2", null,
                "MasterGetDistributionSchedulesInternal", "{}", "GET /v1/schedules", null);
        // A missing or empty name or query is refused as ILLEGAL. A missing numeric id fails JSON
        // reading instead, with INVALID_JSON.
        refuses("MasterGetMasters", "{\"names\":[\"items\",\"\"]}", ILLEGAL,
                "MasterGetMasterRecord", "{\"id\":3}", ILLEGAL,
                "MasterGetMasterRecords", "{\"ids\":[1]}", ILLEGAL,
                "MasterGetMastersWithGlob", "{}", ILLEGAL,
                "MasterGetMasterRecord", "{\"name\":\"items\"}", INVALID_JSON);
    }

    @Test
    public void masterGroupsInformationCampaign() throws Exception {
        // "g 2" is encoded as g+2, and "a,b" as a%2Cb so its comma is not read as a name
        // separator. Camel-case argument keys such as serialCodeGroupId become snake-case body
        // keys.
        sends("MasterGroupGetMasterGroups", "{}", "GET /v1/master_groups", null,
                "MasterGroupGetMasterGroupRecords", "{\"masterGroupNames\":[\"g1\",\"g 2\"]}", "GET /v1/master_groups/g1,g+2", null,
                "InformationGetInformation", "{\"page\":2,\"ipp\":20}", "GET /v2/information?page=2&ipp=20", null,
                "InformationGetInformationRecord", "{\"id\":42}", "GET /v2/information/42", null,
                "CampaignGetCampaigns", "{\"page\":1,\"ipp\":10}", "GET /v1/campaign?page=1&ipp=10", null,
                "CampaignGetCampaignRecord", "{\"id\":7}", "GET /v1/campaign/7", null,
                "CampaignUseCampaignSerialCode", "{\"id\":7,\"serialCode\":\"ABC\",\"serialCodeGroupId\":3}", "PUT /v1/campaign/7",
                "{\"serial_code\":\"ABC\",\"serial_code_group_id\":3}",
                "CampaignGetCampaignRecordsFromNames", "{\"campaignNames\":[\"spring\",\"a,b\"]}", "GET /v1/campaign/names/spring,a%2Cb", null);
        // Empty names in a list are refused. An information page without ipp fails JSON reading.
        refuses("MasterGroupGetMasterGroupRecords", "{\"masterGroupNames\":[\"\"]}", ILLEGAL,
                "CampaignGetCampaignRecordsFromNames", "{\"campaignNames\":[\"\"]}", ILLEGAL,
                "InformationGetInformation", "{\"page\":2}", INVALID_JSON);
    }

    @Test
    public void playerData() throws Exception {
        // Shared save arguments that end after "replace":, so each row completes them with true or
        // false. playerData is JSON text inside a string.
        String save = "{\"names\":[\"save\"],\"playerData\":\"{\\\"lv\\\":3}\",\"inventoryIds\":[4,5],\"token\":\"cdrf1\",\"replace\":";
        // withToken true adds with_token=1. replace true sends PUT and false sends PATCH, both
        // with dont_delete=true and with the playerData string parsed into the body.
        sends("PlayerDataLoadPlayerData", "{\"names\":[\"save\",\"s 2\"],\"withToken\":true}", "GET /v1/player/save,s+2?with_token=1", null,
                "PlayerDataSavePlayerData", save + "true}", "PUT /v1/player/save/inventories/4,5?dont_delete=true", "{\"lv\":3}",
                "PlayerDataSavePlayerData", save + "false}", "PATCH /v1/player/save/inventories/4,5?dont_delete=true", "{\"lv\":3}");
        // The token from the save arguments travels as the x-sakasho-cdrftoken header of the last
        // save request.
        assertEquals("cdrf1", UnityHostExample.server.last().headers.get("x-sakasho-cdrftoken"));
        // order 5 produces both order_by_key=1 and order_by_updated_at=1. onlyFriends true gives
        // friend_only=1, and excludeAccountBan false adds nothing to the query.
        sends("PlayerDataSearchForPlayer", "{\"key\":\"lv\",\"numberFrom\":1,\"numberTo\":5,\"onlyFriends\":true,\"excludeAccountBan\":false,"
                        + "\"names\":[\"save\"],\"order\":5,\"page\":1,\"ipp\":10}",
                "GET /v2/player_search?page=1&ipp=10&from=1&to=5&friend_only=1&key=lv&namespaces=save&order_by_key=1&order_by_updated_at=1", null,
                "PlayerDataGetPlayerData", "{\"ids\":[1,2],\"names\":[\"save\"]}", "GET /v1/player/1,2/save", null,
                "PlayerDataDeletePlayerData", "{\"names\":[\"save\"]}", "DELETE /v1/player/save", "");
        // The search fields shared by the refusal rows. They carry no range, so a condition has to
        // be added separately.
        String search = "\"key\":\"lv\",\"onlyFriends\":false,\"excludeAccountBan\":false,\"order\":0,\"page\":1,\"ipp\":10";
        // A search with both equalTo and stringStartsWith is refused, and so is one with no
        // condition at all. Empty names are refused for every player data entry.
        refuses("PlayerDataLoadPlayerData", "{\"names\":[\"\"],\"withToken\":false}", ILLEGAL,
                "PlayerDataSavePlayerData", "{\"names\":[\"\"],\"playerData\":\"{}\",\"replace\":true}", ILLEGAL,
                "PlayerDataSearchForPlayer", "{" + search + ",\"equalTo\":\"3\",\"stringStartsWith\":\"a\"}", ILLEGAL,
                "PlayerDataSearchForPlayer", "{" + search + "}", ILLEGAL,
                "PlayerDataGetPlayerData", "{\"ids\":[1],\"names\":[\"\"]}", ILLEGAL,
                "PlayerDataDeletePlayerData", "{\"names\":[\"\"]}", ILLEGAL);
    }

    @Test
    public void inventoryAndLoginBonus() throws Exception {
        // When types is given it wins over type: [1,3] sends type=1,3 together with
        // only_unreceived=false. With onlyUnreceived true and no types, only type=2 is sent.
        // allPrizes true adds start=head.
        sends("InventoryGetInventoryRecords", "{\"ids\":[3,7]}", "GET /v1/inventories/3,7", null,
                "InventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[3]}", "PUT /v1/inventories/3", null,
                "InventoryGetInventories", "{\"page\":1,\"ipp\":10,\"onlyUnreceived\":false,\"type\":2,\"types\":[1,3]}",
                "GET /v1/inventories?page=1&ipp=10&type=1,3&only_unreceived=false", null,
                "InventoryGetInventories", "{\"page\":1,\"ipp\":10,\"onlyUnreceived\":true,\"type\":2}", "GET /v1/inventories?page=1&ipp=10&type=2", null,
                "LoginBonusGetLoginBonuses", "{\"page\":1,\"ipp\":10}", "GET /v1/login_bonuses?page=1&ipp=10", null,
                "LoginBonusIncrementLoginCount", "{}", "POST /v1/login_bonuses", "",
                "LoginBonusGetLoginBonusStatuses", "{\"ids\":[1,2]}", "GET /v1/login_bonuses/1,2/status", null,
                "LoginBonusIncrementLoginCountIntArray", "{\"ids\":[1,2]}", "POST /v1/login_bonuses/1,2", "",
                "LoginBonusGetLoginBonusRecord", "{\"id\":5,\"allPrizes\":true,\"page\":1,\"ipp\":10}", "GET /v1/login_bonuses/5?page=1&ipp=10&start=head", null);
    }

    @Test
    public void assets() throws Exception {
        // Seeds the server list for "main" with files "a" (h1) and "c" (h3).
        state("assets").put("main", new JSONArray("[{\"file\":\"a\",\"hash_value\":\"h1\"},{\"file\":\"c\",\"hash_value\":\"h3\"}]"));
        assertEquals(2, new JSONObject(success("AssetGetAssetList", "{\"name\":\"main\"}")).getJSONArray("files").length());
        assertEquals("GET /v1/assets/main", request());
        // The list the client holds: "a" with the same hash and "b", which the server no longer
        // has.
        String current = "{\"files\":[{\"file\":\"a\",\"hash_value\":\"h1\"},{\"file\":\"b\",\"hash_value\":\"h2\"}]}";
        // currentAssetList is passed as a quoted JSON string, not as a nested object.
        JSONObject diff = new JSONObject(success("AssetGetAssetListDifference", "{\"name\":\"main\",\"currentAssetList\":" + JSONObject.quote(current) + "}"));
        // Only "c" is new, so it is the only entry in files. "a" has an unchanged hash and is left
        // out.
        assertEquals("[{\"file\":\"c\",\"hash_value\":\"h3\"}]", diff.getJSONArray("files").toString());
        // "b" exists only on the client, so it is reported removed, by file name alone.
        assertEquals("[{\"file\":\"b\"}]", diff.getJSONArray("removed_files").toString());
        refuses("AssetGetAssetList", "{}", ILLEGAL);
        // A current list that is no manifest: the new list is fetched, the difference refused.
        failure(call("AssetGetAssetListDifference", "{\"name\":\"main\",\"currentAssetList\":\"junk\"}"), ILLEGAL);
        // The latest request is still the list fetch. The unreadable current list is therefore
        // refused only after the fetch.
        assertEquals("GET /v1/assets/main", request());
    }

    @Test
    public void friendsAndInviteCode() throws Exception {
        String page = "{\"page\":1,\"ipp\":10}";
        // FriendRefuseFriendsRequest takes the snake-case key player_ids in its arguments.
        // SetFriendsLimitAndSave merges friend_limit and the parsed player data into one PATCH
        // body.
        sends("FriendGetFriends", page, "GET /v1/friends?page=1&ipp=10", null,
                "FriendSendFriendRequest", "{\"id\":9,\"autoAcception\":true}", "POST /v1/friend_requests/9?auto_acception=true", null,
                "FriendGetReceivedRequests", page, "GET /v1/friend_requests/received_request?page=1&ipp=10", null,
                "FriendGetSentRequests", page, "GET /v1/friend_requests/sent_request?page=1&ipp=10", null,
                "FriendAcceptFriendRequest", "{\"id\":9}", "PUT /v1/friend_requests/9/acception", null,
                "FriendRefuseFriendRequest", "{\"id\":9}", "PUT /v1/friend_requests/9/refusal", null,
                "FriendBlockFriendRequest", "{\"id\":9}", "PUT /v1/friend_requests/9/block", null,
                "FriendUnblockFriendRequest", "{\"id\":9}", "PUT /v1/friend_requests/9/unblock", null,
                "FriendDeleteFriendRequest", "{\"id\":9}", "DELETE /v1/friend_requests/9", null,
                "FriendDeleteFriend", "{\"id\":9}", "DELETE /v1/friends/9", null,
                "FriendSetFriendsLimit", "{\"friendLimit\":50}", "PUT /v1/friends/limit", "{\"friend_limit\":50}",
                "FriendGetFriendsLimit", "{}", "GET /v1/friends/limit", null,
                "FriendGetBlockedRequests", page, "GET /v1/friend_requests/blocked_request?page=1&ipp=10", null,
                "FriendSetFriendsFavoriteValue", "{\"playerIds\":[1,2],\"favorite\":1}", "PUT /v1/friends/1,2/favorite", "{\"favorite\":1}",
                "FriendRefuseFriendsRequest", "{\"player_ids\":[1,2]}", "PUT /v1/friend_requests/1,2/refusal", null,
                "FriendSetFriendsLimitAndSave", "{\"names\":[\"save\"],\"playerData\":\"{\\\"a\\\":1}\",\"replace\":false,\"limit\":30}",
                "PATCH /v1/player/save/friends/limit?dont_delete=true", "{\"friend_limit\":30,\"player_saved_data\":{\"a\":1}}",
                "InviteCodeGetInviteCode", "{}", "GET /v1/invite_code", null,
                "InviteCodeUseInviteCode", "{\"inviteCode\":\"XYZ\"}", "PUT /v1/invite_code", "{\"invite_code\":\"XYZ\"}");
        // playerData "x" is not JSON. The call is refused with 400:INVALID_JSON_DATA and no
        // request is sent.
        refuses("FriendSetFriendsLimitAndSave", "{\"names\":[\"save\"],\"playerData\":\"x\",\"replace\":true,\"limit\":30}", "400:INVALID_JSON_DATA");
    }

    @Test
    public void messageQueue() throws Exception {
        // Message arguments in which the message is JSON text inside a string.
        String message = "\"playerIds\":[1,2],\"message\":\"{\\\"text\\\":\\\"hi\\\"}\",\"label\":1,\"serverDeleteFlag\":true";
        // The body expected for those arguments: keys in snake case and the message parsed into an
        // object.
        String body = "\"player_ids\":[1,2],\"message\":{\"text\":\"hi\"},\"label\":1,\"server_delete_flag\":true";
        // Save arguments for the "AndSave" entries. Their token is checked below as a header.
        String save = "\"names\":[\"p1\"],\"playerSaveData\":\"{\\\"a\\\":1}\",\"token\":\"t\"";
        // The list query puts ipp before label. The AndSave variants use PUT under /v1/player/p1
        // with dont_delete=true, and the player data is merged in as player_save_data.
        sends("MessageQueueGetMessageQueues", "{\"label\":3,\"ipp\":20}", "GET /v1/message_queues?ipp=20&label=3", null,
                "MessageQueueDeleteMessageQueues", "{\"ids\":[3,7]}", "DELETE /v1/message_queues/3,7", null,
                "MessageQueueDeleteMessageQueuesAndSave", "{\"ids\":[5,6]," + save + "}", "PUT /v1/player/p1/message_queues/5,6?dont_delete=true", "{\"a\":1}",
                "MessageQueueSendMessageQueues", "{" + message + "}", "POST /v1/message_queues", "{" + body + "}",
                "MessageQueueSendMessageQueuesAndSave", "{" + message + "," + save + "}", "PUT /v1/player/p1/message_queues/send?dont_delete=true",
                "{" + body + ",\"player_save_data\":{\"a\":1}}");
        // The save token "t" travels as the x-sakasho-cdrftoken header.
        assertEquals("t", UnityHostExample.server.last().headers.get("x-sakasho-cdrftoken"));
        // A message or player data that is not JSON gives its own 400 code. An empty save name is
        // refused as ILLEGAL.
        refuses("MessageQueueSendMessageQueues", "{\"message\":\"x\",\"serverDeleteFlag\":true}", "400:MESSAGE_JSON_PARSE_ERROR",
                "MessageQueueSendMessageQueuesAndSave", "{" + message + ",\"names\":[\"p1\"],\"playerSaveData\":\"x\"}", "400:PLAYER_DATA_JSON_PARSE_ERROR",
                "MessageQueueSendMessageQueuesAndSave", "{" + message + ",\"names\":[\"\"],\"playerSaveData\":\"{}\"}", ILLEGAL,
                "MessageQueueDeleteMessageQueuesAndSave", "{\"ids\":[5],\"names\":[\"p1\"],\"playerSaveData\":\"x\"}", "400:PLAYER_DATA_JSON_PARSE_ERROR");
    }

    @Test
    public void facebookRankingAndRegularRanking() throws Exception {
        // Ranking type 1 maps to friend_around and type 0 to top. sortOrderByTargetId 2 gives
        // sort_by_target_id=desc, and the category "c 1" is encoded as c+1. Claiming rewards sends
        // an empty PUT body.
        sends("FacebookLinkWithFacebook", "{\"accessToken\":\"tok\",\"isOverwritable\":true}", "POST /v1/facebook_linkage",
                "{\"access_token\":\"tok\",\"is_overwritable\":true}",
                "FacebookGetFacebookLinkageStatus", "{}", "GET /v1/facebook_linkage", null,
                "FacebookUnlinkFacebook", "{}", "DELETE /v1/facebook_linkage", null,
                "RankingGetRankings", "{}", "GET /v1/rankings", null,
                "RankingGetRankingRecord", "{\"id\":5}", "GET /v1/rankings/5", null,
                "RankingGetRanksAroundSelf", "{\"id\":5,\"type\":1,\"from\":-2,\"to\":3}", "GET /v1/rankings/5/rank/friend_around?from=-2&to=3", null,
                "RankingGetTopRanks", "{\"id\":5,\"type\":0,\"page\":1,\"ipp\":10}", "GET /v1/rankings/5/rank/top?page=1&ipp=10", null,
                "RankingUpdateRankingScore", "{\"id\":5,\"score\":12.5,\"extra\":\"x\"}", "POST /v1/rankings/5", "{\"score\":12.5,\"extra\":\"x\"}",
                "RankingClaimRankingRewards", "{\"id\":5}", "PUT /v1/rankings/5/rewards", "",
                "RankingGetRankingRecordsByKeys", "{\"keys\":[\"a\",\"b\"]}", "GET /v1/ranking_masters/a,b", null,
                "RegularRankingGetRegularRankingCategories", "{\"page\":1,\"ipp\":10}", "GET /v1/regular_ranking/categories?page=1&ipp=10", null,
                "RegularRankingGetRegularRankings", "{\"categoryId\":\"c 1\",\"sortOrderByTargetId\":2,\"page\":1,\"ipp\":10}",
                "GET /v1/regular_ranking/categories/c+1?page=1&ipp=10&sort_by_target_id=desc", null,
                "RegularRankingGetRegularRankingTopRanks", "{\"categoryId\":\"c1\",\"targetId\":\"t1\",\"page\":1,\"ipp\":10}",
                "GET /v1/regular_ranking/categories/c1/t1?page=1&ipp=10", null,
                "RegularRankingGetRegularRankingRanksAroundTarget", "{\"categoryId\":\"c1\",\"targetId\":\"t1\",\"from\":-1,\"to\":1,\"playerId\":7}",
                "GET /v1/regular_ranking/categories/c1/t1/around?from=-1&to=1&player_id=7", null);
        // Type 2 is refused with status 0 and a message naming the type. sortOrderByTargetId 3, an
        // empty token or key, and a missing targetId are refused as ILLEGAL.
        refuses("FacebookLinkWithFacebook", "{\"accessToken\":\"\",\"isOverwritable\":true}", ILLEGAL,
                "RankingGetTopRanks", "{\"id\":5,\"type\":2,\"page\":1,\"ipp\":10}", "0:Type is not allowed: 2",
                "RankingGetRanksAroundSelf", "{\"id\":5,\"type\":2,\"from\":1,\"to\":2}", "0:Type is not allowed: 2",
                "RankingGetRankingRecordsByKeys", "{\"keys\":[\"\"]}", ILLEGAL,
                "RegularRankingGetRegularRankings", "{\"categoryId\":\"c1\",\"sortOrderByTargetId\":3,\"page\":1,\"ipp\":10}", ILLEGAL,
                "RegularRankingGetRegularRankingTopRanks", "{\"categoryId\":\"c1\",\"page\":1,\"ipp\":10}", ILLEGAL);
    }

    @Test
    public void logs() throws Exception {
        // The stand-in's settings: verbosity 50; info 30 is sent, debug 80 skipped, error 100 always sent.
        String logs = "{\"logData\":[{\"label\":\"info\",\"jsonData\":\"{\\\"a\\\":1}\"},{\"label\":\"debug\",\"jsonData\":\"{}\"},"
                + "{\"label\":\"error\",\"jsonData\":\"{\\\"e\\\":2}\"}],\"useNewEndpoint\":";
        // Marks where this test's requests begin in the server's received list.
        int start = UnityHostExample.server.received.size();
        // With the new endpoint, the logs that pass the filter travel together in one "logs" array
        // with json_data parsed. With the old endpoint, the last request is a single POST /v1/log
        // carrying the info entry.
        sends("LogSendLogInternal", logs + "true}", "POST /v1/log/multi", "{\"logs\":[{\"label\":\"info\",\"json_data\":{\"a\":1}},{\"label\":\"error\",\"json_data\":{\"e\":2}}]}",
                "LogSendLogInternal", logs + "false}", "POST /v1/log", "{\"label\":\"info\",\"json_data\":{\"a\":1}}");
        // The first request after start is the settings fetch, so the settings are loaded before
        // any log is sent.
        assertEquals("/v1/log/settings", UnityHostExample.server.received.get(start).path);
        int sent = UnityHostExample.server.received.size();
        // A batch with only a skipped debug log still answers OnSuccess with an empty body.
        assertEquals("", success("LogSendLogInternal", "{\"logData\":[{\"label\":\"debug\",\"jsonData\":\"{}\"}],\"useNewEndpoint\":true}"));
        // No request was sent for that batch.
        assertEquals(sent, UnityHostExample.server.received.size());
        // One "{}" plus ten ",{}" makes eleven empty entries. Its refusal as EXCEEDED_MAX_LOGS
        // rather than as a label error shows that the count is checked first.
        StringBuilder eleven = new StringBuilder("{\"useNewEndpoint\":true,\"logData\":[{}");
        for (int i = 0; i < 10; i++) {
            eleven.append(",{}");
        }
        // An unknown label, a missing jsonData, jsonData that is an array rather than an object,
        // and a value of 65536 characters are each refused before sending.
        refuses("LogSendLogInternal", eleven + "]}", "400:EXCEEDED_MAX_LOGS",
                "LogSendLogInternal", "{\"logData\":[{\"label\":\"nope\",\"jsonData\":\"{}\"}],\"useNewEndpoint\":true}", "400:LABEL_NOT_FOUND",
                "LogSendLogInternal", "{\"logData\":[{\"label\":\"info\"}],\"useNewEndpoint\":true}", ILLEGAL,
                "LogSendLogInternal", "{\"logData\":[{\"label\":\"info\",\"jsonData\":\"[1]\"}],\"useNewEndpoint\":true}", "400:LOG_JSON_PARSE_ERROR",
                "LogSendLogInternal", "{\"logData\":[{\"label\":\"info\",\"jsonData\":\"{\\\"a\\\":\\\"" + "x".repeat(65536)
                        + "\\\"}\"}],\"useNewEndpoint\":true}", "400:EXCEEDED_MAX_JSON_DATA_SIZE");

        success("HadoopLogSendLogToHadoop", "{\"logData\":[{\"eventId\":\"ev\",\"jsonData\":\"{\\\"a\\\":1}\"}]}");
        assertEquals("POST /v1/hadoop_log/multi", request());
        // Reads the body of the request that was just recorded as a JSON object.
        JSONObject body = UnityHostExample.server.last().json();
        // eventId and jsonData become event_id and a parsed json_data object.
        assertEquals("[{\"event_id\":\"ev\",\"json_data\":{\"a\":1}}]", body.getJSONArray("logs").toString());
        // The bridge adds a non-empty device_data object that the arguments never held.
        assertTrue(body.toString(), body.getJSONObject("device_data").length() > 0);
        // Renaming the useNewEndpoint key leaves eleven entries under an unrelated key. An event
        // id that starts with "_" and array jsonData have their own codes.
        refuses("HadoopLogSendLogToHadoop", eleven.toString().replace("useNewEndpoint", "x") + "]}", "400:EXCEEDED_MAX_LOGS",
                "HadoopLogSendLogToHadoop", "{\"logData\":[{\"eventId\":\"_ev\",\"jsonData\":\"{}\"}]}", "400:INVALID_EVENT_ID",
                "HadoopLogSendLogToHadoop", "{\"logData\":[{\"eventId\":\"ev\",\"jsonData\":\"[1]\"}]}", "400:INVALID_JSON_DATA");
    }

    @Test
    public void templatesInquiryNgWordsBirthdayOpinion() throws Exception {
        // state 1 sends flag 1, and deleting a response is a PUT with flag 2 to the same path.
        // inReplyToUid becomes uid, and the search query "a b" is encoded as a+b.
        sends("CommonTemplateGetCommonTemplate", "{\"name\":\"t 1\"}", "GET /v1/template/t+1/rendered", null,
                "InquiryGetInquiryResponses", "{\"page\":1,\"ipp\":10}", "GET /v1/inquiry?page=1&ipp=10", null,
                "InquiryGetInquiryResponse", "{\"uid\":4}", "GET /v1/inquiry/4", null,
                "InquirySetInquiryResponseStatus", "{\"uid\":4,\"state\":1}", "PUT /v1/inquiry/4", "{\"flag\":1}",
                "InquiryDeleteInquiryResponse", "{\"uid\":4}", "PUT /v1/inquiry/4", "{\"flag\":2}",
                "InquirySendInquiry", "{\"subject\":\"s\",\"body\":\"b\",\"inReplyToUid\":4}", "POST /v1/inquiry", "{\"uid\":4,\"subject\":\"s\",\"body\":\"b\"}",
                "InquiryGetInquiryResponsesNumber", "{\"searchQuery\":\"a b\"}", "GET /v1/inquiry/num_replies?search_query=a+b", null,
                "NgWordsGetNgWords", "{}", "GET /v1/ng_words", null,
                "NgWordsValidate", "{\"targets\":{\"name\":\"bad\"}}", "POST /v1/ng_word_validation", "{\"targets\":{\"name\":\"bad\"}}",
                "BirthdaySetBirthday", "{\"year\":2000,\"month\":4}", "PUT /v1/birthday", "{\"year\":2000,\"month\":4}",
                "OpinionGetOpinionCategories", "{}", "GET /v1/opinion/categories", null,
                "OpinionPostOpinion", "{\"categoryId\":2,\"message\":\"m\"}", "POST /v1/opinion/messages", "{\"message\":\"m\",\"category_id\":2}");
        // Inquiry state 2 is refused. A missing subject, template name or search query and empty
        // or missing targets are refused as ILLEGAL. A birthday without month fails JSON reading.
        refuses("CommonTemplateGetCommonTemplate", "{}", ILLEGAL,
                "InquirySetInquiryResponseStatus", "{\"uid\":4,\"state\":2}", ILLEGAL,
                "InquirySendInquiry", "{\"body\":\"b\"}", ILLEGAL,
                "InquiryGetInquiryResponsesNumber", "{}", ILLEGAL,
                "NgWordsValidate", "{\"targets\":{}}", ILLEGAL,
                "NgWordsValidate", "{}", ILLEGAL,
                "BirthdaySetBirthday", "{\"year\":2000}", INVALID_JSON);
    }

    @Test
    public void achievementsItemSetLinkageNormalLot() throws Exception {
        // The AndSave variant merges keys, the parsed player data and as_received into a PUT under
        // /v1/player/p1. The normal lot quantity goes in the query.
        sends("AchievementGetAchievements", "{}", "GET /v1/achievements", null,
                "AchievementGetAchievementRecords", "{\"keys\":[\"k1\",\"k2\"]}", "GET /v1/achievements/k1,k2", null,
                "AchievementClaimAchievementPrizes", "{\"keys\":[\"k1\"]}", "POST /v1/achievements", "{\"keys\":[\"k1\"]}",
                "AchievementClaimAchievementPrizesAndSave", "{\"keys\":[\"k1\"],\"names\":[\"p1\"],\"playerData\":\"{\\\"a\\\":1}\",\"asReceived\":true}",
                "PUT /v1/player/p1/achievements?dont_delete=true", "{\"keys\":[\"k1\"],\"player_saved_data\":{\"a\":1},\"as_received\":true}",
                "ItemSetGetItemSetRecord", "{\"itemSetName\":\"set1\"}", "GET /v1/item_set/set1/items", null,
                "GameServerLinkageGetLinkagePlayerToken", "{}", "POST /v1/game_server_linkage/player_token", null,
                "NormalLotProductGetNormalLotItems", "{\"productId\":5,\"quantity\":10}", "GET /v1/normal_lot_product/normal_lot_items/5?quantity=10", null);
        // Here playerData "x" is refused as ILLEGAL, unlike the 400:INVALID_JSON_DATA from
        // FriendSetFriendsLimitAndSave.
        refuses("AchievementGetAchievementRecords", "{\"keys\":[\"\"]}", ILLEGAL,
                "AchievementClaimAchievementPrizes", "{\"keys\":[\"\"]}", ILLEGAL,
                "AchievementClaimAchievementPrizesAndSave", "{\"keys\":[\"k1\"],\"names\":[\"p1\"],\"playerData\":\"x\",\"asReceived\":true}", ILLEGAL,
                "ItemSetGetItemSetRecord", "{}", ILLEGAL);
    }

    @Test
    public void supportSiteUrls() throws Exception {
        // The token entry answers with the temporary token that was fetched.
        JSONObject token = new JSONObject(success("SupportSiteGetToken", "{}"));
        assertEquals("POST /v1/sss_token/temporary_token", request());
        assertTrue(token.toString(), token.getString("sss_temporary_token").length() > 0);
        // Rows of three: the entry suffix after "SupportSite", its arguments and the path expected
        // in the URL. The template name "t 1" is encoded as t+1.
        String[] rows = {"GetInformationURL", "{}", "/information", "GetInquiryURL", "{}", "/inquiries",
                "GetOpinionURL", "{}", "/opinions/new", "GetCampaignURL", "{}", "/campaigns",
                "GetInviteCodeURL", "{}", "/invite_codes/new", "GetMyInviteCodeURL", "{}", "/invite_codes",
                "GetCommonTemplateURL", "{\"name\":\"t 1\"}", "/templates/t+1", "GetOriginalTemplateURL", "{\"name\":\"o1\"}", "/original_templates/o1",
                "GetRemainingForCurrencyIdsURL", "{\"ids\":[3,7]}", "/payment/virtual_currencies/3,7/balances",
                "GetConstrainedPlayerDataURL", "{}", "/player_saved_data", "GetConstrainedPlayerDataEditURL", "{\"label\":\"lv\"}", "/player_saved_data/lv/edit",
                "GetCustomizedInformationURL", "{}", "/customized_information"};
        // Each URL entry first posts a temporary-token request and builds the URL from its answer.
        for (int i = 0; i < rows.length; i += 3) {
            JSONObject answer = new JSONObject(success("SupportSite" + rows[i], rows[i + 1]));
            assertEquals(rows[i], "POST /v1/sss_token/temporary_token", request());
            // The URL is the server base URL plus the path, followed by the token, app version, OS
            // and OS version keys. It is checked only as a prefix because the OS version value is
            // not fixed here.
            assertTrue(answer.toString(), answer.getString("url_with_token").startsWith(UnityHostExample.server.baseUrl() + rows[i + 2]
                    + "?sss_temporary_token=" + answer.getString("sss_temporary_token") + "&_app_version=1.0&_os=android&_os_version="));
        }
        // Entries that need a name or label refuse to run without one, before any token request.
        refuses("SupportSiteGetCommonTemplateURL", "{}", ILLEGAL,
                "SupportSiteGetOriginalTemplateURL", "{}", ILLEGAL,
                "SupportSiteGetConstrainedPlayerDataEditURL", "{}", ILLEGAL);
        // A player the support site does not know: the common template comes with a game server token.
        UnityHostExample.server.state.put("sss.unknownPlayer", true);
        JSONObject answer = new JSONObject(success("SupportSiteGetCommonTemplateURL", "{\"name\":\"t1\"}"));
        // The game token request is used when the server's sss.unknownPlayer flag is set.
        assertEquals("POST /v1/sss_token/game_temporary_token", request());
        assertTrue(answer.toString(), answer.getString("url_with_token").startsWith(UnityHostExample.server.baseUrl()
                + "/templates/t1?game_temporary_token=" + answer.getString("game_temporary_token") + "&"));
        // With that flag still set, the information URL is not served this way and fails with
        // 401:SESSION_NOT_FOUND.
        failure(call("SupportSiteGetInformationURL", "{}"), "401:SESSION_NOT_FOUND");
    }

    @Test
    public void ralnevanRefusesStoreInventoryAndSupportSite() throws Exception {
        // Restarts the host with the ralnevan setting, on top of the start done before the test.
        UnityHostExample.start("sakasho.ralnevan=true");
        // Under that setting each entry is refused with 604:UNSUPPORTED_API_CALLED before sending,
        // even with valid arguments.
        refuses("InventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[3]}", "604:UNSUPPORTED_API_CALLED",
                "SupportSiteGetToken", "{}", "604:UNSUPPORTED_API_CALLED",
                "SupportSiteGetInformationURL", "{}", "604:UNSUPPORTED_API_CALLED");
    }

    @Test
    public void bbs() throws Exception {
        // Thread arguments in which -1 limits mean "not set". applyOwnerBlacklist is given as the
        // number 1.
        String thread = "\"minCommentBytes\":-1,\"maxCommentBytes\":-1,\"maxComments\":-1,\"expireDays\":7,\"threadScore\":0,"
                + "\"readPlayerIds\":[1],\"applyOwnerBlacklist\":1";
        // The expected thread body: the -1 fields are absent, the other fields are in snake case,
        // and apply_owner_blacklist is true.
        String threadBody = "{\"title\":\"T\",\"expire_days\":7,\"thread_score\":0,\"read_player_ids\":[1],\"apply_owner_blacklist\":true}";
        // op 1 gives filter_op=or, threadOwnerId 0 is omitted, sortKey 3 gives thread_score and
        // sortOrder 1 gives asc. For comments, sortOrder 0 gives desc. replyTo 0 is left out of a
        // new comment's body. Mark and unmark share a path and differ only in the body key.
        sends("BbsGetThreads", "{\"op\":1,\"threadOwnerId\":0,\"threadGroup\":\"g 1\",\"excludeBlockedThreads\":true,\"sortKey\":3,\"sortOrder\":1,\"page\":1,\"ipp\":10}",
                "GET /v1/bbs/threads?page=1&ipp=10&filter_op=or&filter_by_thread_group=g+1&exclude_blocked_threads=1&sort_by=thread_score&sort_order=asc", null,
                "BbsGetThreadComments", "{\"threadId\":3,\"writerId\":7,\"excludeDeleted\":true,\"sortOrder\":0,\"page\":1,\"ipp\":10}",
                "GET /v1/bbs/threads/3?page=1&ipp=10&sort_order=desc&writer_id=7&exclude_deleted=1", null,
                "BbsGetThreadCommentRecord", "{\"threadId\":3,\"commentIndex\":4}", "GET /v1/bbs/threads/3/comments/4", null,
                "BbsGetThreadCommentMarks", "{\"threadId\":3,\"commentIndex\":4,\"markType\":1,\"page\":1,\"ipp\":10}",
                "GET /v1/bbs/threads/3/comments/4/marks/1?page=1&ipp=10", null,
                "BbsCreateThread", "{\"title\":\"T\"," + thread + "}", "POST /v1/bbs/threads", threadBody,
                "BbsUpdateThread", "{\"threadId\":3,\"title\":\"T\"," + thread + "}", "PUT /v1/bbs/threads/3", threadBody,
                "BbsCreateThreadComment", "{\"threadId\":3,\"content\":\"hi\",\"replyTo\":0,\"sage\":false}", "POST /v1/bbs/threads/3", "{\"content\":\"hi\",\"sage\":false}",
                "BbsUpdateThreadComment", "{\"threadId\":3,\"commentIndex\":4,\"content\":\"hi\",\"nickname\":\"n\",\"replyTo\":2,\"sage\":true}",
                "PUT /v1/bbs/threads/3/comments/4", "{\"content\":\"hi\",\"nickname\":\"n\",\"reply_to\":2,\"sage\":true}",
                "BbsMarkThreadComment", "{\"threadId\":3,\"commentIndex\":4,\"markType\":1}", "PUT /v1/bbs/threads/3/comments/4/marks", "{\"mark_type\":1}",
                "BbsUnmarkThreadComment", "{\"threadId\":3,\"commentIndex\":4,\"markType\":1}", "PUT /v1/bbs/threads/3/comments/4/marks", "{\"unmark_type\":1}",
                "BbsDeleteThread", "{\"threadId\":3}", "DELETE /v1/bbs/threads/3", null,
                "BbsDeleteThreadComment", "{\"threadId\":3,\"commentIndex\":4}", "DELETE /v1/bbs/threads/3/comments/4", null);
        // Negative thread ids, comment indexes and mark types are refused. So are sortOrder 2,
        // sortKey 4, a thread without title and a comment without content.
        refuses("BbsGetThreadCommentRecord", "{\"threadId\":-1,\"commentIndex\":4}", ILLEGAL,
                "BbsGetThreadComments", "{\"threadId\":3,\"writerId\":0,\"excludeDeleted\":false,\"sortOrder\":2,\"page\":1,\"ipp\":10}", ILLEGAL,
                "BbsGetThreads", "{\"op\":0,\"threadOwnerId\":0,\"excludeBlockedThreads\":false,\"sortKey\":4,\"sortOrder\":0,\"page\":1,\"ipp\":10}", ILLEGAL,
                "BbsCreateThread", "{" + thread + "}", ILLEGAL,
                "BbsCreateThreadComment", "{\"threadId\":3,\"replyTo\":0,\"sage\":false}", ILLEGAL,
                "BbsMarkThreadComment", "{\"threadId\":3,\"commentIndex\":4,\"markType\":-1}", ILLEGAL,
                "BbsDeleteThreadComment", "{\"threadId\":3,\"commentIndex\":-1}", ILLEGAL);
    }

    @Test
    public void playerCounterAndBlacklist() throws Exception {
        // Counter player ids travel as a comma list in the query. Reading several players'
        // counters is a PUT to multi_get with a snake-case criteria body.
        sends("PlayerCounterGetPlayerCounterMasters", "{\"label\":3,\"page\":1,\"ipp\":10}", "GET /v1/player_counter/masters?page=1&ipp=10&label=3", null,
                "PlayerCounterGetPlayerCounters", "{\"playerCounterMasterName\":\"wins\",\"playerIds\":[1,2]}", "GET /v1/player_counter/masters/wins?player_ids=1,2", null,
                "PlayerCounterUpdatePlayerCounter", "{\"playerCounterMasterName\":\"wins\",\"playerId\":5,\"countDelta\":-1}",
                "PUT /v1/player_counter/masters/wins", "{\"player_id\":5,\"count_delta\":-1}",
                "PlayerCounterGetPlayersCounters", "{\"criteria\":[{\"playerId\":5,\"playerCounterMasterNames\":[\"wins\"]}]}",
                "PUT /v1/player_counter/multi_get", "{\"target_counters\":[{\"player_id\":5,\"player_counter_master_names\":[\"wins\"]}]}",
                "PlayerCounterUpdatePlayerCounters", "{\"playerCounterInfo\":[{\"playerId\":5,\"playerCounterMasterName\":\"wins\",\"countDelta\":2}]}",
                "PUT /v1/player_counter/multi_update", "{\"counter_update_info\":[{\"player_id\":5,\"player_counter_master_name\":\"wins\",\"count_delta\":2}]}",
                "PlayerBlacklistGetBlacklist", "{\"page\":2,\"ipp\":20}", "GET /v1/player_blacklist?page=2&ipp=20", null,
                "PlayerBlacklistIsBlacklisted", "{\"playerId\":42}", "GET /v1/player_blacklist/42", null,
                "PlayerBlacklistIsOnBlacklistOf", "{\"playerId\":42}", "GET /v1/player_blacklist/blacklist/42/blacklisted", null,
                "PlayerBlacklistAddToBlacklist", "{\"playerIds\":[1,2]}", "POST /v1/player_blacklist", "{\"player_ids\":[1,2]}",
                "PlayerBlacklistRemoveFromBlacklist", "{\"playerIds\":[1,2]}", "PUT /v1/player_blacklist/remove", "{\"player_ids\":[1,2]}");
        // A JSON array of 31 zeros, used to check that thirty-one ids are refused.
        String ids = new JSONArray(new int[31]).toString();
        // A missing master name is refused as ILLEGAL. A multi-update entry without its master
        // name and countDelta fails JSON reading. Both blacklist entries refuse the 31 ids before
        // sending.
        refuses("PlayerCounterGetPlayerCounters", "{\"playerIds\":[1]}", ILLEGAL,
                "PlayerCounterUpdatePlayerCounter", "{\"playerId\":5,\"countDelta\":1}", ILLEGAL,
                "PlayerCounterGetPlayersCounters", "{\"criteria\":[{\"playerId\":5,\"playerCounterMasterNames\":[\"\"]}]}", ILLEGAL,
                "PlayerCounterUpdatePlayerCounters", "{\"playerCounterInfo\":[{\"playerId\":5}]}", INVALID_JSON,
                "PlayerBlacklistAddToBlacklist", "{\"playerIds\":" + ids + "}", ILLEGAL,
                "PlayerBlacklistRemoveFromBlacklist", "{\"playerIds\":" + ids + "}", ILLEGAL);
    }
}
