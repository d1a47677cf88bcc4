/*
 * Static entry points for player-account work: status checks, issuing a player token, token
 * logins, session refresh, and reading or writing per-game-id token and device-name preferences.
 * Most entry points stop first when SakashoSystem.dependsOnRalnevan() holds. The network methods
 * report UNSUPPORTED_API_CALLED, while the preference writers and clearSession just return. A
 * login chains calls. doTokenLogin runs fetchStatus and sends the login only on success.
 * PlayerTokenCallback then saves the returned token and device name and calls
 * clearSessionAndRefresh, which clears the session, requests a new one and empties ResponseCache.
 * StatusCallback turns the player-not-found and invalid-token failures into successes that carry
 * an is_created value.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーアカウントに関連したタスクを管理するクラスです。
 */
public class PlayerAccount {

    private static final String TAG = PlayerAccount.class.getSimpleName();

    /** INVALID_PLAYER_TOKEN の場合の <code>is_created</code> 値 */
    private static final int IS_CREATED_INVALID_TOKEN = 2;

    /** PLAYER_NOT_FOUND の場合の <code>is_created</code> 値 */
    private static final int IS_CREATED_PLAYER_NOT_FOUND = 0;

    /**
     * Only static members are offered, so instances are not needed.
     */
    private PlayerAccount() {    }

