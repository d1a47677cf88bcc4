/*
 * Manages the device's GCM registration ID and the push-related entries kept in device and
 * preference storage. When no ID is stored for the current app version, initialize checks Play
 * Services and starts a one-off background task that registers with the stored sender ID, saves
 * the result and exposes it through registrationFuture. requestRegistrationId reads the stored ID
 * and, if it is empty, waits up to ten seconds on that future before delivering the result on the
 * main thread. A stored ID only counts while the app version saved with it matches the installed
 * version code, so an app update makes it read as empty. The other methods set, read and clear the
 * push flag, the sender ID and the server version entries.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.obtarel.sakasho.core.SakashoSystem;

public class GcmRegistration {
    /**
     * Assigned by initialize before the background task starts, and read by that task on its own
     * thread.
     */
    static GoogleCloudMessaging gcm;

    static final String logTag = GcmRegistration.class.getSimpleName();

    /**
     * Set only when initialize starts a registration; while it is null, requestRegistrationId does
     * not wait and reports the stored value.
     */
    private static Future<String> registrationFuture;

    private GcmRegistration() {}


    /**
     * Registers with GCM in the background when no registration ID is stored.
     */
    static boolean initialize() {
        SakashoSystem.getLogger();
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) {
            SakashoSystem.getLogger();
            // Even without an activity nothing fails outward: every path through initialize
            // returns true.
            return true;
        }

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            final String regid = getRegistrationId();

            // Empty means either no ID was stored or it was stored under a different app version.
            if (regid.isEmpty()) {
                SakashoSystem.getLogger();
                // The executor runs this single task and shuts itself down in the finally block
                // once the task ends.
                final ExecutorService service = Executors.newSingleThreadExecutor();
                registrationFuture = service.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            String regid = "";
                            // The waits after failures are 500, 1000, 2000, 4000 and 8000 ms, so
                            // five failures sleep 15,500 ms in all and return the empty string.
                            // The loop stops early once register returns a non-empty ID, and an
                            // interruption only cuts short the current wait.
                            long backoff = 500;
                            // up to five attempts, doubling the wait after each failure
                            for (int i = 0; i < 5 && regid.isEmpty(); i++) {
                                try {
                                    regid = gcm.register(getSenderId());
                                    // Saved right away so later getRegistrationId calls find it;
                                    // the boolean result of the save is not checked.
                                    storeRegistrationId(SakashoSystem.getActivity(), regid);
                                } catch (IOException e) {
                                    SakashoSystem.getLogger();
                                    try {
                                        SakashoSystem.getLogger();
                                        Thread.sleep(backoff);
                                    } catch (InterruptedException ignored) {}
                                    backoff *= 2;
                                }
                            }
                            return regid;
                        } finally {
                            service.shutdown();
                        }
                    }
                });
            }
        } else {
            SakashoSystem.getLogger();
        }
        return true;
    }

    public static boolean isPushEnabled() {
        // Push counts as enabled only when the device entry holds exactly "yes", the value
        // enablePush writes.
        String key = SakashoSystem.getFromDevice("sakasho_android_player_push_notification_key");
        return key != null && key.equals("yes");
    }

    /**
     * True when the version that saveServerVersion copied equals the installed version code; false
     * when there is no activity or no saved version.
     */
    public static boolean isRegistrationCurrent() {
        boolean current = false;
        Activity activity = SakashoSystem.getActivity();
        if (activity != null) {
            String version = SakashoSystem.getFromDevice("sakasho_android_server_push_notification_version_key");
            if (version != null && version.equals(String.valueOf(getAppVersion(activity)))) {
                current = true;
            }
        }
        return current;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * the problem is recoverable, an error dialog is shown; otherwise the
     * activity is finished.
     */
    public static boolean checkPlayServices() {
        boolean available = false;

        final Activity activity = SakashoSystem.getActivity();
        if (activity != null) {
            final int resultCode =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                            activity);
            // Both the recoverable case (error dialog posted to the main thread) and the
            // unrecoverable case (activity finished) return false.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    SakashoSystem.getLogger();
                    SakashoSystem.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            GooglePlayServicesUtil.getErrorDialog(resultCode,
                                    SakashoSystem.getActivity(),
                                    9000).show();
                        }
                    });
                } else {
                    SakashoSystem.getLogger();
                    activity.finish();
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    public interface RegistrationCallback {
        public void onRegistrationId(String regid);
    }

    /**
     * Runs on a new thread because the future wait can block for up to 10,000 ms; the result is
     * posted to the main thread, and it is the empty string when no ID is available.
     */
    public static void requestRegistrationId(final RegistrationCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String tmpRegid = getRegistrationId();

                    String regidWaitLoop = tmpRegid;
                    if (tmpRegid.isEmpty() && registrationFuture != null) {
                        try {
                            // On a timeout, a task failure or an interruption, the value read
                            // before waiting is kept, and that value is empty at this point.
                            tmpRegid = registrationFuture.get(10000, TimeUnit.MILLISECONDS);
                        } catch (Throwable t) {
                            SakashoSystem.getLogger();
                            tmpRegid = regidWaitLoop;
                        }
                    }
                    final String regid = tmpRegid;

                    SakashoSystem.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRegistrationId(regid);
                        }
                    });
                }
            }).start();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration ID is invalid
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId() {
        // A missing or non-numeric saved version leaves -1, which fails the comparison below
        // against any non-negative version code.
        int registeredVersion = -1;
        try {
            registeredVersion = Integer.parseInt(SakashoSystem.getFromPreferences(PROPERTY_APP_VERSION));
        } catch (Throwable t) {}


        int versionCode = getAppVersion(SakashoSystem.getActivity());
        String registrationId = "";

        if (registeredVersion != versionCode) {
            SakashoSystem.getLogger();
            return "";
        }

        // Get the stored registration id
        registrationId = SakashoSystem.getFromPreferences(PROPERTY_REG_ID);
        if (registrationId == null) {
            SakashoSystem.getLogger();
            registrationId = "";
        }

        return registrationId;
    }

    private static final String PROPERTY_REG_ID = "sakasho_android_registration_id";
    private static final String PROPERTY_APP_VERSION = "sakasho_android_registration_id_app_version";

    /**
     * Stores the registration ID and the app versionCode.
     *
     * @param regid registration ID
     */
    public static boolean storeRegistrationId(Context context, String regid) {
        SakashoSystem.getLogger();

        // The app version is written only after the ID is saved, so a pair that passes
        // getRegistrationId's version check always comes from one successful store.
        boolean result = SakashoSystem.saveToPreferences(context, PROPERTY_REG_ID, regid);
        if (result) {
            int appVersion = getAppVersion(context);
            result = SakashoSystem.saveToPreferences(context, PROPERTY_APP_VERSION, String.valueOf(appVersion));
        }
        return result;
    }

    public static void enablePush() {
        SakashoSystem.saveToDevice("sakasho_android_player_push_notification_key", "yes");
    }

    public static void disablePush() {
        SakashoSystem.removeFromDevice("sakasho_android_player_push_notification_key");
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Can not happen, Could not get package name: " + e);
        }
    }

    public static boolean saveServerVersion() {
        // Copies the app version saved with the registration ID into device storage, where
        // isRegistrationCurrent later compares it.
        return SakashoSystem.saveToDevice("sakasho_android_server_push_notification_version_key", SakashoSystem.getFromPreferences(GcmRegistration.PROPERTY_APP_VERSION));
    }

    public static boolean saveSenderId(String senderId) {
        return SakashoSystem.saveToDevice("sakasho_android_sender_id", senderId);
    }

    public static String getSenderId() {
        return SakashoSystem.getFromDevice("sakasho_android_sender_id");
    }

    public static boolean clearServerVersion() {
        return SakashoSystem.removeFromDevice("sakasho_android_server_push_notification_version_key");
    }

    /** Removes the registration id, app version, sender id and server version entries.
     * Every step runs even after an earlier one fails.
     * @param  gameId selects the preferences of the last three keys
     * @return true only if every step succeeded
     */
    public static boolean clearRegistration(String gameId) {
        boolean result = true;
        result = SakashoSystem.removeFromPreferences(PROPERTY_REG_ID);
        // Putting result after && keeps short-circuiting from skipping a remove once an earlier
        // one has failed.
        result = SakashoSystem.removeFromPreferences(PROPERTY_APP_VERSION) && result;
        result = SakashoSystem.removePreference(gameId, "sakasho_android_sender_id") && result;
        result = SakashoSystem.removePreference(gameId, "sakasho_android_player_push_notification_key") && result;
        result = SakashoSystem.removePreference(gameId, "sakasho_android_server_push_notification_version_key") && result;
        return result;
    }
}
