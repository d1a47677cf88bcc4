/*
 * Shows incoming push messages: a centered long toast while the app is in the foreground, and a
 * system notification otherwise. Tapping the notification opens the app's launch activity with the
 * message and extras strings attached, and its small icon comes from a named drawable or a chain
 * of default names. When a large icon URL is given, the image is downloaded in a background task
 * and the notification is posted once that finishes. Otherwise the notification is posted at once,
 * using a named drawable as the large icon if one is given. Messages with a collapse key share one
 * notification slot per key, while messages without one each get a new ID.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

public class PushNotificationHandler implements SakashoPushNotificationReceiver.Listener {
    private static final String logTag = PushNotificationHandler.class.getSimpleName();
    /**
     * Changed only inside the synchronized nextNotificationId, so the IDs given to keyless
     * messages do not repeat within the process.
     */
    private static int notificationIdCounter;

    // Notifications with a collapse key all use id 0 and are told apart by the key as tag
    private static synchronized int nextNotificationId(String collapseKey) {
        // Keyless messages get 1, 2, 3 and so on, never 0, so each posts a separate notification.
        if (collapseKey == null) {
            notificationIdCounter++;
            return notificationIdCounter;
        }
        return 0;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onForegroundReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Toast toast = Toast.makeText(context, extras.getString("message"), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackgroundReceived(Context context, Intent originalIntent) {
        final Bundle extras = originalIntent.getExtras();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("message", extras.getString("message"))
                .putExtra("extras", extras.getString("extras"));
        // Using the current time as the request code gives each PendingIntent its own identity, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of a notification already shown.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIconResourceId = 0;

        // Tries the named drawable, then icon, app_icon and ic_launcher, and keeps the first one
        // that resolves; getIdentifier returns 0 for a name it cannot find.
        if (extras.getString("small_icon_name") != null) {
            smallIconResourceId = context.getResources().getIdentifier(extras.getString("small_icon_name"),
                    "drawable", context.getPackageName());
        }
        if (smallIconResourceId == 0) {
            smallIconResourceId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        }
        if (smallIconResourceId == 0) {
            smallIconResourceId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        if (smallIconResourceId == 0) {
            smallIconResourceId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconResourceId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(extras.getString("message"))
                .setContentIntent(contentIntent)
                .setContentTitle(extras.getString("message_title"))
                .setContentText(extras.getString("message"));

        // The normalized key also serves as the notification tag in both notify calls below.
        final String collapseKey = PushNotifications.normalizeCollapseKey(extras.getString("collapse_key"));

        final int notificationId = nextNotificationId(collapseKey);

        // The builder, manager, tag and ID are captured for onPostExecute, which runs on the main
        // thread and posts the notification even when downloadBitmap returned null.
        if (extras.getString("large_icon_url") != null) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadBitmap(extras.getString("large_icon_url"));
                }

                @Override
                protected void onPostExecute(Object o) {
                    Bitmap bitmap = (Bitmap) o;
                    builder.setLargeIcon(bitmap);
                    notificationManager.notify(collapseKey, notificationId, builder.build());
                }
            }.execute();
        } else {
            if (extras.getString("large_icon_name") != null) {
                int largeIconId = context.getResources().getIdentifier(extras.getString("large_icon_name"),
                    "drawable", context.getPackageName());
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
            }
            notificationManager.notify(collapseKey, notificationId, builder.build());
        }
    }

    /**
     * Does network I/O and so must run off the main thread, as doInBackground does here. Returns
     * null for a malformed URL or any failure while connecting, reading or decoding.
     */
    static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            // no bitmap for an invalid URL
        } catch (Exception e) {
            // no bitmap when the download fails
        }
        return bitmap;
    }

}
