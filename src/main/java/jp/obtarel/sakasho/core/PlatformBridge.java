/*
 * Exposes static entry points that take a caller's request id plus a JSON argument string, unpack
 * typed arguments from it, and either forward them to an SDK API class or build a REST path
 * themselves and send it with SakashoRequest. Most entries share one shape: a call id is drawn
 * from SakashoSystem.nextRequestId only when the request id is positive, and both ids are wrapped
 * in a PlatformDelegate that receives the result. If an exception escapes argument handling, the
 * same ids get "System error: Invalid JSON" through a fresh delegate. Direct HTTP calls wrap the
 * delegate in a CookedResponseDelegate and send bodies as a CookedRequestBody holding a JSON
 * string. The system, login and a few push and token entries skip id allocation and return 0 or a
 * boolean.
 */
package jp.obtarel.sakasho.core;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AchievementApi;
import unnamed.AssetManifestApi;
import unnamed.BbsApi;
import unnamed.BirthdayApi;
import unnamed.CallbackUtil;
import unnamed.CounterUpdate;
import unnamed.DefaultLogger;
import unnamed.EncodingUtil;
import unnamed.ErrorCode;
import unnamed.EventLog;
import unnamed.FacebookLinkageApi;
import unnamed.HadoopLogApi;
import unnamed.IdValidator;
import unnamed.InformationApi;
import unnamed.InquiryApi;
import unnamed.InventoryApi;
import unnamed.ItemSetRequest;
import unnamed.JsonUtil;
import unnamed.LabelLog;
import unnamed.LogApi;
import unnamed.LoginBonusApi;
import unnamed.MasterApi;
import unnamed.ManifestDiffCallback;
import unnamed.MasterGroupApi;
import unnamed.MessageQueueRequests;
import unnamed.NgWordApi;
import unnamed.NormalLotRequest;
import unnamed.OpinionApi;
import unnamed.PassphraseApi;
import unnamed.PaymentApi;
import unnamed.PlatformLogger;
import unnamed.PlayerAccount;
import unnamed.PlayerApi;
import unnamed.PlayerBlacklistApi;
import unnamed.PlayerCounterApi;
import unnamed.PlayerCounterTarget;
import unnamed.PlayerTokenApi;
import unnamed.PushNotifications;
import unnamed.RankingApi;
import unnamed.RegularRankingApi;
import unnamed.Strings;
import unnamed.TemplateRenderer;

/**
 * Entry points that take a callback id and JSON-encoded arguments and forward them to the SDK APIs.
 * Each call returns the id assigned to the request (0 when no callback is requested).
 */
class PlatformBridge {

    /**
     * Private so the class cannot be instantiated; every member is static and is reached through
     * the class name.
     */
    private PlatformBridge() {}

    /**
     * Holds the simple class name, "PlatformBridge", as a tag string for log output.
     */
    private static final String LOG_TAG = PlatformBridge.class.getSimpleName();

    /**
     * Returns the HTTP client's cookie store (SakashoRequest.getClientState()) typed as Object.
     */
    public static Object getRequestObject() {
        return SakashoRequest.getClientState();
    }

    /**
     * Passes all six arguments straight to SakashoSystem.initialize and returns its boolean
     * unchanged, so success or failure is reported synchronously here rather than through a
     * delegate.
     */
    public static boolean sakashoSystemInitialize(Activity activity, String gameType, String gameVersion, int serverMode, String gameId, String gameKey) {
        return SakashoSystem.initialize(activity, gameType, gameVersion, serverMode, gameId, gameKey);
    }

    /**
     * Arguments go to SakashoSystem.initializeRalnevan in the order received: server mode first
     * and the Activity last, which is the reverse of the plain initialize entry above.
     */
    public static void sakashoSystemInitializeRalnevan(int serverMode, String consumerKey, String consumerSecret, String appId, Activity activity) {
        SakashoSystem.initializeRalnevan(serverMode, consumerKey, consumerSecret, appId, activity);
    }

    /**
     * Tears down the system state by calling SakashoSystem.reset; nothing in this class is
     * cleared, since the class holds no state of its own.
     */
    public static void sakashoSystemFinish() {
        SakashoSystem.reset();
    }

    /**
     * Forwards the host pause event to SakashoSystem.pause with no arguments.
     */
    public static void sakashoSystemPause() {
        SakashoSystem.pause();
    }

    /**
     * Forwards the host resume event to SakashoSystem.resume with no arguments.
     */
    public static void sakashoSystemResume() {
        SakashoSystem.resume();
    }

    /**
     * Stores the given game id through SakashoSystem.setAltGameId; the getter below reads
     * SakashoSystem.getCurrentGameId, which is a separate call.
     */
    public static void sakashoSystemSetActiveGameId(String gameId) {
        SakashoSystem.setAltGameId(gameId);
    }

    /**
     * Returns whatever SakashoSystem.getCurrentGameId reports, with no conversion.
     */
    public static String sakashoSystemGetConnectingGameId() {
        return SakashoSystem.getCurrentGameId();
    }

    /**
     * Hands the id to SakashoSystem.addRequestId and returns at once; no network call or delegate
     * is involved here.
     */
    public static void sakashoSystemCancelAPICall(int requestIdToCancel) {
        SakashoSystem.addRequestId(requestIdToCancel);
    }

    /**
     * true installs a new PlatformLogger and false a new DefaultLogger; a fresh instance is
     * created on every call.
     */
    public static void sakashoSystemSetLogger(boolean platformLogger) {
        SakashoSystem.setLogger(platformLogger ? new PlatformLogger() : new DefaultLogger());
    }

    /**
     * Starts the platform through SakashoLogin.startPlatform and returns 0; neither the request id
     * nor the key is passed on, so no delegate is created.
     */
    public static int sakashoLoginSetRalnevanPlatformListener(int requestId, String key) {
        SakashoLogin.startPlatform();
        return 0;
    }

