package jp.obtarel.sakasho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PushNotificationHandler;

/**
 * Receives a pushed message (the GCM push broadcast) and hands it to the listener: to
 * onForegroundReceived while the game is active (SakashoSystem.resume), else to
 * onBackgroundReceived. Without an installed listener, PushNotificationHandler shows it.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {

    public interface Listener {
        void onForegroundReceived(Context context, Intent intent);

        void onBackgroundReceived(Context context, Intent intent);

        void onNewIntent(Intent intent);
    }

    private static boolean active;

    private static Listener listener = new PushNotificationHandler();

    public static void setActive(boolean active) {
        SakashoPushNotificationReceiver.active = active;
    }

    public static void setListener(Listener listener) {
        SakashoPushNotificationReceiver.listener = listener;
    }

    public static void onNewIntent(Intent intent) {
        listener.onNewIntent(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (active) {
            listener.onForegroundReceived(context, intent);
        } else {
            listener.onBackgroundReceived(context, intent);
        }
    }
}
