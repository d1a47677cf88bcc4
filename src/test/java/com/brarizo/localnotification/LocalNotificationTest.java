/*
 * Robolectric tests of LocalNotification scheduling. sendLocalNotification must set an RTC_WAKEUP
 * alarm at now plus the given seconds, and firing that alarm must post a notification under the
 * given id whose tap starts UnityPlayerActivity. Clearing by one id, or by a comma-separated list
 * of ids, must remove the matching alarms. setUp builds the Unity activity and keeps the shadow
 * AlarmManager that both tests inspect.
 */
package com.brarizo.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduledNotificationIsPostedAndItsTapOpensTheGame() throws Exception {
		long before = System.currentTimeMillis();
		LocalNotification.sendLocalNotification(60, 7, "ticker", "Title", "Text");
		long after = System.currentTimeMillis();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger time is bracketed by clocks read before and after the call, so 60 seconds
		// gives a window from before+60000 to after+60000 ms.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);

		alarms.fireAlarm(alarm);
		// Idling the main looper runs the work queued by the fired alarm, so the notification is
		// posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);

		n.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void clearOneThenAll() {
		LocalNotification.sendLocalNotification(60, 21, "t", "a", "a");
		LocalNotification.sendLocalNotification(60, 33, "t", "b", "b");
		LocalNotification.sendLocalNotification(60, 5, "t", "c", "c");

		LocalNotification.clearNotification(5);
		// Clearing id 5 leaves the alarms of ids 21 and 33, so 3 scheduled become 2.
		assertEquals(2, alarms.getScheduledAlarms().size());

		// The ids go in as one comma-separated string, and both remaining alarms are removed.
		LocalNotification.clearNotificationAll("21,33");
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
