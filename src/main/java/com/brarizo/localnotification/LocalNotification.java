/*
 * Schedules and cancels one-shot local notifications through AlarmManager. sendLocalNotification
 * packs the texts into a broadcast Intent for NotificationReceiver and sets an alarm afterSec
 * seconds ahead. clearNotification cancels by the same integer key, which is the PendingIntent
 * request code that ties an alarm to its cancellation.
 */
package com.brarizo.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {
	public static final String TAG = "LocalNotification";
	
	public static final String ACTION = "com.brarizo.localnotification.intent.action.LOCALPUSH";
	public static final String PRIMARY_KEY = "PRIMARY_KEY";
	public static final String TIME = "TIME";
	public static final String TICKER = "TICKER";
	public static final String CONTENT_TITLE = "CONTENT_TITLE";
	public static final String CONTENT_TEXT = "CONTENT_TEXT";
	
	public static void sendLocalNotification(int afterSec, int primaryKey, String ticker, String title, String message) {
		
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(PRIMARY_KEY, primaryKey);
		intent.putExtra(TIME, afterSec);
		intent.putExtra(TICKER, ticker);
		intent.putExtra(CONTENT_TITLE, title);
		intent.putExtra(CONTENT_TEXT, message);
		intent.setAction(ACTION);
		
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(System.currentTimeMillis());
		// For example, afterSec 60 at 12:00:00 gives 12:01:00, and RTC_WAKEUP wakes the device at
		// that time.
		alarmTime.add(Calendar.SECOND, afterSec);
		
		// A repeat call with the same key reuses this PendingIntent, FLAG_UPDATE_CURRENT replaces
		// its extras, and set replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), sender);
	}
	
	public static void clearNotification(int primaryKey) {
		
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		
		// Extras are left out because PendingIntent matching ignores them; the action, target
		// class and request code are enough to find the alarm.
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction(ACTION);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		sender.cancel();
	}
	
	
	public static void clearNotificationAll(String primaryKeys){
		// For "3,7,12" this clears keys 3, 7 and 12, while a space or an empty entry makes
		// parseInt throw.
		String[] keyArray = primaryKeys.split(",");
		for(int i = 0; i <  keyArray.length; i++) {
			clearNotification(Integer.parseInt(keyArray[i]));
		}
	}


}
