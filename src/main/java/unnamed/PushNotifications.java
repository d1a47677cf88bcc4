/*
 * Handles push notifications: it forwards listeners and intents to
 * SakashoPushNotificationReceiver, turns push on or off for this device, reports whether push is
 * on, and asks the server to send notifications. blockPush and acceptPush first fetch the player
 * status and act only when is_created is 1. They then get a registration id from GcmRegistration
 * and delete or register the device token through DeviceTokenApi, updating the local push flag and
 * the saved server version. getAcceptedStatus compares that flag and that saved version to bring
 * the two back into line. The three public send methods differ only in the recipient_id they pass
 * to sendNotification, which builds one JSON body and posts it to /v1/push_notification.
 */
package unnamed;

import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push support
 */
public class PushNotifications {
    /**
     * Each server-facing entry point checks dependsOnRalnevan() (UNSUPPORTED_API_CALLED), then
     * Play services (GCM_NOT_SUPPORTED).
     */
    private static final String TAG = PushNotifications.class.getSimpleName();

    /**
     * Only static members, so no instances are made.
     */
    private PushNotifications() {
    }

    /**
     * Returns true in both modes, even though most other entry points refuse to work when
     * dependsOnRalnevan() is true.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Returns null when dependsOnRalnevan() is true. A null sender id leaves the stored id and
     * registration untouched. Otherwise the id is saved before initialization runs.
     */
    public static JsonCallbacks.JsonHandler createSenderIdCallback() {
        if (SakashoSystem.dependsOnRalnevan()) {
            return null;
        }

        return new JsonCallbacks.JsonHandler() {
            @Override
            public void handle(JSONObject json) throws JSONException {
                String senderId = JsonUtil.getString(json, "android_gms_sender_id", null);
                SakashoSystem.getLogger();
                if (senderId != null) {
                    GcmRegistration.saveSenderId(senderId);
                    GcmRegistration.initialize();
                }
            }
        };
    }

    public static String normalizeCollapseKey(String key) {
        // Any other value, null included, is returned unchanged.
        if ("do_not_collapse".equals(key)) {
            // collapseKeyが "do_not_collapse" 指定の場合「collapseKey無し」の意味となる
            return null;
        }
        return key;
    }

    public static void setListener(SakashoPushNotificationReceiver.Listener listener) {
        // When dependsOnRalnevan() is true the listener is dropped, not kept for later.
        if (SakashoSystem.dependsOnRalnevan()) {
            SakashoSystem.getLogger();
        } else {
            SakashoPushNotificationReceiver.setListener(listener);
        }
    }

