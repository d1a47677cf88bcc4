package jp.obtarel.sakasho.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part that Robolectric leaves to the host, for the start and the tests: the app
 * store (the store stand-in, answering unpaid, or a test's store) as the device's one billing
 * service, and the activities that the code starts, run whenever the main looper is idle as
 * Android would run them, a screen that ends at once handing its result to the one that asked.
 */
final class DeviceStore {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static final MessageQueue.IdleHandler RUNNER = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            runStartedActivities();
            return true;
        }
    };
    private static Activity requester;
    private static boolean running;

    private DeviceStore() {}

    static void install(Application app) {
        Intent intent = new Intent(BIND).setPackage("com.android.vending");
        install(app, Robolectric.buildService(InAppBillingService.class, intent).create().get().onBind(intent));
    }

    static void install(Application app, IBinder store) {
        ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), name, store);
        requester = null;
        // Robolectric empties the main looper between tests, its idle handlers too.
        Looper.getMainLooper().getQueue().removeIdleHandler(RUNNER);
        Looper.getMainLooper().getQueue().addIdleHandler(RUNNER);
    }

    /** An activity that no class here stands for (another app's) stays where it was started. */
    private static void runStartedActivities() {
        if (running) {
            return;
        }
        running = true;
        try {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                ShadowActivity.IntentSenderRequest request = requester != null ? shadowOf(requester).getLastIntentSenderRequest() : null;
                if (activity.isFinishing() && request != null) {
                    shadowOf(requester).callOnActivityResult(request.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } else {
                    requester = activity;
                }
            }
        } catch (ClassNotFoundException e) {
            // not an activity of this app
        } finally {
            running = false;
        }
    }
}