    /**
     * プレイヤーアカウントのステータスを取得します。
     * 
     * @param callback 非同期処理後のコールバックです。
     * 
     * @see #fetchStatusKeepingData(ApiCallback)
     */
    public static void fetchStatus(ApiCallback callback) {
        // Every public entry point here checks this first and stops under Ralnevan, reporting
        // UNSUPPORTED_API_CALLED without sending a request.
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }
        // Passes false, so an INVALID_PLAYER_TOKEN status fails unless clearGameIdData clears the
        // returned active game id's data.
        SakashoRequest request = new SakashoRequest();
        request.setApiPath("/v1/status")
            .send(new CookedResponseDelegate(new StatusCallback(callback, false)));
    }

    /**
     * プレイヤーアカウントのステータスを取得します。
     * 
     * このメソッドでは、以前のユーザーデータはそのまま残します。
     * 
     * @see #fetchStatus(ApiCallback)
     * 
     * @param callback 非同期処理後のコールバックです。
     */
    public static void fetchStatusKeepingData(ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }
        // Differs from fetchStatus only in passing true, which skips the clearGameIdData step on
        // INVALID_PLAYER_TOKEN.
        SakashoRequest request = new SakashoRequest();
        request.setApiPath("/v1/status")
            .send(new CookedResponseDelegate(new StatusCallback(callback, true)));
    }

    /**
     * 端末内にプレイヤートークンを作成します。
     * 
     * @param callback 非同期処理後のコールバックです。
     */
    public static void requestPlayerToken(ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }
        SakashoSystem.getLogger();

        // A fresh UUID becomes the device name. PlayerTokenCallback receives the same value, so
        // the name sent is the name saved on success.
        String deviceName = SakashoSystem.generateUuid();

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("device_name", deviceName);
            // player_tokens lists stored token and device-name pairs for the game ids that
            // SakashoSystem.getGameIds returns for the current game id.
            requestJson.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
            requestJson.put("previous_game_version_info", buildPlayerTokens(""));
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.setApiPath("/v1/token/player")
            .setActiveGameId(SakashoSystem.getAltGameId())
            .setHttpMethod(1)
            .setRequestBody(new StringRequestBody(requestJson.toString()))
            .sendNow(new PlayerTokenCallback(callback, deviceName));
    }

    /**
     * セッションを消去してから新しいセッションを取得します。
     * 
     * @param callback 非同期処理後のコールバックです。
     */
    public static void clearSessionAndRefresh(final ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }
        SakashoSystem.getLogger();

        // The new session is requested only after the old one is cleared successfully. A failure
        // to clear is forwarded to the caller unchanged.
        SakashoLogin.clearSession(new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                JSONObject requestJson = new JSONObject();
                try {
                    // Built after clearing, so it reads whatever tokens are stored at that moment,
                    // such as those just saved by PlayerTokenCallback.
                    requestJson.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
                } catch (JSONException e) {
                    CallbackUtil.sendError(callback, "Can't build json object: " + e.getMessage());
                    return;
                }
                SakashoRequest request = new SakashoRequest();
                request.setApiPath("/v2/token/session")
                    .setActiveGameId(SakashoSystem.getAltGameId())
                    .addDeviceDataHeader(true)
                    .setHttpMethod(1)
                    .setRequestBody(new StringRequestBody(requestJson.toString()))
                    .sendNow(new ApiCallback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            String response = Strings.toUtf8String(responseBody);
                            SakashoSystem.getLogger();
                            String activeGameId;
                            JSONObject setting;
                            try {
                                // Both active_game_id and setting are required. If either is
                                // missing, the caller gets INTERNAL_SERVER_ERROR with the raw
                                // response text.
                                JSONObject responseJson = new JSONObject(response);
                                activeGameId = responseJson.getString("active_game_id");
                                setting = responseJson.getJSONObject("setting");
                            } catch (JSONException e) {
                                CallbackUtil.sendError(callback, ErrorCode.INTERNAL_SERVER_ERROR, "Can't parse response JSON: " + response);
                                return;
                            }
                            // Set before the session id check, so the final game id changes even
                            // when that check then fails.
                            SakashoSystem.setFinalGameId(activeGameId);
                            // The session id comes from SakashoRequest, not from the response
                            // body. A null id ends in INTERNAL_SERVER_ERROR before the session is
                            // updated or the cache cleared.
                            String sessionId = SakashoRequest.getSessionId();
                            if (sessionId == null) {
                                CallbackUtil.sendError(callback, ErrorCode.INTERNAL_SERVER_ERROR, "Can't get session id");
                                return;
                            }
                            SakashoSystem.getLogger();
                            SakashoLogin.updateSessionId(sessionId);
                            // Every cached response group is dropped, so nothing cached under the
                            // previous session can be served under the new one.
                            ResponseCache.instance.clear();
                            try {
                                // A JSONException from dispatching the setting object is
                                // swallowed, so success is still reported to the caller.
                                SakashoSystem.dispatchToCallbacks(setting);
                            } catch (JSONException e) {
                                SakashoSystem.getLogger();
                            }
                            if (callback != null) {
                                // The caller receives the raw session response.
                                // PlayerTokenCallback narrows it to PLAYER_KEYS when it is the
                                // caller.
                                callback.onSuccess(responseBody);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
                            if (callback != null) {
                                callback.onFailure(statusCode, errorCode, responseBody);
                            }
                        }
                        @Override
                        public int getCallId() {
                            // Call id is taken from the caller's callback, or 0 when there is
                            // none. The other anonymous and nested callbacks here follow the same
                            // rule.
                            return callback != null ? callback.getCallId() : 0;
                        }
                    });
            }
            @Override
            public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
                if (callback != null) {
                    callback.onFailure(statusCode, errorCode, responseBody);
                }
            }
            @Override
            public int getCallId() {
                return callback != null ? callback.getCallId() : 0;
            }
        });
    }

    /**
     * パスフレーズを使ったログインを行います。
     * 
     * @param userToken パスフレーズです。
     * @param callback HTTP応答を受け取るコールバックです。
     */
    public static void loginWithPassphrase(String userToken, ApiCallback callback) {
        // The passphrase is sent under the JSON key passphrase to the passphrase token path.
        doTokenLogin("passphrase", userToken, "/v1/token/passphrase", callback);
    }

    /**
     * Facebookを使ったログインを行います。
     * 
     * @param accessToken Facebookのアクセストークンです。
     * @param callback HTTP応答を受け取るコールバックです。
     */
    public static void loginWithFacebook(String accessToken, ApiCallback callback) {
        // The Facebook token is sent under the JSON key access_token to the Facebook token path.
        doTokenLogin("access_token", accessToken, "/v1/token/facebook", callback);
    }

    private static void doTokenLogin(
            final String key, final String value, final String path, final ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        } else {
            try {
                // The value is validated before any request. An IllegalArgumentException becomes
                // ILLEGAL_ARGUMENT with no message.
                IdValidator.validate(value);
            } catch (IllegalArgumentException e) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return;
            }
        }

        // Runs only when fetchStatus succeeds. Because StatusCallback reports PLAYER_NOT_FOUND and
        // INVALID_PLAYER_TOKEN as successes, the login still proceeds in those states.
        ApiCallback retryCallback = new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                SakashoSystem.getLogger();
                String deviceName;
                // A stored device name is reused only when a final game id is already set.
                // Otherwise, or when nothing is stored, a new UUID is generated.
                if (SakashoSystem.getFinalGameId() != null) {
                    deviceName = SakashoSystem.getFromDevice("sakasho_random_uuid");
                } else {
                    deviceName = null;
                }
                if (deviceName == null) {
                    deviceName = SakashoSystem.generateUuid();
                }

                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("device_name", deviceName);
                    requestJson.put(key, value);
                    // Stored tokens for the known game ids go alongside the login value, in the
                    // same form requestPlayerToken uses.
                    requestJson.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
                } catch (JSONException e) {
                    CallbackUtil.sendError(callback, "Can't build json object: " + e.getMessage());
                    return;
                }

                SakashoRequest request = new SakashoRequest();
                request.setApiPath(path)
                    .setActiveGameId(SakashoSystem.getAltGameId())
                    .setHttpMethod(2)
                    .setRequestBody(new StringRequestBody(requestJson.toString()))
                    .sendNow(new PlayerTokenCallback(callback, deviceName));
            }

            @Override
            public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
                if (callback != null) {
                    callback.onFailure(statusCode, errorCode, responseBody);
                }
            }

            @Override
            public int getCallId() {
                return callback != null ? callback.getCallId() : 0;
            }
        };
        // fetchStatus passes false, so on INVALID_PLAYER_TOKEN the active game id's data is
        // cleared before the login request is sent. Other status failures reach the caller through
        // retryCallback.onFailure.
        fetchStatus(retryCallback);
    }

    /**
     * 端末内の全てのserver_group_gameIdについて、player_token / device_nameをJSONArrayにまとめる
     */
    private static JSONArray buildPlayerTokens(String activeGameId) throws JSONException {
        JSONArray playerTokens = new JSONArray();
        // A game id contributes an entry only when both its token and its device name are stored.
        // A game id with a token but no device name is skipped, and the array is empty when no id
        // qualifies.
        for (String gameId : SakashoSystem.getGameIds(activeGameId)) {
            String playerToken = SakashoSystem.readPreference(gameId, "SAKASHO_TOKEN_KEY");
            String deviceName = SakashoSystem.readPreference(gameId, "sakasho_random_uuid");
            SakashoSystem.getLogger();
            if (playerToken != null && deviceName != null) {
                JSONObject tokens = new JSONObject();
                tokens.put("game_id", gameId);
                tokens.put("player_token", playerToken);
                tokens.put("device_name", deviceName);
                playerTokens.put(tokens);
            }
        }
        return playerTokens;
    }

    /**
     * サーバーグループのプレイヤートークンとデバイスネームを.backupサフィックス付きのキーに保存する。
     * その後、通常キーのプレイヤートークンとデヴァイスネームは削除する。
     * いずれかの.backupキーが既に存在している場合はバックアップの保存は行わない。
     * @return 処理がうまくいったか true/false
     */
    public static boolean backupPreferences(String serverGroupGameId) {
        boolean result = true;

        // A backup is written only when neither backup key exists yet, so an earlier backup is
        // never overwritten by newer values.
        if (SakashoSystem.readPreference(serverGroupGameId, "SAKASHO_TOKEN_KEY.backup") == null
                && SakashoSystem.readPreference(serverGroupGameId, "sakasho_random_uuid.backup") == null) {
            // With &=, the second save is still attempted after the first fails, because the
            // right-hand side is always evaluated.
            result &= SakashoSystem.saveToActivityPreferences(serverGroupGameId, "SAKASHO_TOKEN_KEY.backup",
                SakashoSystem.readPreference(serverGroupGameId, "SAKASHO_TOKEN_KEY"));
            result &= SakashoSystem.saveToActivityPreferences(serverGroupGameId, "sakasho_random_uuid.backup",
                SakashoSystem.readPreference(serverGroupGameId, "sakasho_random_uuid"));
        }

        // The originals are removed only if the backup step succeeded or was skipped. When a
        // backup already existed, result stays true and the originals are removed without a new
        // backup.
        if (result) {
            result &= SakashoSystem.removePreference(serverGroupGameId, "SAKASHO_TOKEN_KEY");
            result &= SakashoSystem.removePreference(serverGroupGameId, "sakasho_random_uuid");
        }

        // False when any save or removal reported failure.
        return result;
    }

    /**
     * セッションを削除します。
     */
    public static void clearSession() {
        if (SakashoSystem.dependsOnRalnevan()) {
            return;
        }
        // All local game-id data is cleared first, and the server-side session clear follows with
        // its result ignored.
        SakashoSystem.clearAllGameIdData();
        SakashoSystem.getLogger();
        SakashoLogin.clearSession(new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                // do nothing
            }
            @Override
            public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
                // do nothing
            }
            @Override
            public int getCallId() {
                return 0;
            }
        });
    }

    /**
     * サーバーグループで使う device_name を保存します。
     */
    public static void saveDeviceName(String deviceName, String gameId) {
        if (SakashoSystem.dependsOnRalnevan()) {
            return;
        }
        // Written under the same key that buildPlayerTokens and fetchDeviceName read for this game
        // id.
        SakashoSystem.saveToActivityPreferences(gameId, "sakasho_random_uuid", deviceName);
    }

    /**
     * player_token を引数の文字列に書き換えます。
     */
    public static void saveToken(String token, String gameId) {
        if (SakashoSystem.dependsOnRalnevan()) {
            return;
        }
        // Written under the same key that buildPlayerTokens and fetchUserToken read for this game
        // id.
        SakashoSystem.saveToActivityPreferences(gameId, "SAKASHO_TOKEN_KEY", token);
    }

    /**
     * 指定されたゲームIDについて、保存されたデヴァイスネームを取得します。
     */
    public static void fetchDeviceName(String gameId, ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        Object value = SakashoSystem.readPreference(gameId, "sakasho_random_uuid");
        if (value == null) {
            // JSONObject.NULL keeps the key in the output, giving {"device_name":null}. A plain
            // null passed to put would leave the key out.
            value = JSONObject.NULL;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_name", value);
            callback.onSuccess(Strings.toUtf8Bytes(jsonObject.toString()));
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
        }
    }

    /**
     * 指定されたゲームIDについて、保存されたプレイヤートークンを取得します。
     */
    public static void fetchUserToken(String gameId, ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        Object value = SakashoSystem.readPreference(gameId, "SAKASHO_TOKEN_KEY");
        if (value == null) {
            // As in fetchDeviceName, a missing token still yields the key, here
            // {"user_token":null}.
            value = JSONObject.NULL;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_token", value);
            callback.onSuccess(Strings.toUtf8Bytes(jsonObject.toString()));
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
        }
    }

    /**
     * Wraps the caller's callback for the status request. Successes pass straight through, and
     * failures are normalized as below.
     */
    static final class StatusCallback implements ApiCallback {

        private ApiCallback callback;
        private boolean keepPreviousData;

        public StatusCallback(ApiCallback callback, boolean keepPreviousData) {
            this.callback = callback;
            this.keepPreviousData = keepPreviousData;
        }

        @Override
        public void onSuccess(byte[] responseBody) {
            if (callback != null) {
                callback.onSuccess(responseBody);
            }
        }

        @Override
        public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
            if (callback == null) {
                return;
            }

            // The errorCode argument is replaced by the code ResponseBodyParser reads from the
            // response body.
            errorCode = ResponseBodyParser.errorCode(null, responseBody);
            JSONObject responseJson = ResponseBodyParser.parseJson(responseBody);
            if (errorCode.equals(ErrorCode.SESSION_NOT_FOUND.getCode())) {
                // SESSION_NOT_FOUND の場合は JSON 内の message をエラーコードとして扱う
                errorCode = JsonUtil.getString(responseJson, "message", null);
                if (!ErrorCode.INVALID_PLAYER_TOKEN.getCode().equals(errorCode)
                        && !ErrorCode.PLAYER_NOT_FOUND.getCode().equals(errorCode)
                        && !ErrorCode.ACTIVE_GAME_NOT_FOUND.getCode().equals(errorCode)) {
                    errorCode = ErrorCode.NETWORK_ERROR.getCode();  // 想定しないコードの場合は汎用コードに置き換え
                }
            }
            // Only these two codes become a success. INVALID_PLAYER_TOKEN reports is_created 2 and
            // PLAYER_NOT_FOUND reports 0. Every other code, including ACTIVE_GAME_NOT_FOUND and
            // the NETWORK_ERROR substitute, goes to onFailure.
            if (errorCode.equals(ErrorCode.INVALID_PLAYER_TOKEN.getCode())
                    || errorCode.equals(ErrorCode.PLAYER_NOT_FOUND.getCode())) {
                int isCreated;
                if (errorCode.equals(ErrorCode.INVALID_PLAYER_TOKEN.getCode())) {
                    isCreated = IS_CREATED_INVALID_TOKEN;
                    // active_game_id is required only in the invalid-token case, because it names
                    // the data to clear.
                    String activeGameId = JsonUtil.getString(responseJson, "active_game_id", null);
                    if (activeGameId == null) {
                        CallbackUtil.sendError(callback, ErrorCode.INTERNAL_SERVER_ERROR, "Illegal JSON response: " + Strings.toUtf8String(responseBody));
                        return;
                    }
                    // When data is not kept, a false from clearGameIdData ends in failure instead of
                    // success.
                    if (!keepPreviousData && !SakashoSystem.clearGameIdData(activeGameId)) {
                        CallbackUtil.sendError(callback, "Unable to delete previous user's data");
                        return;
                    }
                } else {
                    isCreated = IS_CREATED_PLAYER_NOT_FOUND;
                }
                reportCreated(responseBody, isCreated);
            } else {
                callback.onFailure(statusCode, errorCode, responseBody);
            }
        }

        @Override
        public int getCallId() {
            return callback != null ? callback.getCallId() : 0;
        }

        /**
         * Keeps only top-level keys starting with SAKASHO_ and adds is_created. For example,
         * {"message":"x","SAKASHO_A":1} with isCreated 0 becomes {"SAKASHO_A":1,"is_created":0}.
         * Removal is safe inside the loop because names() returns a separate array.
         */
        private void reportCreated(byte[] responseBody, int isCreated) {
            String response = Strings.toUtf8String(responseBody);
            try {
                JSONObject original = new JSONObject(response);
                JSONArray keys = original.names();
                for (int i = 0; i < keys.length(); i++) {
                    String name = keys.getString(i);
                    if (!name.startsWith("SAKASHO_")) {
                        // SAKASHO_ プレフィックス付きキー以外は取り除く
                        original.remove(name);
                    }
                }
                original.put("is_created", isCreated);
                callback.onSuccess(Strings.toUtf8Bytes(original.toString()));
            } catch (JSONException e) {
                CallbackUtil.sendError(callback, ErrorCode.INTERNAL_SERVER_ERROR, "Can't create JSON: " + response);
            }
        }
    }

    /**
     * Handles the token issued by requestPlayerToken or a token login. It saves the token, then
     * refreshes the session before reporting to the caller.
     */
    static final class PlayerTokenCallback implements ApiCallback {

        /**
         * The final success body is passed through JsonUtil.filterKeys with these two keys.
         */
        private static final Set<String> PLAYER_KEYS = Collections.unmodifiableSet(
                new HashSet<String>(Arrays.<String>asList(new String[] {
                        "player_id",
                        "player_account_status",
                })));

        private ApiCallback callback;
        private String deviceName;

        public PlayerTokenCallback(ApiCallback callback, String deviceName) {
            this.callback = callback;
            this.deviceName = deviceName;
        }

        @Override
        public void onSuccess(byte[] responseBody) {
            String response = Strings.toUtf8String(responseBody);
            SakashoSystem.getLogger();

            String playerToken;
            String activeGameId;
            try {
                JSONObject responseJson = new JSONObject(response);
                // Both player_token and active_game_id are required. If either is missing, nothing
                // is stored and the caller gets INTERNAL_SERVER_ERROR.
                playerToken = responseJson.getString("player_token");
                activeGameId = responseJson.getString("active_game_id");
            } catch (JSONException e) {
                CallbackUtil.sendError(callback, ErrorCode.INTERNAL_SERVER_ERROR, "Can't parse response JSON: " + response);
                return;
            }
            // Stored before clearing, so it changes even if the clearing below fails.
            SakashoSystem.setFinalGameId(activeGameId);
            // The active game id's old data is cleared before the new token is saved. If clearing
            // fails, nothing new is written.
            if (!SakashoSystem.clearGameIdData(activeGameId)) {
                CallbackUtil.sendError(callback, "Can't clear old player values");
                return;
            }
            // && skips the device-name save when the token save fails.
            boolean saved = SakashoSystem.saveToDevice("SAKASHO_TOKEN_KEY", playerToken) 
                && SakashoSystem.saveToDevice("sakasho_random_uuid", deviceName);
            if (!saved) {
                // Both keys are removed on failure, so a token is not left stored without its
                // device name, or the reverse.
                SakashoSystem.removeFromDevice("SAKASHO_TOKEN_KEY");
                SakashoSystem.removeFromDevice("sakasho_random_uuid");
                CallbackUtil.sendError(callback, "Can't store player token or device name: " + playerToken + ", " + deviceName);
                return;
            }

            // The session is refreshed only after both values are stored. Its failure reaches the
            // caller unchanged.
            PlayerAccount.clearSessionAndRefresh(new ApiCallback() {
                @Override
                public void onSuccess(byte[] responseBody) {
                    if (callback == null) {
                        return;
                    }
                    String response = Strings.toUtf8String(responseBody);
                    try {
                        // The session response is reduced via filterKeys with PLAYER_KEYS before
                        // it reaches the caller.
                        JSONObject json = JsonUtil.filterKeys(new JSONObject(response), PLAYER_KEYS, true);
                        callback.onSuccess(Strings.toUtf8Bytes(json.toString()));
                    } catch (JSONException e) {
                        CallbackUtil.sendError(callback, "Can't parse response json: " + response);
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
                    if (callback != null) {
                        callback.onFailure(statusCode, errorCode, responseBody);
                    }
                }

                @Override
                public int getCallId() {
                    return callback != null ? callback.getCallId() : 0;
                }
            });
        }

        @Override
        public void onFailure(int statusCode, String errorCode, byte[] responseBody) {
            if (callback != null) {
                callback.onFailure(statusCode, errorCode, responseBody);
            }
        }

        @Override
        public int getCallId() {
            return callback != null ? callback.getCallId() : 0;
        }
    }
}