    public static void onNotification(Intent intent) {
        // When dependsOnRalnevan() is true the intent is not forwarded.
        if (!SakashoSystem.dependsOnRalnevan()) {
            SakashoPushNotificationReceiver.onNewIntent(intent);
        }
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void blockPush(final ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        if (!GcmRegistration.checkPlayServices()) {
            CallbackUtil.sendError(callback, ErrorCode.GCM_NOT_SUPPORTED, null);
            return;
        }

        // The device state changes only after the player status has been fetched and parsed. A
        // body that is not a JSON object ends as INTERNAL_CLIENT_ERROR.
        PlayerAccount.fetchStatus(new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                String responseString = Strings.toUtf8String(responseBody);
                JSONObject rawJson = null;
                try {
                    rawJson = new JSONObject(responseString);
                } catch (JSONException e) {
                    SakashoSystem.getLogger();
                    CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
                    return;
                }
                Integer isCreated = JsonUtil.getInteger(rawJson, "is_created");
                if (isCreated.intValue() != 1) {
                    // ユーザー未作成の場合はなにもしない
                    callback.onSuccess(Strings.toUtf8Bytes("{}"));
                    return;
                }

                // The local flag is turned off before the token deletion is tried, so it stays off
                // even when the deletion fails.
                GcmRegistration.disablePush();
                GcmRegistration.requestRegistrationId(new GcmRegistration.RegistrationCallback() {
                    @Override
                    public void onRegistrationId(String registrationId) {
                        DeviceTokenApi.deleteDeviceToken(registrationId, new ApiCallback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                // The saved server version is cleared only after the server
                                // deletes the token. If the deletion fails, the version stays, and
                                // getAcceptedStatus later finds the flag off with the registration
                                // still current, so it retries the delete.
                                GcmRegistration.clearServerVersion();
                                callback.onSuccess(responseBody);
                            }

                            @Override
                            public void onFailure(int responseCode, String error, byte[] responseBody) {
                                callback.onFailure(responseCode, error, responseBody);
                            }

                            @Override
                            public int getCallId() {
                                return callback.getCallId();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String error, byte[] responseBody) {
                // A failed status fetch is passed to the caller unchanged, and neither the flag
                // nor the token is touched.
                callback.onFailure(responseCode, error, responseBody);
            }

            @Override
            public int getCallId() {
                return callback.getCallId();
            }
        });
    }

    public static void acceptPush(final ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        if (!GcmRegistration.checkPlayServices()) {
            CallbackUtil.sendError(callback, ErrorCode.GCM_NOT_SUPPORTED, null);
            return;
        }

        // Follows the same status check as blockPush: the body must parse as a JSON object and
        // is_created must be 1 before anything changes.
        PlayerAccount.fetchStatus(new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                String responseString = Strings.toUtf8String(responseBody);
                JSONObject rawJson = null;
                try {
                    rawJson = new JSONObject(responseString);
                } catch (JSONException e) {
                    SakashoSystem.getLogger();
                    CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
                    return;
                }
                Integer isCreated = JsonUtil.getInteger(rawJson, "is_created");
                if (isCreated.intValue() != 1) {
                    // ユーザー未作成の場合はなにもしない
                    callback.onSuccess(Strings.toUtf8Bytes("{}"));
                    return;
                }

                GcmRegistration.requestRegistrationId(new GcmRegistration.RegistrationCallback() {
                    @Override
                    public void onRegistrationId(String registrationId) {
                        // The flag is turned on even when the registration is already current,
                        // as after a block whose token deletion failed.
                        GcmRegistration.enablePush();
                        if (GcmRegistration.isRegistrationCurrent()) {
                            // 既に登録済みなのでなにもしない
                            callback.onSuccess(Strings.EMPTY_BYTES);
                            return;
                        }
                        // A token is registered only when the registration is not current. On
                        // success saveServerVersion runs before the caller is told, so a later
                        // accept takes the early return above.
                        DeviceTokenApi.registerDeviceToken(registrationId, new ApiCallback() {
                            @Override
                            public void onSuccess(byte[] responseBody) {
                                GcmRegistration.saveServerVersion();
                                callback.onSuccess(responseBody);
                            }

                            @Override
                            public void onFailure(int responseCode, String error, byte[] responseBody) {
                                // If registration fails, the flag set by enablePush above stays
                                // on. getAcceptedStatus then finds push enabled but the
                                // registration not current, and tries the registration again.
                                callback.onFailure(responseCode, error, responseBody);
                            }

                            @Override
                            public int getCallId() {
                                return callback.getCallId();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String error, byte[] responseBody) {
                callback.onFailure(responseCode, error, responseBody);
            }

            @Override
            public int getCallId() {
                return callback.getCallId();
            }
        });
    }

    /**
     * Brings the local push flag and the server registration into line, then reports
     * {"is_accepted":1} or {"is_accepted":0} from isPushEnabled(). The player-status check that
     * blockPush and acceptPush do is not done here.
     */
    public static void getAcceptedStatus(final ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        if (!GcmRegistration.checkPlayServices()) {
            CallbackUtil.sendError(callback, ErrorCode.GCM_NOT_SUPPORTED, null);
            return;
        }

        // Wraps the caller's callback. Whichever branch below succeeds, its body is replaced by
        // the is_accepted JSON built from the flag at that moment. Failures pass through
        // unchanged.
        final ApiCallback statusCallback = new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                // 成功時にstatus情報をつけて返す
                JSONObject responseJson = new JSONObject();
                try {
                    if (GcmRegistration.isPushEnabled()) {
                        responseJson.put("is_accepted", 1);
                    } else {
                        responseJson.put("is_accepted", 0);
                    }
                } catch (JSONException e) {
                    // This failure uses the message-only form of sendError, not an ErrorCode.
                    CallbackUtil.sendError(callback, "Can't create json when check status");
                    return;
                }

                callback.onSuccess(Strings.toUtf8Bytes(responseJson.toString()));
            }

            @Override
            public void onFailure(int responseCode, String error, byte[] responseBody) {
                callback.onFailure(responseCode, error, responseBody);
            }

            @Override
            public int getCallId() {
                return callback.getCallId();
            }
        };

        // Example: after a block whose token deletion failed, the flag is off and the registration
        // still current, so the delete branch runs. If that delete succeeds, the reply is
        // {"is_accepted":0}.
        GcmRegistration.requestRegistrationId(new GcmRegistration.RegistrationCallback() {
            @Override
            public void onRegistrationId(String registrationId) {
                if (GcmRegistration.isPushEnabled() && !GcmRegistration.isRegistrationCurrent()) {
                    // push enableだがdevice tokenは未登録なので登録を試みる
                    DeviceTokenApi.registerDeviceToken(registrationId, new ApiCallback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            // Saving the version on success makes the flag and the registration
                            // agree again, so the next status check takes the no-op branch.
                            GcmRegistration.saveServerVersion();
                            statusCallback.onSuccess(responseBody);
                        }

                        @Override
                        public void onFailure(int responseCode, String error, byte[] responseBody) {
                            // A failed register or delete reports the failure, not the flag value.
                            statusCallback.onFailure(responseCode, error, responseBody);
                        }

                        @Override
                        public int getCallId() {
                            return statusCallback.getCallId();
                        }
                    });
                } else if (!GcmRegistration.isPushEnabled() && GcmRegistration.isRegistrationCurrent()) {
                    // push disabledだがdevice token登録済みなので登録を消そうと試みる
                    DeviceTokenApi.deleteDeviceToken(registrationId, new ApiCallback() {
                        @Override
                        public void onSuccess(byte[] responseBody) {
                            // Clearing the version on success lines it up with the disabled flag
                            // for later checks.
                            GcmRegistration.clearServerVersion();
                            statusCallback.onSuccess(responseBody);
                        }

                        @Override
                        public void onFailure(int responseCode, String error, byte[] responseBody) {
                            statusCallback.onFailure(responseCode, error, responseBody);
                        }

                        @Override
                        public int getCallId() {
                            return statusCallback.getCallId();
                        }
                    });
                } else {
                    // 状態は正しく一致しているのでなにもせず成功
                    statusCallback.onSuccess(Strings.EMPTY_BYTES);
                }
            }
        });
    }

    public static void sendToUsers(int[] userIds, String message,
                                   Integer timeToLive, String category, Integer badge, String sound,
                                   String messageTitle,
                                   String collapseKey, String largeIconName, String largeIconUrl, String smallIconName,
                                   String extrasJson, ApiCallback callback) {
        try {
            // IdValidator runs before the count limit, so both kinds of bad input fail with
            // ILLEGAL_ARGUMENT.
            IdValidator.validate(userIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        // Up to 1000 ids are allowed; 1001 fails with ILLEGAL_ARGUMENT. The ids become a comma list
        // in recipient_id. Example: {3, 8} gives "3,8".
        if (userIds.length > 1000) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userIds.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(userIds[i]);
        }
        // The mode and Play-services checks run only inside sendNotification, after these argument
        // checks. Bad ids therefore fail with ILLEGAL_ARGUMENT even where push is unsupported.
        sendNotification(sb.toString(),
                message, timeToLive, category, badge, sound,
                messageTitle, collapseKey, largeIconName, largeIconUrl, smallIconName,
                extrasJson, callback);
    }

    public static void sendToFriends(String message,
                         Integer timeToLive, String category, Integer badge, String sound,
                         String messageTitle, String collapseKey, String largeIconName, String largeIconUrl,
                         String smallIconName, String extrasJson,
                         ApiCallback callback) {
        // The recipient_id is the literal "@friends". There are no argument checks before
        // sendNotification.
        sendNotification("@friends",
                message, timeToLive, category, badge, sound,
                messageTitle, collapseKey, largeIconName, largeIconUrl, smallIconName,
                extrasJson, callback);
    }

    public static void sendToAll(String message,
                         Integer timeToLive, String category, Integer badge, String sound,
                         String messageTitle, String collapseKey, String largeIconName, String largeIconUrl,
                         String smallIconName, String extrasJson,
                         ApiCallback callback) {
        // The recipient_id is the literal "@all", sent the same way as sendToFriends.
        sendNotification("@all",
                message, timeToLive, category, badge, sound,
                messageTitle, collapseKey, largeIconName, largeIconUrl, smallIconName,
                extrasJson, callback);
    }

    private static void sendNotification(String recipientId, String message,
                                         Integer timeToLive, String category, Integer badge, String sound,
                                         String messageTitle, String collapseKey, String largeIconName, String largeIconUrl,
                                         String smallIconName, String extrasJson, ApiCallback callback) {
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        if (!GcmRegistration.checkPlayServices()) {
            CallbackUtil.sendError(callback, ErrorCode.GCM_NOT_SUPPORTED, null);
            return;
        }

        JSONObject extrasJsonObject = null;
        try {
            // extrasJson must be a JSON object string. A malformed value ends in the catch below
            // as ILLEGAL_ARGUMENT. Null or "" sends no extras key.
            if (extrasJson != null && extrasJson.length() > 0) {
                extrasJsonObject = new JSONObject(extrasJson);
            }
            JSONObject postJson = new JSONObject();
            // recipient_id and message are always put. timeToLive, category and badge are added
            // only when non-null. The string options below are added only when they are non-null
            // and non-empty.
            postJson.put("recipient_id", recipientId);
            postJson.put("message", message);
            if (timeToLive != null) {
                postJson.put("time_to_live", timeToLive);
            }
            if (extrasJsonObject != null) {
                postJson.put("extras", extrasJsonObject);
            }
            if (category != null) {
                postJson.put("category", category);
            }
            if (badge != null) {
                postJson.put("badge", badge);
            }
            if (sound != null && sound.length() > 0) {
                postJson.put("sound", sound);
            }
            if (messageTitle != null && messageTitle.length() > 0) {
                postJson.put("message_title", messageTitle);
            }
            if (collapseKey != null && collapseKey.length() > 0) {
                postJson.put("collapse_key", collapseKey);
            }
            if (largeIconUrl != null && largeIconUrl.length() > 0) {
                postJson.put("large_icon_url", largeIconUrl);
            }
            if (largeIconName != null && largeIconName.length() > 0) {
                postJson.put("large_icon_name", largeIconName);
            }
            if (smallIconName != null && smallIconName.length() > 0) {
                postJson.put("small_icon_name", smallIconName);
            }
            String apiPath = "/v1/push_notification";
            // Posted with setHttpMethod(1), the same value CurrencyPurchase.send uses for its JSON
            // body.
            new SakashoRequest()
                    .setApiPath(apiPath)
                    .setRequestBody(new CookedRequestBody(postJson.toString()))
                    .setHttpMethod(1)
                    .send(new CookedResponseDelegate(callback));
        } catch (JSONException e) {
            // Any JSONException, whether from parsing extrasJson or from a put, ends here as
            // ILLEGAL_ARGUMENT, and no request is sent.
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
        }
    }

    /**
     * Passes gameId straight to GcmRegistration.clearRegistration and returns its result. Unlike
     * the entry points above, it has no mode or Play-services check.
     */
    public static boolean clearRegistration(String gameId) {
        return GcmRegistration.clearRegistration(gameId);
    }
}
