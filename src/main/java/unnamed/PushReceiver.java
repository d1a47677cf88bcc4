/*
 * Adapts the receiver listener interface to a SakashoPushNotification.PushNotificationListener.
 * Each of the three callbacks turns the raw Intent into a payload with
 * SakashoPushNotificationPayload.build and forwards it to the wrapped listener, passing the
 * Context through where it receives one.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import jp.obtarel.sakasho.api.SakashoPushNotification;
import jp.obtarel.sakasho.api.SakashoPushNotificationPayload;
import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

public class PushReceiver implements SakashoPushNotificationReceiver.Listener {
	@SuppressWarnings("unused")
	private static final String TAG = PushReceiver.class.getSimpleName();

	/**
	 * Set once in the constructor; a null listener fails with a NullPointerException on the first
	 * notification.
	 */
	private final SakashoPushNotification.PushNotificationListener listener;

	public PushReceiver(final SakashoPushNotification.PushNotificationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onForegroundReceived(final Context context, final Intent intent) {
		listener.onForegroundReceived(context, SakashoPushNotificationPayload.build(intent));
	}

	@Override
	public void onBackgroundReceived(final Context context, final Intent intent) {
		listener.onBackgroundReceived(context, SakashoPushNotificationPayload.build(intent));
	}

	@Override
	public void onNewIntent(final Intent intent) {
		listener.onNewIntent(SakashoPushNotificationPayload.build(intent));
	}
}