    /**
     * Like the other login entries, no call id is drawn: the delegate is built with call id 0 and
     * 0 is returned, so the caller identifies the result by its own request id only.
     */
    public static int sakashoLoginMakeSureLogin(int requestId, String key) {
        SakashoLogin.login(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Calls SakashoLogin.refreshLogin with a delegate carrying call id 0; the key argument is not
     * passed on.
     */
    public static int sakashoLoginCreateSession(int requestId, String key) {
        SakashoLogin.refreshLogin(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Registers a delegate with call id 0 as the login handler through
     * SakashoLogin.setLoginHandler.
     */
    public static int sakashoLoginSetLoginHandlers(int requestId, String key) {
        SakashoLogin.setLoginHandler(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Calls SakashoLogin.logout with a delegate carrying call id 0 and always returns 0.
     */
    public static int sakashoLoginTryToLogout(int requestId, String key) {
        SakashoLogin.logout(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Calls SakashoLogin.clearSession with a delegate carrying call id 0 and always returns 0.
     */
    public static int sakashoLoginInvalidateSession(int requestId, String key) {
        SakashoLogin.clearSession(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Reads the "names" string array and passes it to MasterApi.getMasters; a missing key yields
     * an empty array rather than an error.
     */
    public static int sakashoMasterGetMasters(int requestId, String json) {
        int callId = 0;
        // A call id is drawn only for a positive request id. With requestId 0 or negative, callId
        // stays 0, no counter value is used, and 0 is returned; with requestId 5, callId becomes
        // the next value from SakashoSystem.nextRequestId.
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            JSONArray jNames = args.optJSONArray("names");
            // optJSONArray gives null when the key is absent or not an array, so the size becomes
            // 0 and the loop below does not run.
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }

            MasterApi.getMasters(names, new PlatformDelegate(requestId, callId));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            // A new delegate with the same two ids carries the error, so the caller sees the
            // failure under the call id this method returns. Any exception in the try block,
            // including one thrown by the forwarded API call itself, produces this same message.
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        // The call id is returned on both the success and the error path.
        return callId;
    }

    /**
     * "id" is read with getInt, so a missing or non-numeric value throws and ends in the error
     * report; "name" is read through JsonUtil with a null default.
     */
    public static int sakashoMasterGetMasterRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String name = JsonUtil.getString(args, "name", null);
            int id = args.getInt("id");

            MasterApi.getMaster(name, id, new PlatformDelegate(requestId, callId));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads "label" as a nullable Integer through JsonUtil and passes it unchanged to
     * MasterApi.getSchedules.
     */
    public static int sakashoMasterGetDistributionSchedulesInternal(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            Integer label = JsonUtil.getInteger(args, "label");

            MasterApi.getSchedules(label, new PlatformDelegate(requestId, callId));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads "name" plus an "ids" int array; a missing "ids" becomes an empty array, while a
     * non-integer element makes getInt throw and ends in the error report.
     */
    public static int sakashoMasterGetMasterRecords(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String name = JsonUtil.getString(args, "name", null);
            JSONArray jIds = args.optJSONArray("ids");
            int[] ids = new int[jIds != null ? jIds.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jIds.getInt(i);
            }

            MasterApi.getMasterItems(name, ids, new PlatformDelegate(requestId, callId));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "query" string to MasterApi.searchMasters.
     */
    public static int sakashoMasterGetMastersWithGlob(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String query = JsonUtil.getString(args, "query", null);

            MasterApi.searchMasters(query, new PlatformDelegate(requestId, callId));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Builds the request path here instead of calling an API class. For page=1 and ipp=10 the path
     * is "/v2/information?page=1&ipp=10"; both keys are required ints.
     */
    public static int sakashoInformationGetInformation(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v2/information");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            // The PlatformDelegate is wrapped in a CookedResponseDelegate so the raw HTTP response
            // reaches the caller through the same delegate the API-class entries use.
            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Appends the required "id" to the base path: id=12 gives "/v2/information/12", with no query
     * string.
     */
    public static int sakashoInformationGetInformationRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v2/information");
            bpath.append('/').append(id);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Both "id" and "round" are required ints and are passed to PaymentApi.getBoxMaster in that
     * order.
     */
    public static int sakashoPaymentGetLotBoxMaster(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");
            int round = args.getInt("round");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PaymentApi.getBoxMaster(id, round, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "id" int to PaymentApi.getPlayerBox.
     */
    public static int sakashoPaymentGetLotBoxForPlayer(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PaymentApi.getPlayerBox(id, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The JSON key is "id", though the value is passed on as the lot box master id to
     * PaymentApi.upgradePlayerBox.
     */
    public static int sakashoPaymentUpgradeLotBoxForPlayer(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int lotBoxMasterId = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PaymentApi.upgradePlayerBox(lotBoxMasterId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "currencyId", "productType", "page" and "ipp" are required ints; "label" and
     * "masterGroupName" are read through JsonUtil and may be null.
     */
    public static int sakashoPaymentGetProducts(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int currencyId = args.getInt("currencyId");
            Integer label = JsonUtil.getInteger(args, "label");
            int productType = args.getInt("productType");
            String masterGroupName = JsonUtil.getString(args, "masterGroupName", null);
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Argument order to PaymentApi.getProducts: currency, label, product type, master
            // group name, page, ipp.
            PaymentApi.getProducts(currencyId, label, productType, masterGroupName, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * All three keys are required ints.
     */
    public static int sakashoPaymentPurchase(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int productId = args.getInt("productId");
            int currencyId = args.getInt("currencyId");
            int quantity = args.getInt("quantity");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // PaymentApi.purchaseCurrency takes quantity before currency, the reverse of the order
            // the keys are read above; for productId=3, currencyId=1, quantity=2 the call is
            // purchaseCurrency(3, 2, 1, callback).
            PaymentApi.purchaseCurrency(productId, quantity, currencyId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the "ids" int array of currency ids; an absent key sends an empty array to
     * PaymentApi.getVirtualCurrencyBalances.
     */
    public static int sakashoPaymentGetRemainingForCurrencyIds(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            JSONArray jIds = args.optJSONArray("ids");

            int[] ids = new int[jIds != null ? jIds.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jIds.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PaymentApi.getVirtualCurrencyBalances(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The json argument is not parsed, so there is no "Invalid JSON" path; an exception from
     * PaymentApi.restore is not caught here and reaches the caller.
     */
    public static int sakashoPaymentRunRecoveryProcess(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        PlatformDelegate callback = new PlatformDelegate(requestId, callId);

        PaymentApi.restore(callback);
        return callId;
    }

    /**
     * Combines a purchase with a player data save: the three purchase ints, the "names" array,
     * "playerData" and the required boolean "replace".
     */
    public static int sakashoPaymentPurchaseAndSave(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            int productId = args.getInt("productId");
            int currencyId = args.getInt("currencyId");
            int quantity = args.getInt("quantity");

            JSONArray jNames = args.optJSONArray("names");

            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }
            String playerData = JsonUtil.getString(args, "playerData", null);
            boolean replace = args.getBoolean("replace");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // As with the plain purchase, quantity is passed before currency id, and the save
            // arguments follow in the order names, playerData, replace.
            PaymentApi.purchaseWithMasterGroup(productId, quantity, currencyId, names, playerData, replace, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The JSON key is "groupKeys", but its elements are read as ints and passed as ids to
     * PaymentApi.getBoughtQuantityByGroup.
     */
    public static int sakashoPaymentGetGroupedProductBoughtCount(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("groupKeys");

            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PaymentApi.getBoughtQuantityByGroup(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * No arguments are read; the delegate goes straight to PaymentApi.restoreAll, and exceptions
     * are not caught here.
     */
    public static int sakashoPaymentGetPurchasingStatus(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);

        PaymentApi.restoreAll(callback);

        return callId;
    }

    /**
     * page=2 and ipp=5 give the path "/v1/campaign?page=2&ipp=5".
     */
    public static int sakashoCampaignGetCampaigns(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/campaign");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Builds "/v1/campaign/<id>" from the required "id"; id=4 gives "/v1/campaign/4".
     */
    public static int sakashoCampaignGetCampaignRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/campaign");
            bpath.append('/').append(id);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Redeems a serial code by sending a JSON body to the campaign's path; "id" and
     * "serialCodeGroupId" are required ints and "serialCode" is read through JsonUtil.
     */
    public static int sakashoCampaignUseCampaignSerialCode(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");
            String serialCode = JsonUtil.getString(args, "serialCode", null);
            int serialCodeGroupId = args.getInt("serialCodeGroupId");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/campaign");
            bpath.append('/').append(id);

            // The body uses snake_case keys; if serialCode is null, org.json put leaves
            // "serial_code" out of the body.
            JSONObject request = new JSONObject();
            try {
                request.put("serial_code", serialCode);
                request.put("serial_code_group_id", serialCodeGroupId);
            } catch (JSONException e) {
                // The wrapped RuntimeException is caught by the outer catch, so a failure here is
                // reported as "System error: Invalid JSON" like a parse failure.
                throw new RuntimeException("System error", e);
            }

            // Method code 2 with the body attached; path and body for id=4 and group 9 are
            // "/v1/campaign/4" and a body with "serial_code_group_id":9.
            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .setRequestBody(new CookedRequestBody(request.toString()))
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads "campaignNames", checks each name with IdValidator, and requests "/v1/campaign/names/"
     * followed by the names URL-encoded and joined with commas.
     */
    public static int sakashoCampaignGetCampaignRecordsFromNames(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("campaignNames");
            String[] names = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // IdValidator signals a rejected name with IllegalArgumentException; that case returns
            // ErrorCode.ILLEGAL_ARGUMENT with a null message instead of the generic JSON error,
            // and no request is sent.
            try {
                IdValidator.validate(names);
            } catch (IllegalArgumentException e) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return callId;
            }

            // Each name is URL-encoded by EncodingUtil.joinUrlEncoded before joining, so the
            // commas are the only separators in the path segment.
            String encodedNames = EncodingUtil.joinUrlEncoded(names, ",");

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/campaign").append("/names/").append(encodedNames);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Builds "/v1/player/<names>" from the validated "names" array; the required "withToken"
     * boolean adds "?with_token=1".
     */
    public static int sakashoPlayerDataLoadPlayerData(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("names");
            String[] names = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jArray.getString(i);
            }

            // getBoolean throws when "withToken" is missing, so the whole call then ends in the
            // generic error report.
            boolean withToken = args.getBoolean("withToken");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Validation runs after parsing but before the path is built; a rejected name sends
            // ILLEGAL_ARGUMENT and returns the call id without a request.
            try {
                IdValidator.validate(names);
            } catch (IllegalArgumentException e) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return callId;
            }

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/player/").append(EncodingUtil.joinUrlEncoded(names, ","));
            if (withToken) {
                bpath.append("?with_token=1");
            }

            new SakashoRequest().setApiPath(bpath.toString()).
                    send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Collects all save arguments and hands them to PlayerApi.savePlayerData; "replace" is a
     * required boolean, and "inventoryIds" and "names" default to empty arrays.
     */
    public static int sakashoPlayerDataSavePlayerData(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jNames = args.optJSONArray("names");
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }
            String playerData = JsonUtil.getString(args, "playerData", null);
            boolean replace = args.getBoolean("replace");
            JSONArray jIds = args.optJSONArray("inventoryIds");
            int[] inventoryIds = new int[jIds != null ? jIds.length() : 0];
            for (int i = 0; i < inventoryIds.length; ++i) {
                inventoryIds[i] = jIds.getInt(i);
            }

            // "token" is read through JsonUtil with a null default and passed through unchanged.
            String token = JsonUtil.getString(args, "token", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Order of arguments: names, player data string, replace flag, inventory ids, token.
            PlayerApi.savePlayerData(names, playerData, replace, inventoryIds, token, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Builds a "/v2/player_search" query string from the arguments. A search needs a "key" and
     * exactly one of three conditions: equalTo, a number range, or a string prefix. "onlyFriends",
     * "excludeAccountBan", "order", "page" and "ipp" are all required.
     */
    public static int sakashoPlayerDataSearchForPlayer(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            String key             = JsonUtil.getString(args, "key", null);
            String equalTo         = JsonUtil.getString(args, "equalTo", null);
            Integer numberFrom     = JsonUtil.getInteger(args, "numberFrom");
            Integer numberTo       = JsonUtil.getInteger(args, "numberTo");
            String stringStartsWith = JsonUtil.getString(args, "stringStartsWith", null);

            boolean onlyFriends = args.getBoolean("onlyFriends");
            boolean excludeAccountBan = args.getBoolean("excludeAccountBan");

            JSONArray jnames = args.optJSONArray("names");
            String[] names = new String[jnames != null ? jnames.length() : 0];
            for (int i = 0; i < names.length; i++) {
                names[i] = jnames.getString(i);
            }

            // "order" is a bit set decoded further down: bits 1 and 2 pick the key sort direction,
            // bits 4 and 8 the updated-at sort direction.
            int order = args.getInt("order");

            int page  = args.getInt("page");
            int ipp   = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder spath = new StringBuilder();
            spath.append("/v2/player_search");
            spath.append("?page=").append(page);
            spath.append("&ipp=").append(ipp);

            // Counts how many of the three condition kinds were supplied; the check after them
            // needs exactly one.
            int nconds = 0;

            // クエリ
            if (equalTo != null) {
                ++nconds;
                // The equalTo value is URL-encoded before being appended as "&query=".
                spath.append("&query=").append(EncodingUtil.urlEncode(equalTo));
            }

            // フィルタ (数値範囲)
            if (numberFrom != null || numberTo != null) {
                // A range counts as one condition whether one or both bounds are set: numberFrom=5
                // alone adds "&from=5", and numberFrom=5 with numberTo=9 adds "&from=5&to=9".
                ++nconds;
                if (numberFrom != null) {
                    spath.append("&from=").append(numberFrom);
                }
                if (numberTo != null) {
                    spath.append("&to=").append(numberTo);
                }
            }

            // フィルタ (文字列前方一致)
            if (stringStartsWith != null) {
                ++nconds;
                // The prefix is URL-encoded and appended as "&starts_with=".
                spath.append("&starts_with=").append(EncodingUtil.urlEncode(stringStartsWith));
            }

            // キーが与えられ、条件が1つのときだけ有効
            if (key == null || nconds != 1) {
                // The rejection happens after the conditions were appended, and the partly built
                // path is dropped. For example, equalTo and stringStartsWith both set gives
                // nconds=2, and a null key fails even with one condition; both send
                // ILLEGAL_ARGUMENT and return the call id without a request.
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return callId;
            }

            // The friend and ban filters are appended only after validation, and only when true;
            // false adds nothing rather than "=0".
            if (onlyFriends) {
                spath.append("&friend_only=1");
            }

            if (excludeAccountBan) {
                spath.append("&exclude_account_ban=1");
            }

            // The key is appended after the filters. For page=1, ipp=20 and numberFrom=5 the path
            // so far reads "/v2/player_search?page=1&ipp=20&from=5&key=" followed by the encoded
            // key.
            spath.append("&key=").append(EncodingUtil.urlEncode(key));

            // The names array is always created above, so only the length check matters here; an
            // empty "names" adds no "&namespaces=".
            if (names != null && names.length > 0) {
                spath.append("&namespaces=").append(EncodingUtil.joinUrlEncoded(names, ","));
            }

            // Bit 1 takes precedence over bit 2: order=3 yields "order_by_key=1" only; order=2
            // yields "order_by_key=2".
            if ((order & 1) != 0) {
                spath.append("&order_by_key=1");
            } else if ((order & 2) != 0) {
                spath.append("&order_by_key=2");
            }

            // This pair is checked independently of the key pair. order=6 (2 and 4 set) adds both
            // "&order_by_key=2" and "&order_by_updated_at=1"; bit 4 wins over bit 8 the same way.
            if ((order & 4) != 0) {
                spath.append("&order_by_updated_at=1");
            } else if ((order & 8) != 0) {
                spath.append("&order_by_updated_at=2");
            }

            new SakashoRequest().setApiPath(spath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads both an "ids" int array and a "names" string array, each empty when absent, and passes
     * them to PlayerApi.getPlayerItems.
     */
    public static int sakashoPlayerDataGetPlayerData(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jIds = args.optJSONArray("ids");
            int[] ids = new int[jIds != null ? jIds.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jIds.getInt(i);
            }

            JSONArray jNames = args.optJSONArray("names");
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PlayerApi.getPlayerItems(ids, names, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Deletes player data by namespace: names are validated, URL-encoded and comma-joined into
     * "/v1/player/<names>", then sent with method code 3.
     */
    public static int sakashoPlayerDataDeletePlayerData(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("names");
            String[] names = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // The builder is created before validation but filled only once the names pass.
            StringBuilder bpath = new StringBuilder();

            try {
                IdValidator.validate(names);
            } catch (IllegalArgumentException e) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return callId;
            }

            String encodedNames = EncodingUtil.joinUrlEncoded(names, ",");

            bpath.append("/v1/player/").append(encodedNames);

            // Method code 3 is set with no body; the same path built with the default method is
            // the load request above.
            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(3)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Passes the "ids" int array to InventoryApi.getInventories; an absent key gives an empty
     * array.
     */
    public static int sakashoInventoryGetInventoryRecords(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InventoryApi.getInventories(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the "ids" int array in the same way as the record lookup; an empty or absent key gives
     * an empty array.
     */
    public static int sakashoInventoryReceiveVirtualCurrencyFromInventory(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Reads the same "ids" key as the inventory lookup but sends it through the non-Ralnevan
            // call.
            InventoryApi.getInventoriesNonRalnevan(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Builds "/v1/inventories" with paging, an optional type filter and the received filter.
     * "page", "ipp", "onlyUnreceived" and "type" are required even when a "types" array is also
     * given.
     */
    public static int sakashoInventoryGetInventories(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");
            boolean onlyUnreceived = args.getBoolean("onlyUnreceived");
            int type = args.getInt("type");

            JSONArray jTypes = args.optJSONArray("types");
            int[] types = new int[jTypes != null ? jTypes.length() : 0];
            for (int i = 0; i < types.length; ++i) {
                types[i] = jTypes.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/inventories");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            // A non-empty "types" array wins and is joined by Strings.join with a comma; otherwise
            // a single "type" is used only when it is zero or more, so type=-1 with no types adds
            // no type filter.
            if (types != null && types.length > 0) {
                String typesValue = Strings.join(types, ",");
                bpath.append("&type=").append(typesValue);
            } else if (type >= 0) {
                bpath.append("&type=").append(type);
            }
            // Only a false flag is written out: onlyUnreceived=true adds nothing. For page=2,
            // ipp=10, type=3 and onlyUnreceived=true the path is
            // "/v1/inventories?page=2&ipp=10&type=3".
            if (!onlyUnreceived) {
                bpath.append("&only_unreceived=false");
            }
            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "name" string to AssetManifestApi.fetchAsset with the plain delegate.
     */
    public static int sakashoAssetGetAssetList(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String assetName = JsonUtil.getString(args, "name", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            AssetManifestApi.fetchAsset(assetName, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Uses the same fetchAsset call as the list entry, but routes the result through a
     * ManifestDiffCallback that also holds the caller's "currentAssetList" string.
     */
    public static int sakashoAssetGetAssetListDifference(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String assetName = JsonUtil.getString(args, "name", null);
            String currentAssetList = JsonUtil.getString(args, "currentAssetList", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // The PlatformDelegate is passed inside the ManifestDiffCallback, so the caller's
            // result comes from that wrapper, not from fetchAsset directly.
            AssetManifestApi.fetchAsset(assetName, new ManifestDiffCallback(currentAssetList, callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * page=1 and ipp=30 give "/v1/login_bonuses?page=1&ipp=30".
     */
    public static int sakashoLoginBonusGetLoginBonuses(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/login_bonuses");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Sends method code 1 to "/v1/login_bonuses" with no body; json is not parsed, so this entry
     * has no JSON error path.
     */
    public static int sakashoLoginBonusIncrementLoginCount(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        new SakashoRequest().setApiPath("/v1/login_bonuses").setHttpMethod(1)
                .send(new CookedResponseDelegate(callback));
        return callId;
    }

    /**
     * Passes the "ids" int array to LoginBonusApi.getLoginBonusStatus.
     */
    public static int sakashoLoginBonusGetLoginBonusStatuses(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            LoginBonusApi.getLoginBonusStatus(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Passes the "ids" int array to LoginBonusApi.claimLoginBonus; the name refers to the
     * int-array form of the increment call above.
     */
    public static int sakashoLoginBonusIncrementLoginCountIntArray(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            LoginBonusApi.claimLoginBonus(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Builds "/v1/login_bonuses/<id>" with paging; all four keys are required.
     */
    public static int sakashoLoginBonusGetLoginBonusRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");
            boolean allPrizes = args.getBoolean("allPrizes");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/login_bonuses").append('/').append(id);
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            // With allPrizes set, id=7, page=1 and ipp=50 give
            // "/v1/login_bonuses/7?page=1&ipp=50&start=head".
            if (allPrizes) {
                bpath.append("&start=head");
            }

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Lists friends with paging: page=1, ipp=20 gives "/v1/friends?page=1&ipp=20".
     */
    public static int sakashoFriendGetFriends(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp  = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friends");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);
            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Sends a friend request with method code 1 and no body; "id" and "autoAcception" are both
     * required.
     */
    public static int sakashoFriendSendFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            int friendUid = args.getInt("id");
            boolean enableAutoAcception = args.getBoolean("autoAcception");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            // String concatenation and append give the same result: id=42 becomes
            // "/v1/friend_requests/42", and "?auto_acception=true" follows only when the flag is
            // set.
            bpath.append("/v1/friend_requests").append("/" + friendUid);
            if (enableAutoAcception) {
                bpath.append("?auto_acception=true");
            }
            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(1)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Pages through received requests at "/v1/friend_requests/received_request".
     */
    public static int sakashoFriendGetReceivedRequests(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp  = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/received_request");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Pages through sent requests at "/v1/friend_requests/sent_request".
     */
    public static int sakashoFriendGetSentRequests(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp  = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/sent_request");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Sends method code 2 with no body to "/v1/friend_requests/<id>/acception"; id=42 gives
     * "/v1/friend_requests/42/acception".
     */
    public static int sakashoFriendAcceptFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int friendUid = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/" + friendUid).append("/acception");

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Same shape as acceptance with the "/refusal" suffix, for one player id.
     */
    public static int sakashoFriendRefuseFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int friendUid = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/" + friendUid).append("/refusal");

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Same shape with the "/block" suffix and method code 2.
     */
    public static int sakashoFriendBlockFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int friendUid = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/" + friendUid).append("/block");

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Same shape with the "/unblock" suffix and method code 2.
     */
    public static int sakashoFriendUnblockFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int targetUid = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/" + targetUid).append("/unblock");

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Uses method code 3 on "/v1/friend_requests/<id>" with no suffix.
     */
    public static int sakashoFriendDeleteFriendRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests/").append(id);

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(3)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Uses method code 3 on "/v1/friends/<id>"; this is the friends path, not the friend requests
     * path.
     */
    public static int sakashoFriendDeleteFriend(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friends/").append(id);

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(3)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Sends {"friend_limit": n} with method code 2 to "/v1/friends/limit".
     */
    public static int sakashoFriendSetFriendsLimit(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int friendLimit = args.getInt("friendLimit");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friends/limit");
            JSONObject requestContent = new JSONObject();
            try {
                requestContent.put("friend_limit", friendLimit);
            } catch (JSONException e) {
                // A failure building the body is reported with the exception's own message, not
                // the generic JSON message, and the call id is returned without sending.
                CallbackUtil.sendError(callback, e.getMessage());
                return callId;
            }

            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .setRequestBody(new CookedRequestBody(requestContent.toString()))
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the limit from "/v1/friends/limit" with the default method; json is not parsed, so
     * exceptions are not caught here.
     */
    public static int sakashoFriendGetFriendsLimit(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        PlatformDelegate callback = new PlatformDelegate(requestId, callId);

        StringBuilder bpath = new StringBuilder();
        bpath.append("/v1/friends/limit");

        new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        return callId;
    }

    /**
     * Pages through blocked requests at "/v1/friend_requests/blocked_request".
     */
    public static int sakashoFriendGetBlockedRequests(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp  = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friend_requests").append("/blocked_request");
            bpath.append("?page=").append(page);
            bpath.append("&ipp=").append(ipp);

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Sets one "favorite" int for several players at once; "favorite" is required, while an absent
     * "playerIds" gives an empty id list.
     */
    public static int sakashoFriendSetFriendsFavoriteValue(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            JSONArray jPlayerIds = args.optJSONArray("playerIds");

            int[] playerIds = new int[jPlayerIds != null ? jPlayerIds.length() : 0];
            for (int i = 0; i < playerIds.length; ++i) {
                playerIds[i] = jPlayerIds.getInt(i);
            }

            int favorite = args.getInt("favorite");
            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/friends");
            // The ids are joined by Strings.join with a comma into a single path segment between
            // "/v1/friends" and "/favorite".
            bpath.append("/").append(Strings.join(playerIds, ","));
            bpath.append("/favorite");

            JSONObject requestContent = new JSONObject();
            try {
                requestContent.put("favorite", favorite);
            } catch (JSONException e) {
                CallbackUtil.sendError(callback, e.getMessage());
                return callId;
            }

            // The body carries only {"favorite": n} and goes out with method code 2.
            new SakashoRequest().setApiPath(bpath.toString())
                    .setHttpMethod(2)
                    .setRequestBody(new CookedRequestBody(requestContent.toString()))
                    .send(new CookedResponseDelegate(callback));

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Refuses several requests in one call; this entry reads the snake_case key "player_ids",
     * unlike the other entries, which use "playerIds".
     */
    public static int sakashoFriendRefuseFriendsRequest(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            JSONArray jPlayerIds = args.optJSONArray("player_ids");

            int[] playerIds = new int[jPlayerIds != null ? jPlayerIds.length() : 0];
            for (int i = 0; i < playerIds.length; ++i) {
                playerIds[i] = jPlayerIds.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();

            // The int ids go through IdValidator before the path is built; a rejection sends
            // ILLEGAL_ARGUMENT and returns without a request.
            try {
                IdValidator.validate(playerIds);
            } catch (IllegalArgumentException e) {
                CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
                return callId;
            }

            bpath.append("/v1/friend_requests");
            bpath.append("/").append(Strings.join(playerIds, ","));
            bpath.append("/refusal");
            // The path ends in "/refusal" as in the single refusal, but with comma-joined ids.
            new SakashoRequest().setApiPath(bpath.toString()).setHttpMethod(2)
                    .send(new CookedResponseDelegate(callback));
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Sets the friend limit and saves player data in one request to
     * "/v1/player/<names>/friends/limit?dont_delete=true"; "replace" and "limit" are required.
     */
    public static int sakashoFriendSetFriendsLimitAndSave(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("names");
            String[] names = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jArray.getString(i);
            }
            String playerData = JsonUtil.getString(args, "playerData", null);
            boolean replace = args.getBoolean("replace");
            int limit = args.getInt("limit");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            // The names are URL-encoded and comma-joined; the fixed "?dont_delete=true" query is
            // part of every request from this entry.
            bpath.append("/v1/player/").append(EncodingUtil.joinUrlEncoded(names, ","))
                    .append("/friends/limit").append("?dont_delete=true");

            JSONObject savedData;
            try {
                // The player data string must itself parse as a JSON object; a parse failure here
                // sends ErrorCode.INVALID_JSON_DATA with a null message and returns before any
                // request.
                savedData = new JSONObject(playerData);
            } catch (JSONException e) {
                CallbackUtil.sendError(callback, ErrorCode.INVALID_JSON_DATA, null);
                return callId;
            }

            // The saved data is nested as an object under "player_saved_data", next to
            // "friend_limit", not as an escaped string.
            JSONObject requestContent = new JSONObject();
            try {
                requestContent.put("friend_limit", limit);
                requestContent.put("player_saved_data", savedData);
            } catch (JSONException e) {
                CallbackUtil.sendError(callback, e.getMessage());
                return callId;
            }

            // replace=true uses method code 2 and false uses code 4, on the same path and body.
            new SakashoRequest().setApiPath(bpath.toString())
                    .setHttpMethod(replace ? 2 : 4)
                    .setRequestBody(new CookedRequestBody(requestContent.toString()))
                    .send(new CookedResponseDelegate(callback));

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Fetches the player's code from "/v1/invite_code" with the default method; json is not
     * parsed.
     */
    public static int sakashoInviteCodeGetInviteCode(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        new SakashoRequest().setApiPath("/v1/invite_code")
                .send(new CookedResponseDelegate(callback));
        return callId;
    }

    /**
     * Posts {"invite_code": code} with method code 2 to the same path the getter reads.
     */
    public static int sakashoInviteCodeUseInviteCode(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String inviteCode = JsonUtil.getString(args, "inviteCode", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            JSONObject requestContent = new JSONObject();
            try {
                requestContent.put("invite_code", inviteCode);
            } catch (JSONException e) {
                // A body build failure sends the bare message "System error" and returns without a
                // request.
                CallbackUtil.sendError(callback, "System error");
                return callId;
            }

            new SakashoRequest().setApiPath("/v1/invite_code")
                    .setHttpMethod(2)
                    .setRequestBody(new CookedRequestBody(requestContent.toString()))
                    .send(new CookedResponseDelegate(callback));

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Reads the "ids" int array and forwards it to MessageQueueRequests.getMessageQueues.
     */
    public static int sakashoMessageQueueDeleteMessageQueues(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids        = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            MessageQueueRequests.getMessageQueues(ids, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Reads queue ids, save "names", a "token" and the save data; the save data key here is
     * "playerSaveData", not "playerData" as in the other save entries.
     */
    public static int sakashoMessageQueueDeleteMessageQueuesAndSave(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("ids");
            int[] ids        = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }

            JSONArray jNames = args.optJSONArray("names");
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }

            String playerData = JsonUtil.getString(args, "playerSaveData", null);
            String token = JsonUtil.getString(args, "token", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            MessageQueueRequests.updateMessageQueues(ids, names, playerData, token, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Builds "/v1/message_queues?ipp=N" with no page parameter; ipp=20 with label=3 gives
     * "/v1/message_queues?ipp=20&label=3".
     */
    public static int sakashoMessageQueueGetMessageQueues(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            Integer label = JsonUtil.getInteger(args, "label");
            int ipp       = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            StringBuilder bpath = new StringBuilder();
            bpath.append("/v1/message_queues");
            bpath.append("?ipp=").append(ipp);

            // A null label leaves the filter off entirely.
            if (label != null) {
                bpath.append("&label=").append(label);
            }

            new SakashoRequest().setApiPath(bpath.toString()).send(new CookedResponseDelegate(callback));

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * "serverDeleteFlag" is a required boolean; "message" and "expiredAt" are strings and "label"
     * a nullable Integer.
     */
    public static int sakashoMessageQueueSendMessageQueues(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jPlayerIds = args.optJSONArray("playerIds");
            int[] playerIds      = new int[jPlayerIds != null ? jPlayerIds.length() : 0];
            for (int i = 0; i < playerIds.length; ++i) {
                playerIds[i] = jPlayerIds.getInt(i);
            }

            String message = JsonUtil.getString(args, "message", null);
            Integer label  = JsonUtil.getInteger(args, "label");
            String expiredAt = JsonUtil.getString(args, "expiredAt", null);
            boolean serverDeleteFlag = args.getBoolean("serverDeleteFlag");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Argument order: recipient ids, message, label, expiry, delete flag.
            MessageQueueRequests.createMessageQueue(
                    playerIds, message, label, expiredAt,
                    serverDeleteFlag, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Combines the send arguments with a save; as in the delete-and-save entry, the data key is
     * "playerSaveData" and the "token" is passed through.
     */
    public static int sakashoMessageQueueSendMessageQueuesAndSave(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jPlayerIds = args.optJSONArray("playerIds");
            int[] playerIds      = new int[jPlayerIds != null ? jPlayerIds.length() : 0];
            for (int i = 0; i < playerIds.length; ++i) {
                playerIds[i] = jPlayerIds.getInt(i);
            }

            String message = JsonUtil.getString(args, "message", null);
            Integer label  = JsonUtil.getInteger(args, "label");
            String expiredAt = JsonUtil.getString(args, "expiredAt", null);
            boolean serverDeleteFlag = args.getBoolean("serverDeleteFlag");

            JSONArray jNames = args.optJSONArray("names");
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }

            String playerData = JsonUtil.getString(args, "playerSaveData", null);
            String token      = JsonUtil.getString(args, "token", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // The save arguments follow the five send arguments: names, player data, token, then
            // the delegate.
            MessageQueueRequests.sendPlayerMessage(
                    playerIds, message, label, expiredAt,
                    serverDeleteFlag, names, playerData, token, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * No arguments are read; the delegate goes to FacebookLinkageApi.unlinkFacebook, and
     * exceptions are not caught here.
     */
    public static int sakashoFacebookUnlinkFacebook(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        FacebookLinkageApi.unlinkFacebook(callback);
        return callId;
    }

    /**
     * Forwards the delegate to FacebookLinkageApi.getFacebookLinkage with no arguments.
     */
    public static int sakashoFacebookGetFacebookLinkageStatus(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        FacebookLinkageApi.getFacebookLinkage(callback);
        return callId;
    }

    /**
     * Reads the "accessToken" string and the required "isOverwritable" flag, then calls
     * FacebookLinkageApi.linkFacebook.
     */
    public static int sakashoFacebookLinkWithFacebook(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String accessToken = JsonUtil.getString(args, "accessToken", null);
            // "isOverwritable" is required and is passed on as the overwritable flag.
            boolean overwritable = args.getBoolean("isOverwritable");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            FacebookLinkageApi.linkFacebook(accessToken, overwritable, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to RankingApi.getRankings; json is not parsed.
     */
    public static int sakashoRankingGetRankings(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        RankingApi.getRankings(callback);
        return callId;
    }

    /**
     * Passes the required "id" int to RankingApi.getRanking.
     */
    public static int sakashoRankingGetRankingRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            RankingApi.getRanking(id, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * All four values are required ints and go to RankingApi.getAroundRanking as id, type, from,
     * to.
     */
    public static int sakashoRankingGetRanksAroundSelf(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int id = args.getInt("id");
            // The "type" key is passed on as the ranking type. "from" and "to" are required ints.
            int type = args.getInt("type");
            int from = args.getInt("from");
            int to = args.getInt("to");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            RankingApi.getAroundRanking(id, type, from, to, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "id", "type", "page" and "ipp" are required ints passed in that order to
     * RankingApi.getTopRanking.
     */
    public static int sakashoRankingGetTopRanks(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int id = args.getInt("id");
            int type = args.getInt("type");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            RankingApi.getTopRanking(id, type, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "score" is read with getDouble, so fractional scores pass through; "extra" is an optional
     * string.
     */
    public static int sakashoRankingUpdateRankingScore(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int id = args.getInt("id");
            double score = args.getDouble("score");
            String extra = JsonUtil.getString(args, "extra", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            RankingApi.postScore(id, score, extra, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "id" to RankingApi.getRewards.
     */
    public static int sakashoRankingClaimRankingRewards(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int id = args.getInt("id");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            RankingApi.getRewards(id, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the "keys" string array, empty when absent, and passes it to
     * RankingApi.getRankingMasters.
     */
    public static int sakashoRankingGetRankingRecordsByKeys(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            JSONArray jArray = args.optJSONArray("keys");
            String[] keys = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < keys.length; ++i) {
                keys[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            RankingApi.getRankingMasters(keys, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Passes the required "page" and "ipp" ints to RegularRankingApi.getCategories.
     */
    public static int sakashoRegularRankingGetRegularRankingCategories(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            int page  = args.getInt("page");
            int ipp   = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            RegularRankingApi.getCategories(page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "categoryId" is a string read through JsonUtil; the sort value and the paging ints are
     * required.
     */
    public static int sakashoRegularRankingGetRegularRankings(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            String categoryId       = JsonUtil.getString(args, "categoryId", null);
            // "sortOrderByTargetId" is required and is passed on as the sort type.
            int sortOrderByTargetId = args.getInt("sortOrderByTargetId");

            int page                            = args.getInt("page");
            int ipp                                = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            RegularRankingApi.getCategoryRanking(categoryId, sortOrderByTargetId, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "categoryId" and "targetId" are strings; "page" and "ipp" are required ints.
     */
    public static int sakashoRegularRankingGetRegularRankingTopRanks(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            String categoryId       = JsonUtil.getString(args, "categoryId", null);
            String targetId = JsonUtil.getString(args, "targetId", null);

            int page                            = args.getInt("page");
            int ipp                                = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            RegularRankingApi.getSubcategoryRanking(categoryId, targetId, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "from" and "to" are required ints, while "playerId" is a nullable Integer passed last before
     * the delegate.
     */
    public static int sakashoRegularRankingGetRegularRankingRanksAroundTarget(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            String categoryId       = JsonUtil.getString(args, "categoryId", null);
            String targetId = JsonUtil.getString(args, "targetId", null);

            int from                            = args.getInt("from");
            int to                                = args.getInt("to");
            Integer playerId                            = JsonUtil.getInteger(args, "playerId");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            RegularRankingApi.getAroundPlayerRanking(categoryId, targetId, from, to, playerId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to PlayerAccount.requestPlayerToken; json is not parsed.
     */
    public static int sakashoUserTokenCreatePlayer(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PlayerAccount.requestPlayerToken(callback);
        return callId;
    }

    /**
     * Forwards the delegate to PlayerAccount.clearSessionAndRefresh; json is not parsed.
     */
    public static int sakashoUserTokenCreatePlayerSession(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PlayerAccount.clearSessionAndRefresh(callback);
        return callId;
    }

    /**
     * Reads "passphrase" and calls PlayerAccount.loginWithPassphrase.
     */
    public static int sakashoUserTokenCreatePlayerFromPassphrase(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String passPhrase = JsonUtil.getString(args, "passphrase", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerAccount.loginWithPassphrase(passPhrase, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to PlayerAccount.fetchStatusKeepingData with no arguments.
     */
    public static int sakashoUserTokenGetPlayerStatus(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PlayerAccount.fetchStatusKeepingData(callback);
        return callId;
    }

    /**
     * Calls PlayerAccount.clearSession with no delegate and always returns 0.
     */
    public static int sakashoUserTokenClearDeviceLoginData(int requestId, String json) {
        PlayerAccount.clearSession();
        return 0;
    }

    /**
     * Outside a debug build this does nothing and returns 0. In a debug build it saves
     * "deviceName" for "gameId" with no delegate; only a failure reaches the caller, using call id
     * 0.
     */
    public static int sakashoUserTokenSetDeviceName(int requestId, String json) {
        if (SakashoSystem.isDebugBuild()) {
            try {
                JSONObject args = new JSONObject(json);
                String deviceName = JsonUtil.getString(args, "deviceName", null);
                String gameId = JsonUtil.getString(args, "gameId", null);
                PlayerAccount.saveDeviceName(deviceName, gameId);
            } catch (Exception e) {
                SakashoSystem.getLogger();
                CallbackUtil.sendError(new PlatformDelegate(requestId, 0), "System error: Invalid JSON");
            }
        }
        return 0;
    }

    /**
     * Mirrors the device name setter: debug builds only, a direct PlayerAccount.saveToken call,
     * and errors reported with call id 0.
     */
    public static int sakashoUserTokenSetUserToken(int requestId, String json) {
        if (SakashoSystem.isDebugBuild()) {
            try {
                JSONObject args = new JSONObject(json);
                String userToken = JsonUtil.getString(args, "userToken", null);
                String gameId = JsonUtil.getString(args, "gameId", null);
                PlayerAccount.saveToken(userToken, gameId);
            } catch (Exception e) {
                SakashoSystem.getLogger();
                CallbackUtil.sendError(new PlatformDelegate(requestId, 0), "System error: Invalid JSON");
            }
        }
        return 0;
    }

    /**
     * The call id is drawn before the debug check. Outside a debug build no request is made, yet a
     * positive request id still returns a non-zero id.
     */
    public static int sakashoUserTokenGetDeviceName(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        if (SakashoSystem.isDebugBuild()) {
            try {
                JSONObject args = new JSONObject(json);
                String gameId = JsonUtil.getString(args, "gameId", null);

                PlatformDelegate callback = new PlatformDelegate(requestId, callId);
                PlayerAccount.fetchDeviceName(gameId, callback);
            } catch (Exception e) {
                SakashoSystem.getLogger();
                CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
            }
        }
        return callId;
    }

    /**
     * Same structure as the device name getter, with PlayerAccount.fetchUserToken for the given
     * "gameId".
     */
    public static int sakashoUserTokenGetUserToken(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        if (SakashoSystem.isDebugBuild()) {
            try {
                JSONObject args = new JSONObject(json);
                String gameId = JsonUtil.getString(args, "gameId", null);

                PlatformDelegate callback = new PlatformDelegate(requestId, callId);
                PlayerAccount.fetchUserToken(gameId, callback);
            } catch (Exception e) {
                SakashoSystem.getLogger();
                CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
            }
        }
        return callId;
    }

    /**
     * Reads "accessToken" and calls PlayerAccount.loginWithFacebook.
     */
    public static int sakashoUserTokenCreatePlayerFromFacebookToken(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String accessToken = JsonUtil.getString(args, "accessToken", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerAccount.loginWithFacebook(accessToken, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to PassphraseApi.getPassphrase; json is not parsed.
     */
    public static int sakashoPassphraseGetPassphrase(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PassphraseApi.getPassphrase(callback);
        return callId;
    }

    /**
     * Turns each "logData" element into a LabelLog and sends the array with the required
     * "useNewEndpoint" flag.
     */
    public static int sakashoLogSendLogInternal(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("logData");

            LabelLog[] logs = new LabelLog[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < logs.length; ++i) {
                LabelLog log = new LabelLog();

                // getJSONObject throws when an element is not an object, which fails the whole
                // batch with the generic error instead of skipping that entry.
                JSONObject item = jArray.getJSONObject(i);
                log.label = JsonUtil.getString(item, "label", null);
                log.jsonData = JsonUtil.getString(item, "jsonData", null);

                logs[i] = log;
            }

            boolean useNewEndpoint = args.getBoolean("useNewEndpoint");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            LogApi.sendLabelledLogs(logs, useNewEndpoint, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "name" string to TemplateRenderer.render.
     */
    public static int sakashoCommonTemplateGetCommonTemplate(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String name = JsonUtil.getString(args, "name", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            TemplateRenderer.render(name, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Forwards the delegate to PushNotifications.blockPush; json is not parsed.
     */
    public static int sakashoPushNotificationBlockPushNotifications(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PushNotifications.blockPush(callback);
        return callId;
    }

    /**
     * Builds a delegate with call id 0 and always returns 0, unlike the block and status entries
     * beside it.
     */
    public static int sakashoPushNotificationAcceptPushNotifications(int requestId, String json) {
        PushNotifications.acceptPush(new PlatformDelegate(requestId, 0));
        return 0;
    }

    /**
     * Forwards the delegate to PushNotifications.getAcceptedStatus.
     */
    public static int sakashoPushNotificationGetPushNotificationStatus(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PushNotifications.getAcceptedStatus(callback);
        return callId;
    }

    /**
     * The json must parse before PushNotifications.onStart runs; a parse failure is reported with
     * call id 0, and 0 is always returned.
     */
    public static int sakashoPushNotificationSetPushNotificationDeviceTokenInternal(int requestId, String json) {
        try {
            JSONObject args = new JSONObject(json);
            String deviceToken = JsonUtil.getString(args, "deviceToken", null);
            PushNotifications.onStart();
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, 0), "System error: Invalid JSON");
        }
        return 0;
    }

    /**
     * Sends to the listed recipient ids. The JSON keys differ from the names used here:
     * "timeToLive" feeds the iOS lifetime and "extras" the extra string, and "iOSBadgeNumber" is a
     * nullable Integer.
     */
    public static int sakashoPushNotificationSendPushNotification(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            JSONArray jRecipientIds = args.optJSONArray("recipientIds");
            int[] recipientIds = new int[jRecipientIds != null ? jRecipientIds.length() : 0];
            for (int i = 0; i < recipientIds.length; ++i) {
                recipientIds[i] = jRecipientIds.getInt(i);
            }

            String message = JsonUtil.getString(args, "message", null);

            Integer iosTimeToLive = JsonUtil.getInteger(args, "timeToLive");
            String iosCategory = JsonUtil.getString(args, "iOSCategory", null);
            Integer iosBadgeNumber = JsonUtil.getInteger(args, "iOSBadgeNumber");
            String iosSoundPath = JsonUtil.getString(args, "iOSSoundPath", null);

            String androidTitle = JsonUtil.getString(args, "androidMessageTitle", null);
            String androidCollapseKey = JsonUtil.getString(args, "androidCollapseKey", null);
            String androidLargeIconName = JsonUtil.getString(args, "androidLargeIconName", null);
            String androidLargeIconUrl = JsonUtil.getString(args, "androidLargeIconUrl", null);
            String androidSmallIconName = JsonUtil.getString(args, "androidSmallIconName", null);
            String extra = JsonUtil.getString(args, "extras", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            // Argument order: recipients and message, four iOS values, five Android values, extra,
            // delegate.
            PushNotifications.sendToUsers(
                    recipientIds, message, iosTimeToLive, iosCategory, iosBadgeNumber,
                    iosSoundPath, androidTitle, androidCollapseKey, androidLargeIconName,
                    androidLargeIconUrl, androidSmallIconName, extra, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * Reads the same message, iOS and Android keys as the per-user send, with no recipient list,
     * and calls PushNotifications.sendToFriends.
     */
    public static int sakashoPushNotificationSendPushNotificationToFriends(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String message = JsonUtil.getString(args, "message", null);

            Integer iosTimeToLive = JsonUtil.getInteger(args, "timeToLive");
            String iosCategory = JsonUtil.getString(args, "iOSCategory", null);
            Integer iosBadgeNumber = JsonUtil.getInteger(args, "iOSBadgeNumber");
            String iosSoundPath = JsonUtil.getString(args, "iOSSoundPath", null);

            String androidTitle = JsonUtil.getString(args, "androidMessageTitle", null);
            String androidCollapseKey = JsonUtil.getString(args, "androidCollapseKey", null);
            String androidLargeIconName = JsonUtil.getString(args, "androidLargeIconName", null);
            String androidLargeIconUrl = JsonUtil.getString(args, "androidLargeIconUrl", null);
            String androidSmallIconName = JsonUtil.getString(args, "androidSmallIconName", null);
            String extra = JsonUtil.getString(args, "extras", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PushNotifications.sendToFriends(
                    message, iosTimeToLive, iosCategory, iosBadgeNumber,
                    iosSoundPath, androidTitle, androidCollapseKey, androidLargeIconName,
                    androidLargeIconUrl, androidSmallIconName, extra, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the same keys as the friends variant and calls PushNotifications.sendToAll.
     */
    public static int sakashoPushNotificationSendPushNotificationToAllUsers(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String message = JsonUtil.getString(args, "message", null);

            Integer iosTimeToLive = JsonUtil.getInteger(args, "timeToLive");
            String iosCategory = JsonUtil.getString(args, "iOSCategory", null);
            Integer iosBadgeNumber = JsonUtil.getInteger(args, "iOSBadgeNumber");
            String iosSoundPath = JsonUtil.getString(args, "iOSSoundPath", null);

            String androidTitle = JsonUtil.getString(args, "androidMessageTitle", null);
            String androidCollapseKey = JsonUtil.getString(args, "androidCollapseKey", null);
            String androidLargeIconName = JsonUtil.getString(args, "androidLargeIconName", null);
            String androidLargeIconUrl = JsonUtil.getString(args, "androidLargeIconUrl", null);
            String androidSmallIconName = JsonUtil.getString(args, "androidSmallIconName", null);
            String extra = JsonUtil.getString(args, "extras", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PushNotifications.sendToAll(
                    message, iosTimeToLive, iosCategory, iosBadgeNumber,
                    iosSoundPath, androidTitle, androidCollapseKey, androidLargeIconName,
                    androidLargeIconUrl, androidSmallIconName, extra, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Calls PushNotifications.onStop and returns 0; neither argument is read.
     */
    public static int sakashoPushNotificationRegisterPushNotificationSettings(int requestId, String json) {
        PushNotifications.onStop();
        return 0;
    }

    /**
     * Passes the required "page" and "ipp" ints to InquiryApi.getInquiries.
     */
    public static int sakashoInquiryGetInquiryResponses(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int page = args.getInt("page");
            int ipp  = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.getInquiries(page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The key is "uid", a required int passed to InquiryApi.getInquiry.
     */
    public static int sakashoInquiryGetInquiryResponse(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int uid = args.getInt("uid");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.getInquiry(uid, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The JSON key "state" supplies the flag passed to InquiryApi.setInquiryFlag.
     */
    public static int sakashoInquirySetInquiryResponseStatus(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int uid = args.getInt("uid");
            int flag = args.getInt("state");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.setInquiryFlag(uid, flag, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "uid" to InquiryApi.closeInquiry.
     */
    public static int sakashoInquiryDeleteInquiryResponse(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int uid = args.getInt("uid");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.closeInquiry(uid, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "inReplyToUid" is a nullable Integer; subject and body are strings read through JsonUtil.
     */
    public static int sakashoInquirySendInquiry(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String subject = JsonUtil.getString(args, "subject", null);
            String body    = JsonUtil.getString(args, "body", null);
            Integer inReplyToUid = JsonUtil.getInteger(args, "inReplyToUid");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.createInquiry(subject, body, inReplyToUid, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }

        return callId;
    }

    /**
     * The JSON key is "searchQuery", passed on as the query string.
     */
    public static int sakashoInquiryGetInquiryResponsesNumber(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String query = JsonUtil.getString(args, "searchQuery", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InquiryApi.getInquiryReplyCount(query, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to NgWordApi.getNgWords; json is not parsed.
     */
    public static int sakashoNgWordsGetNgWords(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        NgWordApi.getNgWords(callback);

        return callId;
    }

    /**
     * Copies the string entries of the "targets" object into a map and passes it to
     * NgWordApi.validateNgWords.
     */
    public static int sakashoNgWordsValidate(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            // args is replaced by the nested object, so every read below works on "targets", not
            // on the outer JSON.
            args = args.optJSONObject("targets");

            // Stays null when "targets" is absent or not an object, and null is then what
            // validateNgWords receives.
            Map<String, String> ngWordTargets = null;
            if (args != null) {
                ngWordTargets = new HashMap<String, String>();
                Iterator<String> it = args.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = JsonUtil.getString(args, key, null);
                    // Keys for which JsonUtil returns null are dropped. A HashMap does not keep
                    // key order, so {"a":"x","b":"y"} yields two entries in no fixed order.
                    if (value != null) {
                        ngWordTargets.put(key, value);
                    }
                }
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            NgWordApi.validateNgWords(ngWordTargets, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Turns each "logData" element into an EventLog with "eventId" and "jsonData" and sends the
     * batch through HadoopLogApi.sendLogs.
     */
    public static int sakashoHadoopLogSendLogToHadoop(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("logData");

            EventLog[] eventLogs = new EventLog[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < eventLogs.length; ++i) {
                EventLog eventLog = new EventLog();

                // A non-object element throws and fails the whole batch with the generic error.
                JSONObject item = jArray.getJSONObject(i);
                eventLog.eventId = JsonUtil.getString(item, "eventId", null);
                eventLog.jsonData = JsonUtil.getString(item, "jsonData", null);

                eventLogs[i] = eventLog;
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            HadoopLogApi.sendLogs(eventLogs, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Month is read before year, but BirthdayApi.setBirthday takes year first: month=4, year=2000
     * gives setBirthday(2000, 4, callback).
     */
    public static int sakashoBirthdaySetBirthday(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int month = args.getInt("month");
            int year = args.getInt("year");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            BirthdayApi.setBirthday(year, month, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to AchievementApi.getAllAchievements; json is not parsed.
     */
    public static int sakashoAchievementGetAchievements(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        AchievementApi.getAllAchievements(callback);
        return callId;
    }

    /**
     * Passes the "keys" string array to AchievementApi.getAchievementsByKeys.
     */
    public static int sakashoAchievementGetAchievementRecords(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("keys");
            String[] keys = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < keys.length; ++i) {
                keys[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            AchievementApi.getAchievementsByKeys(keys, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "keys" string array to AchievementApi.unlockAchievements.
     */
    public static int sakashoAchievementClaimAchievementPrizes(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jArray = args.optJSONArray("keys");
            String[] keys = new String[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < keys.length; ++i) {
                keys[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            AchievementApi.unlockAchievements(keys, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Adds a save to the claim: "names", "playerData" and the required "asReceived" flag, which is
     * passed as the last value before the delegate.
     */
    public static int sakashoAchievementClaimAchievementPrizesAndSave(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jKeys = args.optJSONArray("keys");
            String[] keys = new String[jKeys != null ? jKeys.length() : 0];
            for (int i = 0; i < keys.length; ++i) {
                keys[i] = jKeys.getString(i);
            }

            JSONArray jNames = args.optJSONArray("names");
            String[] names = new String[jNames != null ? jNames.length() : 0];
            for (int i = 0; i < names.length; ++i) {
                names[i] = jNames.getString(i);
            }

            String playerData = JsonUtil.getString(args, "playerData", null);
            boolean receiveAsDone =  args.getBoolean("asReceived");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            AchievementApi.setPlayerAchievements(keys, names, playerData, receiveAsDone, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "itemSetName" string to ItemSetRequest.fetchItemSet.
     */
    public static int sakashoItemSetGetItemSetRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String itemSetName = JsonUtil.getString(args, "itemSetName", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            ItemSetRequest.fetchItemSet(itemSetName, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The support site entries that take no arguments each forward only the delegate to one
     * InformationApi method, here getTemporaryToken.
     */
    public static int sakashoSupportSiteGetToken(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getTemporaryToken(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getInformation.
     */
    public static int sakashoSupportSiteGetInformationURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getInformation(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getInquiries.
     */
    public static int sakashoSupportSiteGetInquiryURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getInquiries(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.createOpinion.
     */
    public static int sakashoSupportSiteGetOpinionURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.createOpinion(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getCampaigns.
     */
    public static int sakashoSupportSiteGetCampaignURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getCampaigns(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.createInviteCode.
     */
    public static int sakashoSupportSiteGetInviteCodeURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.createInviteCode(callback);
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getInviteCodes.
     */
    public static int sakashoSupportSiteGetMyInviteCodeURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getInviteCodes(callback);
        return callId;
    }

    /**
     * Passes the "name" string to InformationApi.getTemplate.
     */
    public static int sakashoSupportSiteGetCommonTemplateURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String name = JsonUtil.getString(args, "name", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            InformationApi.getTemplate(name, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the "ids" int array, empty when absent, and passes it to
     * InformationApi.getVirtualCurrencyBalances.
     */
    public static int sakashoSupportSiteGetRemainingForCurrencyIdsURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            JSONArray jIds = args.optJSONArray("ids");

            int[] ids = new int[jIds != null ? jIds.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jIds.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            InformationApi.getVirtualCurrencyBalances(ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getPlayerSavedData.
     */
    public static int sakashoSupportSiteGetConstrainedPlayerDataURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getPlayerSavedData(callback);
        return callId;
    }

    /**
     * "label" is read as a string here, unlike the Integer labels elsewhere, and goes to
     * InformationApi.editPlayerSavedData.
     */
    public static int sakashoSupportSiteGetConstrainedPlayerDataEditURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String label = JsonUtil.getString(args, "label", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            InformationApi.editPlayerSavedData(label, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to InformationApi.getCustomizedInformation.
     */
    public static int sakashoSupportSiteGetCustomizedInformationURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        InformationApi.getCustomizedInformation(callback);
        return callId;
    }

    /**
     * Passes the "name" string to InformationApi.getOriginalTemplate.
     */
    public static int sakashoSupportSiteGetOriginalTemplateURL(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String name = JsonUtil.getString(args, "name", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            InformationApi.getOriginalTemplate(name, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to OpinionApi.getOpinionCategories.
     */
    public static int sakashoOpinionGetOpinionCategories(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        OpinionApi.getOpinionCategories(callback);
        return callId;
    }

    /**
     * "categoryId" is a nullable Integer and "message" a string, passed to OpinionApi.postOpinion.
     */
    public static int sakashoOpinionPostOpinion(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            Integer categoryId = JsonUtil.getInteger(args, "categoryId");
            String message = JsonUtil.getString(args, "message", null);

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            OpinionApi.postOpinion(categoryId, message, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Both "threadId" and "commentIndex" are required ints.
     */
    public static int sakashoBbsGetThreadCommentRecord(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.getComment(threadId, commentIndex, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * All six values are required: thread id, writer id, the exclude-deleted flag, sort order,
     * page and ipp, passed in that order.
     */
    public static int sakashoBbsGetThreadComments(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int writerId = args.getInt("writerId");
            boolean excludeDeleted = args.getBoolean("excludeDeleted");
            int sortOrder = args.getInt("sortOrder");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.getComments(threadId, writerId, excludeDeleted, sortOrder, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Requires thread id, comment index, mark type and paging ints.
     */
    public static int sakashoBbsGetThreadCommentMarks(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");
            int markType = args.getInt("markType");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.getCommentMarks(threadId, commentIndex, markType, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Eight required values go to BbsApi.getThreads in the order read; only "threadGroup" is a
     * string read through JsonUtil.
     */
    public static int sakashoBbsGetThreads(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int op = args.getInt("op");
            int threadOwnerId = args.getInt("threadOwnerId");
            String threadGroup = JsonUtil.getString(args, "threadGroup", null);
            boolean excludeBlockedThreads = args.getBoolean("excludeBlockedThreads");
            int sortKey = args.getInt("sortKey");
            int sortOrder = args.getInt("sortOrder");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.getThreads(op, threadOwnerId, threadGroup, excludeBlockedThreads, sortKey, sortOrder, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Most JSON keys differ from the parameter names: "minCommentBytes" and "maxCommentBytes" are
     * the size bounds, "maxComments" the continuous comment limit, "expireDays" the lifetime and
     * "threadScore" the default score. All five are required ints.
     */
    public static int sakashoBbsCreateThread(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            String title = JsonUtil.getString(args, "title", null);
            String detail = JsonUtil.getString(args, "detail", null);
            String threadGroup = JsonUtil.getString(args, "threadGroup", null);
            String extra = JsonUtil.getString(args, "extra", null);

            int minCommentSize = args.getInt("minCommentBytes");
            int maxCommentSize = args.getInt("maxCommentBytes");
            int maxContinuousComment = args.getInt("maxComments");
            int expiresInDay = args.getInt("expireDays");
            int threadDefaultScore = args.getInt("threadScore");

            // Each of the three player id lists defaults to an empty array when its key is absent.
            JSONArray jReadPlayerIds = args.optJSONArray("readPlayerIds");
            int[] readPlayerIds      = new int[jReadPlayerIds != null ? jReadPlayerIds.length() : 0];
            for (int i = 0; i < readPlayerIds.length; ++i) {
                readPlayerIds[i] = jReadPlayerIds.getInt(i);
            }

            JSONArray jWritePlayerIds = args.optJSONArray("writePlayerIds");
            int[] writePlayerIds      = new int[jWritePlayerIds != null ? jWritePlayerIds.length() : 0];
            for (int i = 0; i < writePlayerIds.length; ++i) {
                writePlayerIds[i] = jWritePlayerIds.getInt(i);
            }

            JSONArray jUpdatePlayerIds = args.optJSONArray("updatePlayerIds");
            int[] updatePlayerIds      = new int[jUpdatePlayerIds != null ? jUpdatePlayerIds.length() : 0];
            for (int i = 0; i < updatePlayerIds.length; ++i) {
                updatePlayerIds[i] = jUpdatePlayerIds.getInt(i);
            }

            // "applyOwnerBlacklist" is a required int passed as the blacklist flags.
            int blackListApplyFlags = args.getInt("applyOwnerBlacklist");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.createThread(
                    title, detail, threadGroup, extra,
                    minCommentSize, maxCommentSize, maxContinuousComment, expiresInDay, threadDefaultScore,
                    readPlayerIds, writePlayerIds, updatePlayerIds, blackListApplyFlags,
                    callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * The comment text comes from the "content" key; "replyTo" is a required int and "sage" a
     * required boolean.
     */
    public static int sakashoBbsCreateThreadComment(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            String comment = JsonUtil.getString(args, "content", null);
            String nickname = JsonUtil.getString(args, "nickname", null);
            String extra = JsonUtil.getString(args, "extra", null);
            int replyTo = args.getInt("replyTo");
            boolean sage = args.getBoolean("sage");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.createComment(threadId, comment, nickname, extra, replyTo, sage, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Takes the same keys as thread creation plus a required "threadId" placed first.
     */
    public static int sakashoBbsUpdateThread(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            int threadId = args.getInt("threadId");
            String title = JsonUtil.getString(args, "title", null);
            String detail = JsonUtil.getString(args, "detail", null);
            String threadGroup = JsonUtil.getString(args, "threadGroup", null);
            String extra = JsonUtil.getString(args, "extra", null);

            int minCommentSize = args.getInt("minCommentBytes");
            int maxCommentSize = args.getInt("maxCommentBytes");
            int maxContinuousComment = args.getInt("maxComments");
            int expiresInDay = args.getInt("expireDays");
            int threadDefaultScore = args.getInt("threadScore");

            JSONArray jReadPlayerIds = args.optJSONArray("readPlayerIds");
            int[] readPlayerIds      = new int[jReadPlayerIds != null ? jReadPlayerIds.length() : 0];
            for (int i = 0; i < readPlayerIds.length; ++i) {
                readPlayerIds[i] = jReadPlayerIds.getInt(i);
            }

            JSONArray jWritePlayerIds = args.optJSONArray("writePlayerIds");
            int[] writePlayerIds      = new int[jWritePlayerIds != null ? jWritePlayerIds.length() : 0];
            for (int i = 0; i < writePlayerIds.length; ++i) {
                writePlayerIds[i] = jWritePlayerIds.getInt(i);
            }

            JSONArray jUpdatePlayerIds = args.optJSONArray("updatePlayerIds");
            int[] updatePlayerIds      = new int[jUpdatePlayerIds != null ? jUpdatePlayerIds.length() : 0];
            for (int i = 0; i < updatePlayerIds.length; ++i) {
                updatePlayerIds[i] = jUpdatePlayerIds.getInt(i);
            }

            int blackListApplyFlags = args.getInt("applyOwnerBlacklist");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.updateThread(
                    threadId, title, detail, threadGroup, extra,
                    minCommentSize, maxCommentSize, maxContinuousComment, expiresInDay, threadDefaultScore,
                    readPlayerIds, writePlayerIds, updatePlayerIds, blackListApplyFlags,
                    callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Same keys as comment creation plus a required "commentIndex" after the thread id.
     */
    public static int sakashoBbsUpdateThreadComment(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");
            String comment = JsonUtil.getString(args, "content", null);
            String nickname = JsonUtil.getString(args, "nickname", null);
            String extra = JsonUtil.getString(args, "extra", null);
            int replyTo = args.getInt("replyTo");
            boolean sage = args.getBoolean("sage");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.updateComment(threadId, commentIndex, comment, nickname, extra, replyTo, sage, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Requires thread id, comment index and mark type.
     */
    public static int sakashoBbsMarkThreadComment(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");
            int markType = args.getInt("markType");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.markComment(threadId, commentIndex, markType, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Takes the same three required ints as marking, passed to BbsApi.unmarkComment.
     */
    public static int sakashoBbsUnmarkThreadComment(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");
            int markType = args.getInt("markType");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.unmarkComment(threadId, commentIndex, markType, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "threadId" to BbsApi.deleteThread.
     */
    public static int sakashoBbsDeleteThread(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.deleteThread(threadId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "threadId" and "commentIndex" to BbsApi.deleteComment.
     */
    public static int sakashoBbsDeleteThreadComment(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int threadId = args.getInt("threadId");
            int commentIndex = args.getInt("commentIndex");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            BbsApi.deleteComment(threadId, commentIndex, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to PlayerTokenApi.fetchPlayerToken; json is not parsed.
     */
    public static int sakashoGameServerLinkageGetLinkagePlayerToken(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        PlayerTokenApi.fetchPlayerToken(callback);
        return callId;
    }

    /**
     * Passes the required "productId" and "quantity" ints to NormalLotRequest.fetchNormalLotItems.
     */
    public static int sakashoNormalLotProductGetNormalLotItems(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            int productId = args.getInt("productId");
            int quantity = args.getInt("quantity");
            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            NormalLotRequest.fetchNormalLotItems(productId, quantity, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "label" is a nullable Integer; "page" and "ipp" are required.
     */
    public static int sakashoPlayerCounterGetPlayerCounterMasters(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            Integer label = JsonUtil.getInteger(args, "label");
            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PlayerCounterApi.getCounterMasters(label, page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Reads the counter master name and a "playerIds" int array, empty when absent.
     */
    public static int sakashoPlayerCounterGetPlayerCounters(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            String counterMasterName = JsonUtil.getString(args, "playerCounterMasterName", null);

            JSONArray jArray = args.optJSONArray("playerIds");

            int[] ids = new int[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = jArray.getInt(i);
            }
            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerCounterApi.getCountersByPlayers(counterMasterName, ids, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * "playerId" and "countDelta" are required ints; the name is read through JsonUtil.
     */
    public static int sakashoPlayerCounterUpdatePlayerCounter(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }
        try {
            JSONObject args = new JSONObject(json);
            String counterMasterName = JsonUtil.getString(args, "playerCounterMasterName", null);
            int playerId = args.getInt("playerId");
            int countDelta = args.getInt("countDelta");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerCounterApi.incrementCounter(counterMasterName, playerId, countDelta, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Each "criteria" element must be a JSON object and is parsed by
     * PlayerCounterTarget.readFromJson; an exception there fails the whole call with the generic
     * error.
     */
    public static int sakashoPlayerCounterGetPlayersCounters(int requestId, String json) {
        int callId = 0;

        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);
            JSONArray jArray = args.optJSONArray("criteria");

            PlayerCounterTarget[] targets = new PlayerCounterTarget[jArray != null ? jArray.length() : 0];
            for (int i = 0; i < targets.length; ++i) {
                PlayerCounterTarget pct = new PlayerCounterTarget();
                pct.readFromJson(jArray.getJSONObject(i));
                targets[i] = pct;
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);

            PlayerCounterApi.getCounterTargets(targets, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Builds one CounterUpdate per "playerCounterInfo" object. "playerId" and "countDelta" are
     * required in every element, so one bad element rejects the whole batch.
     */
    public static int sakashoPlayerCounterUpdatePlayerCounters(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
            callId = SakashoSystem.nextRequestId();
        }

        try {
            JSONObject args = new JSONObject(json);

            JSONArray jUpdateInfos = args.optJSONArray("playerCounterInfo");
            CounterUpdate[] updates
                    = new CounterUpdate[jUpdateInfos != null ? jUpdateInfos.length() : 0];
            for (int i = 0; i < updates.length; ++i) {
                CounterUpdate updateInfo = new CounterUpdate();
                JSONObject item = jUpdateInfos.getJSONObject(i);
                updateInfo.playerId = item.getInt("playerId");
                updateInfo.counterMasterName =
                        JsonUtil.getString(item, "playerCounterMasterName", null);
                updateInfo.countDelta = item.getInt("countDelta");

                updates[i] = updateInfo;
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerCounterApi.updateCounters(updates, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Forwards the delegate to MasterGroupApi.getMasterGroups; json is not parsed.
     */
    public static int sakashoMasterGroupGetMasterGroups(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        PlatformDelegate callback = new PlatformDelegate(requestId, callId);
        MasterGroupApi.getMasterGroups(callback);
        return callId;
    }

    /**
     * Passes the "masterGroupNames" string array to MasterGroupApi.getMasterGroupsByNames.
     */
    public static int sakashoMasterGroupGetMasterGroupRecords(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);
            JSONArray jArray = args.optJSONArray("masterGroupNames");

            String[] masterGroupNames = new String[jArray != null ? jArray.length() : 0];
            for(int i = 0; i < masterGroupNames.length; ++i) {
            	masterGroupNames[i] = jArray.getString(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            MasterGroupApi.getMasterGroupsByNames(masterGroupNames, callback);

        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "page" and "ipp" ints to PlayerBlacklistApi.getBlacklist.
     */
    public static int sakashoPlayerBlacklistGetBlacklist(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);

            int page = args.getInt("page");
            int ipp = args.getInt("ipp");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerBlacklistApi.getBlacklist(page, ipp, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "playerId" to PlayerBlacklistApi.getEntry.
     */
    public static int sakashoPlayerBlacklistIsBlacklisted(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);
            int playerId = args.getInt("playerId");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerBlacklistApi.getEntry(playerId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the required "playerId" to PlayerBlacklistApi.isBlacklisted.
     */
    public static int sakashoPlayerBlacklistIsOnBlacklistOf(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);
            int playerId = args.getInt("playerId");

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerBlacklistApi.isBlacklisted(playerId, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "playerIds" int array to PlayerBlacklistApi.addToBlacklist.
     */
    public static int sakashoPlayerBlacklistAddToBlacklist(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);
            JSONArray jArray = args.optJSONArray("playerIds");

            int[] playerIds = new int[jArray != null ? jArray.length() : 0];
            for(int i = 0; i < playerIds.length; ++i) {
            	playerIds[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerBlacklistApi.addToBlacklist(playerIds, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }

    /**
     * Passes the "playerIds" int array to PlayerBlacklistApi.removeFromBlacklist.
     */
    public static int sakashoPlayerBlacklistRemoveFromBlacklist(int requestId, String json) {
        int callId = 0;
        if (requestId > 0) {
        	callId = SakashoSystem.nextRequestId();
        }

        try {
        	JSONObject args = new JSONObject(json);
            JSONArray jArray = args.optJSONArray("playerIds");

            int[] playerIds = new int[jArray != null ? jArray.length() : 0];
            for(int i = 0; i < playerIds.length; ++i) {
            	playerIds[i] = jArray.getInt(i);
            }

            PlatformDelegate callback = new PlatformDelegate(requestId, callId);
            PlayerBlacklistApi.removeFromBlacklist(playerIds, callback);
        } catch (Exception e) {
            SakashoSystem.getLogger();
            CallbackUtil.sendError(new PlatformDelegate(requestId, callId), "System error: Invalid JSON");
        }
        return callId;
    }
}
