/*
 * Lets the game install its push listener by wrapping it in a PushReceiver and handing that
 * wrapper to PushNotifications. The class holds no state and cannot be instantiated.
 */
package jp.obtarel.sakasho.api;

import android.content.Context;

import unnamed.PushNotifications;
import unnamed.PushReceiver;

/**
 * The game's push API: its listener receives each pushed message as a payload.
 */
public class SakashoPushNotification {

    /**
     * Foreground and background receipt and a message that reaches the app through a new intent
     * each get their own callback.
     */
    public interface PushNotificationListener {
        void onForegroundReceived(Context context, SakashoPushNotificationPayload payload);

        void onBackgroundReceived(Context context, SakashoPushNotificationPayload payload);

        void onNewIntent(SakashoPushNotificationPayload payload);
    }

    private SakashoPushNotification() {
    }

    public static void setListener(PushNotificationListener listener) {
        PushNotifications.setListener(new PushReceiver(listener));
    }
}
