/*
 * Creates the notification channel when the messaging service starts, and stores each refreshed
 * push token where XPushBridge reads it.
 */
package site.zalnelor.app;

import com.google.firebase.messaging.FirebaseMessagingService;

public class XFirebaseService extends FirebaseMessagingService {
	@Override
	public void onCreate() {
		super.onCreate();
		XPushBridge.ensureChannel(this);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		XPushBridge.saveToken(this, token);
	}
}
