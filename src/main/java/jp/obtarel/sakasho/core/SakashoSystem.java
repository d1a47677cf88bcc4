/*
 * Keeps the SDK's process-wide state in static fields and gives the rest of the library access to
 * it. On class load it links the native "sakasho" library, which supplies build flags, base URLs,
 * the emoji map and the common key. initialize must run first: it creates the main and worker
 * handlers, moves old preferences, records game ids, sets up SakashoRequest and login, and
 * registers JSON callbacks. Preference data is kept in SharedPreferences files named
 * "sakasho_pref_" plus a selector: the empty selector for global data, the game id for the list of
 * known ids, and the final game id for per-device values. reset drops the handlers, activity and
 * ids until initialize is called again.
 */
package jp.obtarel.sakasho.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ralnevan.android.Ralnevan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCallback;
import unnamed.DeviceInfo;
import unnamed.PaymentApi;
import unnamed.PushNotifications;
import unnamed.InformationApi;
import unnamed.PlayerAccount;
import unnamed.JsonCallbacks.JsonHandler;
import unnamed.DebugLogger;
import unnamed.SakashoLogger;
import unnamed.ReleaseLogger;

public class SakashoSystem
{
    private static final String logTag = SakashoSystem.class.getSimpleName();

    /**
     * Written by pause and resume; volatile so a write on one thread is seen by reads on another.
     */
    @SuppressWarnings("unused")
    private static volatile boolean active = true;

    /**
     * Set by initialize and cleared by reset; while it is null the activity-based preference
     * methods return null or false.
     */
    private static Activity activity;
    private static Handler mainHandler;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    private static SakashoLogger logger;

    /**
     * The id passed to initialize; it also selects the preference file that holds the list of
     * known game ids.
     */
    private static String gameId;
    /**
     * Stored as null when set equal to gameId, so null means no separate alternate id.
     */
    private static String altGameId;
    /**
     * Selects the preference file used by saveToDevice, getFromDevice and removeFromDevice; null
     * until setFinalGameId gives it a value.
     */
    private static String finalGameId;

    private static String sssBaseUrl;

    /**
     * Guarded by locking the set itself, not the class lock that nextRequestId uses.
     */
    private static final Set<Integer> requestIds = new HashSet<Integer>();
    private static int requestCounter;

    /**
     * Stays null until an initialize call gets past the login step.
     */
    private static List<JsonHandler> callbacks;

    private static JSONObject deviceInfo;

