/*
 * Turns the broadcast from a fired alarm into a posted notification. onReceive reads the key and
 * texts from the Intent extras and builds a tap action that launches the activity named in the
 * app's manifest meta-data. It posts the notification under that same key, so a later alarm with
 * the key replaces it. Nothing is posted when the app's own ApplicationInfo cannot be read.
 */
package com.brarizo.localnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
	
	public static final String ACTION = Intent.CATEGORY_LAUNCHER;
	public static final String META_TAG = "LocalNotificationLaunchActivity";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ApplicationInfo info = getApplicationInfo(context); 
		if(info != null) {
            // A missing key defaults to 0, which then serves as both the PendingIntent request
            // code and the notification id.
            int primaryKey = intent.getIntExtra(LocalNotification.PRIMARY_KEY, 0);
            String ticker = intent.getStringExtra(LocalNotification.TICKER);
            String title = intent.getStringExtra(LocalNotification.CONTENT_TITLE);
            String message = intent.getStringExtra(LocalNotification.CONTENT_TEXT);
            
            // メッセージをクリックしたの時のアクションを設定
            String className = info.metaData.getString(META_TAG);
            String packageName = info.packageName;
            
            // className comes from a LocalNotificationLaunchActivity entry that the manifest must
            // declare in the application meta-data.
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            // This replaces the ACTION_MAIN given to the constructor, so the Intent carries
            // CATEGORY_LAUNCHER both as its action and as its category.
            launchIntent.setAction(ACTION);
            launchIntent.setClassName(packageName, className);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed to start an activity from outside an activity context, as a
            // notification tap is.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, primaryKey, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            int resourceId = info.icon;

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);

            Resources resources = context.getResources();
            // Looks up a drawable named app_icon_small in the app's own package; getIdentifier
            // returns 0 if no such resource exists.
            int smallIcon = resources.getIdentifier("app_icon_small", "drawable",packageName);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(contentIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            // Tapping the notification dismisses it.
            builder.setAutoCancel(true);
            
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(primaryKey, builder.build());
        }

	}
	
	private ApplicationInfo getApplicationInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            // GET_META_DATA is required, otherwise info.metaData is not filled and the launch
            // class lookup in onReceive has nothing to read.
            info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }
}
