/*
 * Exposes push notification state to page scripts and keeps the push token in shared preferences.
 * The token has two writers, fetchToken at construction and XFirebaseService.onNewToken, and both
 * go through saveToken. getToken reads it back through readToken, so a page gets the last stored
 * token, or "" before one arrives. Each JS-callable method first checks isTrustedPage, which reads
 * the web view URL on the main thread; any other page gets "", false or no action.
 */
package site.zalnelor.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class XPushBridge {
	static final String CHANNEL_ID = "zalnelor_default";
	private static final int REQUEST_CODE = 4101;
	private static final String PREFS = "xb_push";
	private static final String KEY_TOKEN = "token";
	/**
	 * Records that the system permission dialog was shown, so it is requested at most once.
	 */
	private static final String KEY_ASKED = "asked";

	private final Activity activity;
	private final WebView webView;

	XPushBridge(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		ensureChannel(activity);
		fetchToken(activity);
	}

	@JavascriptInterface
	public String getToken() {
		if (!isTrustedPage()) return "";
		String stored = readToken(activity);
		// Null becomes "" so page scripts always receive a string.
		return stored == null ? "" : stored;
	}

	@JavascriptInterface
	public boolean hasPermission() {
		if (!isTrustedPage()) return false;
		// Reports whether notifications are enabled for the app, not only whether the runtime
		// permission is granted.
		return NotificationManagerCompat.from(activity).areNotificationsEnabled();
	}

	@JavascriptInterface
	public void requestPermission() {
		if (!isTrustedPage()) return;
		// Interface calls arrive off the main thread, so the permission request and settings
		// launch are moved onto it.
		activity.runOnUiThread(() -> {
			if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return;
			SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			// The system dialog is used only on Android 13 or later, while the permission is
			// missing, and only if it has never been asked for.
			if (
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(
					activity, Manifest.permission.POST_NOTIFICATIONS
				) != PackageManager.PERMISSION_GRANTED
				&& !prefs.getBoolean(KEY_ASKED, false)
			) {
				// The flag is set before asking, so every later call opens settings, even if the
				// user dismissed the dialog.
				prefs.edit().putBoolean(KEY_ASKED, true).apply();
				ActivityCompat.requestPermissions(
					activity,
					new String[] { Manifest.permission.POST_NOTIFICATIONS },
					REQUEST_CODE
				);
			} else {
				// Also reached below Android 13, where no runtime permission exists and only the
				// user's setting can be changed.
				Intent settings = new Intent(
					Settings.ACTION_APP_NOTIFICATION_SETTINGS
				).putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(settings);
			}
		});
	}

	static void ensureChannel(Context context) {
		// Channels exist only from Android 8.0, so older versions need nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) return;
		NotificationChannel channel = new NotificationChannel(
			CHANNEL_ID,
			"Notifications ZalneLor",
			NotificationManager.IMPORTANCE_HIGH
		);
		channel.setDescription(
			"Identifications, commentaires, nouveaux abonnés, support, campagnes et formations."
		);
		// Calling this again with the same id is allowed, so both the activity and the service can
		// call it on each start.
		manager.createNotificationChannel(channel);
	}

	static void fetchToken(Context context) {
		// The application context keeps the async listener from holding on to the activity.
		Context appContext = context.getApplicationContext();
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			// A failed or empty result is dropped and the previously stored token stays.
			if (task.isSuccessful() && task.getResult() != null) {
				saveToken(appContext, task.getResult());
			}
		});
	}

	static void saveToken(Context context, String token) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit().putString(KEY_TOKEN, token).apply();
	}

	static String readToken(Context context) {
		// Returns null when no token has been saved yet.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
	}

	// The JS interface is only served to pages loaded over https from the app's own site.
	private boolean isTrustedPage() {
		try {
			String current = onMainThread(webView::getUrl);
			if (current == null) return false;
			Uri uri = Uri.parse(current);
			String host = uri.getHost();
			return "https".equals(uri.getScheme())
				&& host != null
				&& (host.equals("app.example") || host.endsWith(".app.example"));
		} catch (Exception ignored) {
			// A timeout, interruption or exception from the URL read counts as untrusted.
			return false;
		}
	}

	// WebView must be queried on the main thread; JS interface calls arrive on a background thread.
	private static <T> T onMainThread(Callable<T> operation) throws Exception {
		// When already on the main thread, posting and then waiting would block forever, so the
		// call runs directly.
		if (Looper.myLooper() == Looper.getMainLooper()) return operation.call();
		FutureTask<T> task = new FutureTask<>(operation);
		new Handler(Looper.getMainLooper()).post(task);
		// Waits at most 2 seconds; the TimeoutException goes to isTrustedPage, which then returns
		// false.
		return task.get(2, TimeUnit.SECONDS);
	}
}
