/*
 * Hosts the Capacitor web view and adds native behavior around it. Back presses step through web
 * history before a double-press-to-exit. Web downloads go to the system DownloadManager with the
 * page's cookies and user agent. An XPushBridge is exposed to page scripts as ZalneLorPush. A
 * "link" extra from the launching intent, or any later intent, is loaded as a path on the app's
 * site.
 */
package site.zalnelor.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	private static final long EXIT_CONFIRM_WINDOW_MS = 2000L;
	/**
	 * Starts at 0, so the first press outside web history is always treated as the first of a
	 * pair.
	 */
	private long lastBackPressAt = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Web history is consumed first; the exit confirmation only applies once the web
				// view has nowhere to go back to.
				if (bridge.getWebView().canGoBack()) {
					bridge.getWebView().goBack();
					return;
				}

				long now = System.currentTimeMillis();
				// Example: a press at 10000 ms stores 10000, then a press at 11500 ms (gap 1500)
				// finishes, while one at 12500 ms (gap 2500) re-arms and shows the toast again.
				if (now - lastBackPressAt < EXIT_CONFIRM_WINDOW_MS) {
					finish();
				} else {
					lastBackPressAt = now;
					Toast.makeText(MainActivity.this, "Appuyez de nouveau pour quitter", Toast.LENGTH_SHORT).show();
				}
			}
		});

		bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
			try {
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The cookies are forwarded so the download request carries the same session the
				// page had.
				String cookies = CookieManager.getInstance().getCookie(url);
				if (cookies != null) request.addRequestHeader("Cookie", cookies);
				request.addRequestHeader("User-Agent", userAgent);
				request.setMimeType(mimetype);
				request.setNotificationVisibility(
					DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
				);
				request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS,
					fileName
				);
				request.allowScanningByMediaScanner();
				DownloadManager manager =
					(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				// When no manager is returned, nothing is enqueued and no toast is shown.
				if (manager != null) {
					manager.enqueue(request);
					Toast.makeText(
						MainActivity.this,
						"Téléchargement lancé : " + fileName,
						Toast.LENGTH_SHORT
					).show();
				}
			} catch (Exception e) {
				// Any exception from parsing, request setup or enqueue lands here and only shows a
				// failure toast.
				Toast.makeText(
					MainActivity.this,
					"Échec du téléchargement.",
					Toast.LENGTH_SHORT
				).show();
			}
		});

		// Constructing the bridge also creates the notification channel and starts a push token
		// fetch.
		bridge.getWebView().addJavascriptInterface(
			new XPushBridge(this, bridge.getWebView()),
			"ZalneLorPush"
		);

		// Handles a link carried by the intent that launched the activity.
		openLinkFromNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openLinkFromNotification(intent);
	}

	private void openLinkFromNotification(Intent intent) {
		if (intent == null) return;
		String link = intent.getStringExtra("link");
		if (link == null) return;
		// Removed before validation, so a later pass over the same Intent object does nothing even
		// if the link was rejected.
		intent.removeExtra("link");
		// Only accept site-relative paths so a notification cannot redirect to another host.
		if (
			link.startsWith("/")
			&& !link.startsWith("//")
			&& !link.contains("\\")
			&& link.length() <= 500
		) {
			// Example: "/posts/42" is appended to the fixed https origin, while "//host" or a path
			// containing a backslash was rejected above.
			String url = "https://app.example" + link;
			bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
		}
	}
}
