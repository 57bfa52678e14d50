package site.zalnelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class XPushBridgeTest {
	// Pages call the bridge from a background thread, as WebView does, while the main looper runs.
	private static <T> T fromPage(Callable<T> call) throws Exception {
		Future<T> result = Executors.newSingleThreadExecutor().submit(call);
		while (!result.isDone()) shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return result.get();
	}

	private static void assertChannel(Context context) {
		NotificationChannel channel = context.getSystemService(NotificationManager.class)
			.getNotificationChannel("zalnelor_default");
		assertEquals("Notifications ZalneLor", channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertEquals("Identifications, commentaires, nouveaux abonnés, support, campagnes et formations.",
			channel.getDescription());
	}

	@Test
	public void startStoresTheTokenForTrustedPagesAndCreatesTheChannel() throws Exception {
		XMainActivity activity = Start.launch(null).get();
		assertChannel(activity);
		WebView webView = activity.getBridge().getWebView();
		XPushBridge push = (XPushBridge) shadowOf(webView).getJavascriptInterface("ZalneLorPush");
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		assertEquals(token, fromPage(push::getToken));

		Robolectric.buildService(XFirebaseService.class).create().get().onNewToken("fresh");
		assertEquals("fresh", fromPage(push::getToken));
	}

	@Test
	public void onlyPagesOnTheSiteOverHttpsReachTheBridge() throws Exception {
		XMainActivity activity = Start.launch(null).get();
		WebView webView = activity.getBridge().getWebView();
		XPushBridge push = (XPushBridge) shadowOf(webView).getJavascriptInterface("ZalneLorPush");
		webView.loadUrl("https://news.app.example/page");
		assertFalse(fromPage(push::getToken).isEmpty());
		assertTrue(fromPage(push::hasPermission));
		shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		assertFalse(fromPage(push::hasPermission));

		for (String page : new String[] { "http://app.example/", "https://evilapp.example/" }) {
			webView.loadUrl(page);
			assertEquals("", fromPage(push::getToken));
			assertFalse(fromPage(push::hasPermission));
			fromPage(() -> { push.requestPermission(); return null; });
		}
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void requestPermissionAsksOnceThenOpensSettingsAndNothingWhenEnabled() throws Exception {
		XMainActivity activity = Start.launch(null).get();
		ShadowActivity shadow = shadowOf(activity);
		XPushBridge push = (XPushBridge) shadowOf(activity.getBridge().getWebView())
			.getJavascriptInterface("ZalneLorPush");
		Callable<Void> request = () -> { push.requestPermission(); return null; };
		fromPage(request);
		assertNull(shadow.getLastRequestedPermission());
		assertNull(shadow.getNextStartedActivity());

		shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		fromPage(request);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
		fromPage(request);
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("site.zalnelor.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void serviceCreatesTheChannelWithNoActivity() {
		assertChannel(Robolectric.buildService(XFirebaseService.class).create().get());
	}
}
