package jp.obtarel.sakasho.api;

import android.content.Intent;

/**
 * A pushed message as the game's listener sees it: the extras that the sender posted
 * (message, message_title, extras, collapse_key and the icon names and url).
 */
public class SakashoPushNotificationPayload {
    public final String message;
    public final String messageTitle;
    public final String extras;
    public final String collapseKey;
    public final String smallIconName;
    public final String largeIconName;
    public final String largeIconUrl;

    private SakashoPushNotificationPayload(Intent intent) {
        message = intent.getStringExtra("message");
        messageTitle = intent.getStringExtra("message_title");
        extras = intent.getStringExtra("extras");
        collapseKey = intent.getStringExtra("collapse_key");
        smallIconName = intent.getStringExtra("small_icon_name");
        largeIconName = intent.getStringExtra("large_icon_name");
        largeIconUrl = intent.getStringExtra("large_icon_url");
    }

    public static SakashoPushNotificationPayload build(Intent intent) {
        return new SakashoPushNotificationPayload(intent);
    }
}
