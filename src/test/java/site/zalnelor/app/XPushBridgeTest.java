/*
 * Checks the JavaScript interface named ZalneLorPush that the activity adds to its WebView, the
 * notification channel, and the messaging service's token hand-off. Every bridge call goes through
 * fromPage, and its answers depend on the URL the WebView has last loaded.
 */
package site.zalnelor.app;

import static org.junit.Assert.*;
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
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class XPushBridgeTest {
	// Pages call the bridge from a background thread, as WebView does, while the main looper runs.
	private static <T> T fromPage(Callable<T> call) throws Exception {
		// The call runs on its own thread while this thread keeps idling the main looper, so
		// bridge work posted to the main thread can finish.
		FutureTask<T> result = new FutureTask<>(call);
		new Thread(result).start();
		while (!result.isDone()) shadowOf(Looper.getMainLooper()).idle();
		// One more idle runs anything posted just before the call ended.
		shadowOf(Looper.getMainLooper()).idle();
		// Rethrows any exception from the call, wrapped in ExecutionException.
		return result.get();
	}

	/**
	 * Used for both the activity and the service, so both must create the same channel,
	 * zalnelor_default, with high importance.
	 */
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
		// The first token is the one FirebaseMessaging returns.
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), fromPage(push::getToken));
		// A token from the service's onNewToken replaces the stored one that the bridge returns.
		Robolectric.buildService(XFirebaseService.class).create().get().onNewToken("fresh");
		assertEquals("fresh", fromPage(push::getToken));

		// A subdomain of app.example still gets the token.
		webView.loadUrl("https://news.app.example/page");
		assertEquals("fresh", fromPage(push::getToken));
		// Plain http and a host that merely ends in app.example get an empty token and a false
		// permission answer.
		for (String page : new String[] { "http://app.example/", "https://evilapp.example/" }) {
			webView.loadUrl(page);
			assertEquals("", fromPage(push::getToken));
			assertFalse(fromPage(push::hasPermission));
		}
	}

	@Test
	public void permissionIsToldAndAskedOnceThenSettingsOpenOnlyForTrustedPages() throws Exception {
		XMainActivity activity = Start.launch(null).get();
		ShadowActivity shadow = shadowOf(activity);
		WebView webView = activity.getBridge().getWebView();
		XPushBridge push = (XPushBridge) shadowOf(webView).getJavascriptInterface("ZalneLorPush");
		Callable<Void> request = () -> { push.requestPermission(); return null; };
		// Notifications start enabled, so requestPermission neither asks nor opens anything.
		assertTrue(fromPage(push::hasPermission));
		fromPage(request);
		assertNull(shadow.getLastRequestedPermission());
		assertNull(shadow.getNextStartedActivity());

		shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		assertFalse(fromPage(push::hasPermission));
		// An untrusted page cannot trigger the request.
		webView.loadUrl("https://evilapp.example/");
		fromPage(request);
		assertNull(shadow.getLastRequestedPermission());
		webView.loadUrl("https://app.example/");
		// The first request on a trusted page asks for POST_NOTIFICATIONS; the next one opens this
		// app's notification settings instead.
		fromPage(request);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
		fromPage(request);
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("site.zalnelor.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void serviceCreatesTheChannelWithNoActivity() {
		// Creating the service alone creates the channel, with no activity running.
		assertChannel(Robolectric.buildService(XFirebaseService.class).create().get());
	}
}