    static {
        // If linking fails the error is caught, but every native method below would then throw
        // UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
            getLogger();
        }
    }

    private SakashoSystem() {
    }

    /**
     * Never waits: the task either runs inline on the main thread or is posted with zero delay.
     */
    public static void runOnMainThread(final Runnable task) {
        dispatchRunnable(task, false, 0);
    }

    /**
     * With alwaysDelayed true the task is posted even from the main thread, so it runs only after
     * the current main-thread work returns.
     */
    public static void postOnMainThread(final Runnable task, boolean alwaysDelayed) {
        dispatchRunnable(task, alwaysDelayed, 0);
    }

    /**
     * Runs the task inline only when not forced to delay and already on the main thread; otherwise
     * posts it. Needs mainHandler from initialize.
     */
    private static void dispatchRunnable(final Runnable task, final boolean alwaysDelayed, final long delayMillis) {
        if(!alwaysDelayed && Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            mainHandler.postDelayed(task, delayMillis);
        }
    }

    /**
     * On the main thread the task runs inline, since waiting on a post to its own looper would
     * never finish. The latch is counted down in finally, so the caller is released even when the
     * task throws. If the caller is interrupted it stops waiting, but the posted task can still
     * run later.
     */
    public static void runBlockingOnMainThread(final Runnable task) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                getLogger();
            }
        }
    }

    /**
     * Returns false for serverMode 1 on a debug build, or when the login setup fails. In the second
     * case the handlers, preferences and request setup done before that step stay in place.
     */
    public static boolean initialize(Activity activity, String platformName, String platformVersion, int serverMode, String gameId, String commonKey) {
        getLogger();

        // Any logger given to setLogger earlier is dropped here, and the next getLogger call
        // builds a fresh Debug or Release logger.
        SakashoSystem.logger = null;

        final String buildId = getBuildId();

        getLogger();

        // The check comes before any state is touched, so a rejected call leaves the previous
        // setup in place.
        if (isDebugBuild() && serverMode == 1) {
            getLogger();
            return false;
        }

        SakashoSystem.mainHandler = new Handler(Looper.getMainLooper());
        // A repeated initialize quits the old worker so that only one worker thread keeps running.
        if (SakashoSystem.workerThread != null) {
            SakashoSystem.workerThread.quit();
        }
        SakashoSystem.workerThread = new HandlerThread("workder");
        SakashoSystem.workerThread.start();
        SakashoSystem.workerHandler = new Handler(SakashoSystem.workerThread.getLooper());

        SakashoSystem.activity = activity;

        // The legacy "sakasho_pref" file is copied only when this game's file is empty, and
        // migratePreferences then clears it. A later game that also starts empty therefore finds
        // nothing to copy.
        final SharedPreferences prefs = getPreferences(SakashoSystem.activity, gameId);
        if (prefs.getAll().isEmpty()) {
            final SharedPreferences pref = SakashoSystem.activity.getSharedPreferences("sakasho_pref", Context.MODE_PRIVATE);
            migratePreferences(pref, prefs);
        }

        SakashoSystem.gameId = gameId;
        SakashoSystem.altGameId = null;
        SakashoSystem.finalGameId = null;

        // The id goes into the global list under selector "" and into the game's own list.
        // saveGameId skips ids that are already present, so repeated calls do not make the lists
        // grow.
        saveGameId(gameId, "");
        saveGameId(gameId, gameId);

        getLogger();
        setCommonKey(commonKey);

        getLogger();

        final Context context = activity.getApplicationContext();

        final String ralnevanPart = dependsOnRalnevan() ? "-Ralnevan" : "";
        final PackageInfo packageInfo = getPackageInfo(context);
        // For platformName "Unity", platformVersion "2.1", versionCode 12 and Ralnevan this gives
        // "SakashoClient/Android-Unity-Ralnevan/SDK:2.1/Client:12".
        final String userAgent =
                "SakashoClient/Android-" + platformName + ralnevanPart +
                        "/SDK:" + platformVersion +
                        "/Client:" + (packageInfo != null ? packageInfo.versionCode : "N/A");

        getLogger();

        // Collected once per initialize; the same object is handed to SakashoRequest and returned
        // by getDeviceInfo.
        SakashoSystem.deviceInfo = DeviceInfo.collect(context);

        // serverMode picks the API base URL, the emoji map and the SSS URL, each through its own
        // native lookup.
        SakashoRequest.initialize(context, gameId, userAgent, SakashoSystem.deviceInfo, getApiBaseURL(serverMode), getEmojiMap(serverMode));
        SakashoSystem.sssBaseUrl = getSSSBaseURL(serverMode);

        // callbacks is only created past this point, so dispatchToCallbacks needs an initialize
        // that returned true.
        if (!SakashoLogin.initialize()) {
            return false;
        }

        PaymentApi.init(activity);
        PushNotifications.isSupported();
        InformationApi.buildDeviceQuery(activity);

        SakashoSystem.callbacks = new ArrayList<JsonHandler>();
        // Null results are left out, so dispatchToCallbacks does not need to check for them.
        final JsonHandler publicKeyCallback = PaymentApi.createPublicKeyCallback();
        if (publicKeyCallback != null) {
            SakashoSystem.callbacks.add(publicKeyCallback);
        }
        final JsonHandler senderIdCallback = PushNotifications.createSenderIdCallback();
        if (senderIdCallback != null) {
            SakashoSystem.callbacks.add(senderIdCallback);
        }

        // Request ids restart at 1 after each successful initialize.
        SakashoSystem.requestCounter = 0;
        synchronized (SakashoSystem.requestIds) {
            SakashoSystem.requestIds.clear();
        }

        return true;
    }

    /**
     * The class lock makes load, check, append and write one step with respect to the other
     * synchronized members. For a stored list ["a"], saving "b" writes ["a","b"], and saving "a"
     * returns without writing. Entries that getString rejects are not compared. The write goes
     * through saveToActivityPreferences, so nothing is stored while activity is null.
     */
    private static synchronized void saveGameId(String gameId, String selector) {
        final JSONArray gameIds = loadGameIdArray(selector);
        for (int i=0,end=gameIds.length(); i<end; i++) {
            try {
                if (gameId.equals(gameIds.getString(i))) {
                    return;
                }
            } catch (JSONException e) {
                getLogger();
            }
        }
        gameIds.put(gameId);
        saveToActivityPreferences(selector, "sakasho_game_ids", gameIds.toString());
    }

    /**
     * A missing value and an unparsable one both give an empty array, so callers never receive
     * null.
     */
    private static synchronized JSONArray loadGameIdArray(String selector) {
        JSONArray gameIds;
        String idsJson = readPreference(selector, "sakasho_game_ids");
        if (idsJson == null) {
           idsJson = "[]";
        }
        try {
            gameIds = new JSONArray(idsJson);
        } catch (JSONException e) {
            getLogger();
            gameIds = new JSONArray();
        }
        return gameIds;
    }

    /**
     * Entries that getString rejects are left out of the result instead of failing the whole call.
     */
    public static String[] getGameIds(String selector) {
        final JSONArray jsonArray = loadGameIdArray(selector);
        final List<String> gameIds = new ArrayList<String>();
        for (int i=0,end=jsonArray.length(); i<end; i++) {
            try {
                gameIds.add(jsonArray.getString(i));
            } catch (JSONException e) {
                getLogger();
            }
        }
        return gameIds.toArray(new String[0]);
    }

    public static String getGameId() {
        return gameId;
    }

    public static synchronized String getAltGameId() {
        return altGameId;
    }

    /**
     * The login session is cleared on every call, even when the value does not change. The
     * callback ignores the outcome and reports call id 0, which addRequestId would not track.
     */
    public static synchronized void setAltGameId(String altGameId) {
        if (altGameId != null && altGameId.equals(gameId)) {
            SakashoSystem.altGameId = null;
        } else {
            SakashoSystem.altGameId = altGameId;
        }
        SakashoLogin.clearSession(new ApiCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, String message, byte[] responseBody) {
            }

            @Override
            public int getCallId() {
                return 0;
            }
        });
    }

    /**
     * Returns the final game id, not the id passed to initialize, so it is null until
     * setFinalGameId is called.
     */
    public static String getCurrentGameId() {
        return getFinalGameId();
    }

    public static synchronized String getFinalGameId() {
        return finalGameId;
    }

    /**
     * A non-null id is added to the list kept in the main game's file, and clearAllGameIdData
     * later walks that list. A null id clears the field without writing anything.
     */
    public static synchronized void setFinalGameId(String finalGameId) {
        getLogger();
        SakashoSystem.finalGameId = finalGameId;
        if (finalGameId != null) {
            saveGameId(finalGameId, gameId);
        }
    }

    public static Activity getActivity() {
        getLogger();
        return activity;
    }

    /**
     * The push receiver's flag follows active; resume sets both back to true.
     */
    public static void pause() {
        getLogger();
        active = false;
        SakashoPushNotificationReceiver.setActive(false);
    }

    public static void resume() {
        getLogger();
        active = true;
        SakashoPushNotificationReceiver.setActive(true);
    }

    public static native boolean dependsOnRalnevan();

    public static native boolean isDebugBuild();

    @SuppressWarnings("unused")
    public static native boolean isOnUnity();

    private static native void setCommonKey(String commonKey);

    public static native String getBuildId();

    static native String getSSSBaseURL(int serverMode);

    static native String getApiBaseURL(int serverMode);

    private static native byte[] getEmojiMap(int serverMode);

    /**
     * On a non-debug build the given logger is ignored and the default stays. initialize also
     * drops it, so it must be set after initialize to take effect.
     */
    public static void setLogger(SakashoLogger logger) {
        if (SakashoSystem.isDebugBuild()) {
            SakashoSystem.logger = logger;
        } else {
            getLogger();
        }
    }

    /**
     * Created on first use and kept until initialize sets the field to null; the class is chosen
     * by isDebugBuild.
     */
    public static SakashoLogger getLogger() {
        if (logger == null) {
            if (isDebugBuild()) {
                logger = new DebugLogger();
            } else {
                logger = new ReleaseLogger();
            }
        }
        return logger;
    }

    /**
     * Null before initialize and after reset.
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * Does nothing unless dependsOnRalnevan. Otherwise Ralnevan is initialized on the main thread
     * while the caller waits.
     */
    public static void initializeRalnevan(
            final int serverMode,
            final String clientKey,
            final String consumerSecret,
            final String appId,
            final Activity activity) {
        if (!dependsOnRalnevan()) {
            getLogger();
            return;
        }

        SakashoSystem.runBlockingOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The region is always JP; the integer serverMode is converted with
                // Ralnevan.ServerMode.fromInt.
                Ralnevan.initialize(
                        Ralnevan.Region.JP,
                        Ralnevan.ServerMode.fromInt(serverMode),
                        clientKey,
                        consumerSecret,
                        appId,
                        activity
                );
            }
        });
    }

    public static String getVersionName(final Context context) {
        final PackageInfo packageInfo = getPackageInfo(context);
        // Returns "N/A" when the package lookup fails.
        return packageInfo != null ? packageInfo.versionName : "N/A";
    }

    /**
     * Returns null instead of throwing when the package manager does not find this package.
     */
    private static PackageInfo getPackageInfo(final Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            getLogger();
            info = null;
        }
        return info;
    }

    /**
     * With selector "" this gives the global file "sakasho_pref_"; with "g1" it gives
     * "sakasho_pref_g1".
     */
    private static SharedPreferences getPreferences(Context context, String selector) {
        return context.getSharedPreferences("sakasho_pref_" + selector, Context.MODE_PRIVATE);
    }

    @SuppressLint("CommitPrefEdits")
    private static void migratePreferences(SharedPreferences pref, SharedPreferences prefs) {
        getLogger();

        if (pref.getAll().isEmpty()) {
            getLogger();
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            getLogger();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean)value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float)value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer)value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long)value);
            } else if (value instanceof String) {
                editor.putString(key, (String)value);
            } else {
                getLogger();
            }
        }
        editor.commit();

        getLogger();

        pref.edit().clear().commit();

        getLogger();
    }

    /**
     * Each call returns a new random UUID as a string.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns false until setFinalGameId has set a non-null id.
     */
    public static boolean saveToDevice(String key, String value) {
        if (finalGameId == null) {
            getLogger();
            return false;
        }

        return saveToActivityPreferences(finalGameId, key, value);
    }

    /**
     * Uses the context passed in instead of the stored activity, so it works before initialize. It
     * always writes to the global "" file.
     */
    public static boolean saveToPreferences(Context context, String key, String value) {
        return putPreference(context, "", key, value);
    }

    public static boolean saveToActivityPreferences(String selector, String key, String value) {
        return putPreference(activity, selector, key, value);
    }

    /**
     * A null value removes the key instead of storing null. The result is the synchronous commit
     * result, or false when there is no context.
     */
    private static boolean putPreference(Context context, String selector, String key, String value) {
        if (context == null) {
            return false;
        }

        final SharedPreferences prefs = getPreferences(context, selector);
        final SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        return editor.commit();
    }

    /**
     * Returns null, not an error, when no final game id is set or the key is missing.
     */
    public static String getFromDevice(String key) {
        if (finalGameId == null) {
            return null;
        }

        return readPreference(finalGameId, key);
    }

    public static String getFromPreferences(String key) {
        return readPreference("", key);
    }

    /**
     * Returns null when activity is null or the key has no string value.
     */
    public static String readPreference(String selector, String key) {
        if (activity != null) {
            final SharedPreferences prefs = getPreferences(activity, selector);
            return prefs.getString(key, null);
        }
        return null;
    }

    /**
     * With no final game id this returns true, whereas saveToDevice returns false in the same
     * case.
     */
    public static boolean removeFromDevice(String key) {
        if (finalGameId == null) {
            getLogger();
            return true;
        }

        return removePreference(finalGameId, key);
    }

    public static boolean removeFromPreferences(String key) {
        return removePreference("", key);
    }

    /**
     * Returns false only when activity is null; otherwise it returns the commit result.
     */
    public static boolean removePreference(String selector, String key) {
        if (activity == null) {
            return false;
        }

        final SharedPreferences prefs = getPreferences(activity, selector);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Does not stop at the first failure, so every stored id is cleared.
     */
    public static boolean clearAllGameIdData() {
        boolean result = true;
        // The list comes from the main game's file, which holds the main id and each id saved
        // through setFinalGameId. If the list is empty the method returns true.
        for (String gameId : getGameIds(SakashoSystem.gameId)) {
            if (!clearGameIdData(gameId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * All three clearing steps run even after one fails.
     */
    public static boolean clearGameIdData(String gameId) {
        boolean result = true;
        if (!PaymentApi.clearStoredTransactions(gameId)) {
            result = false;
        }
        if (!PushNotifications.clearRegistration(gameId)) {
            result = false;
        }
        if (!PlayerAccount.backupPreferences(gameId)) {
            result = false;
        }
        return result;
    }

    /**
     * After this, runOnMainThread and runBlockingOnMainThread fail off the main thread until
     * initialize runs again.
     * sssBaseUrl, callbacks, deviceInfo and the request ids are kept.
     */
    public static void reset() {
        getLogger();

        // The worker looper is quit, and messages that have not run yet are discarded along with
        // the handler references.
        mainHandler = null;
        workerHandler = null;
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        activity = null;
        finalGameId = null;
        altGameId = null;
        gameId = null;

        // Payment resources are released after the ids are cleared.
        PaymentApi.dispose();
    }

    /**
     * Callbacks run in the order they were added: public key first, then sender id. A
     * JSONException from one callback stops the remaining ones and is passed to the caller.
     */
    public static void dispatchToCallbacks(JSONObject responseBody) throws JSONException {
        for (JsonHandler callback : callbacks) {
            getLogger();
            callback.handle(responseBody);
        }
    }

    public static String getSssBaseUrl() {
        return sssBaseUrl;
    }

    /**
     * Guarded by the class lock; the first id after initialize is 1.
     */
    synchronized public static int nextRequestId() {
        requestCounter += 1;
        return requestCounter;
    }

    public static void addRequestId(int requestId) {
        // Ids of zero or below are ignored, so callbacks reporting 0 are never tracked.
        if (requestId > 0) {
            synchronized (requestIds) {
                requestIds.add(requestId);
            }
        }
    }

    /**
     * Only the first removal of an id returns true, so a duplicate response is detected as already
     * handled.
     */
    public static boolean removeRequestId(int requestId) {
        synchronized (requestIds) {
            return requestIds.remove(requestId);
        }
    }

    /**
     * Returns the same object that initialize passed to SakashoRequest; it is null before the
     * first initialize.
     */
    public static JSONObject getDeviceInfo() {
        return SakashoSystem.deviceInfo;
    }
}
