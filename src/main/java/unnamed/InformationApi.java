/*
 * Builds page URLs that carry a temporary server token and device query parameters. Each public
 * page method validates any name or ID it receives and then calls requestUrlWithToken with a path.
 * That method requests a temporary token and adds a url_with_token field to the token response,
 * built from the base URL, the path, the token and the query string from buildDeviceQuery.
 * buildDeviceQuery must run first so that queryParams holds the device parameters rather than
 * null. Template pages request the token in game-server mode, which retries with a game temporary
 * token when the server reports the player as not found.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationApi {

    private static final String logTag = InformationApi.class.getSimpleName();

    // constructor
    private InformationApi() {
    }

    /**
     * Begins with "&" so it can follow the token parameter directly; set once and shared by every
     * later URL build.
     */
    static private String queryParams = null;

    public static boolean buildDeviceQuery(Activity context) {
        String appVer = SakashoSystem.getVersionName(context);
        String osVersion = Build.VERSION.RELEASE;
        String modelName = Build.MODEL;

        // Each value goes through urlEncode, while the OS name is the fixed text android; the
        // method always reports true.
        queryParams =
                "&_app_version=" + EncodingUtil.urlEncode(appVer) +
                        "&_os=android" +
                        "&_os_version=" + EncodingUtil.urlEncode(osVersion) +
                        "&_model_name=" + EncodingUtil.urlEncode(modelName);
        return true;
    }

    public static void getTemporaryToken(ApiCallback callback) {
        requestTemporaryToken(false, callback);
    }

    /**
     * When requestWithGameServer is false, the token response goes straight to the callback. When
     * it is true, failures are checked below for the player-not-found fallback.
     */
    private static void requestTemporaryToken(final boolean requestWithGameServer, final ApiCallback callback) {
        // When dependsOnRalnevan() is true, every token request fails at once without a network
        // call.
        if (SakashoSystem.dependsOnRalnevan()) {
            CallbackUtil.sendError(callback, ErrorCode.UNSUPPORTED_API_CALLED, null);
            return;
        }

        if (requestWithGameServer) {
            final String path = "/v1/sss_token/temporary_token";
            new SakashoRequest().setApiPath(path)
                    .setHttpMethod(1)
                    .send(new CookedResponseDelegate(new ApiCallback() {
                        @Override
                        public void onSuccess(byte[] output) {
                            if (callback != null) {
                                callback.onSuccess(output);
                            }
                        }

                        @Override
                        public void onFailure(int responseCode, String errorName, byte[] body) {
                            final String errorCode = ResponseBodyParser.errorCode(errorName, body);
                            JSONObject resp = ResponseBodyParser.parseJson(body);
                            final String cause = JsonUtil.getString(resp, "message", null);
                            SakashoSystem.getLogger();

                            // Falls back only when the error code is SESSION_NOT_FOUND and the
                            // body's message equals PLAYER_NOT_FOUND's code; every other failure
                            // reaches the caller unchanged.
                            if (errorCode.equals(ErrorCode.SESSION_NOT_FOUND.getCode())
                                    && ErrorCode.PLAYER_NOT_FOUND.getCode().equals(cause)) {
                                final String path = "/v1/sss_token/game_temporary_token";
                                // The fallback's own success or failure goes straight to the
                                // original callback, so at most one extra request is made.
                                new SakashoRequest().setApiPath(path)
                                        .setHttpMethod(1)
                                        .sendNow(new CookedResponseDelegate(callback));
                            } else {
                                if (callback != null) {
                                    callback.onFailure(responseCode, errorName, body);
                                }
                            }
                        }

                        @Override
                        public int getCallId() {
                            // Passes the caller's call ID through so the wrapped request stays
                            // matched to it, or 0 when there is no callback.
                            return (callback != null) ? callback.getCallId() : 0;
                        }
                    }));

        } else {
            final String path = "/v1/sss_token/temporary_token";
            new SakashoRequest().setApiPath(path).setHttpMethod(1).send(new CookedResponseDelegate(callback));
        }
    }

    private static void requestUrlWithToken(final String path, final boolean requestWithGameServer, final ApiCallback callback) {

        requestTemporaryToken(requestWithGameServer, new ApiCallback() {
            @Override
            public void onSuccess(byte[] output) {
                String json = Strings.toUtf8String(output);
                try {
                    JSONObject result = new JSONObject(json);

                    String tokenKind = "sss_temporary_token";
                    // In game-server mode, a response without sss_temporary_token is read as
                    // carrying game_temporary_token instead.
                    if (requestWithGameServer && !result.has("sss_temporary_token")) {
                        tokenKind = "game_temporary_token";
                    }
                    // For path /information and token abc, the URL is the base URL +
                    // "/information?sss_temporary_token=abc" + queryParams.
                    result.put("url_with_token", SakashoSystem.getSssBaseUrl()
                            + path
                            + "?" + tokenKind + "=" + EncodingUtil.urlEncode(JsonUtil.getString(result, tokenKind))
                            + queryParams
                    );

                    if (callback != null) {
                        callback.onSuccess(Strings.toUtf8Bytes(result.toString()));
                    }
                } catch (JSONException ex) {
                    SakashoSystem.getLogger();
                    CallbackUtil.sendError(callback, ErrorCode.INTERNAL_CLIENT_ERROR, null);
                }
            }

            @Override
            public void onFailure(int responseCode, String errorName, byte[] body) {
                if (callback != null) {
                    callback.onFailure(responseCode, errorName, body);
                }
            }

            @Override
            public int getCallId() {
                return (callback != null) ? callback.getCallId() : 0;
            }
        });
    }

    public static void getInformation(ApiCallback callback) {
        requestUrlWithToken("/information", false, callback);
    }

    public static void getCustomizedInformation(ApiCallback callback) {
        requestUrlWithToken("/customized_information", false, callback);
    }

    public static void getInquiries(ApiCallback callback) {
        requestUrlWithToken("/inquiries", false, callback);
    }

    public static void createOpinion(ApiCallback callback) {
        requestUrlWithToken("/opinions/new", false, callback);
    }

    public static void getCampaigns(ApiCallback callback) {
        requestUrlWithToken("/campaigns", false, callback);
    }

    public static void createInviteCode(ApiCallback callback) {
        requestUrlWithToken("/invite_codes/new", false, callback);
    }

    public static void getInviteCodes(ApiCallback callback) {
    requestUrlWithToken("/invite_codes", false, callback);
    }

    public static void getTemplate(String template, ApiCallback callback) {
        try {
            IdValidator.validate(template);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        final String path = "/templates/" +
                EncodingUtil.urlEncode(template); //encode

        // Only this page uses game-server mode and its fallback token.
        requestUrlWithToken(path, true, callback);
    }

    public static void getOriginalTemplate(String template, ApiCallback callback) {
        try {
            IdValidator.validate(template);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        final String path = "/original_templates/" +
                EncodingUtil.urlEncode(template); //encode

        requestUrlWithToken(path, false, callback);
    }

    public static void getVirtualCurrencyBalances(int[] currencyIds, ApiCallback callback) {
        try {
            IdValidator.validate(currencyIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // IDs are joined with commas: {1, 2} gives the path
        // /payment/virtual_currencies/1,2/balances.
        final String param = Strings.join(currencyIds, ",");
        requestUrlWithToken("/payment/virtual_currencies/"+ param + "/balances", false, callback);
    }

    public static void getPlayerSavedData(ApiCallback callback) {
        requestUrlWithToken("/player_saved_data", false, callback);
    }

    public static void editPlayerSavedData(String keyName, ApiCallback callback) {
        try {
            IdValidator.validate(keyName);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/player_saved_data/");
        pathBuilder.append(EncodingUtil.urlEncode(keyName)).append("/edit");
        requestUrlWithToken(pathBuilder.toString(), false, callback);
    }

}
