package site.zalnelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches XMainActivity as Android does, with the launcher intent and, given -Dlink,
 * the extra "link" that a notification's tap carries, then prints the URL that the WebView shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Shared by the tests: starts XMainActivity from the app's own launcher intent, optionally
	 * with a notification's "link" extra.
	 */
	static ActivityController<XMainActivity> launch(String link) {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.6099.230";
		// Gives WebView a reported package and version, as a device with an installed WebView
		// would have.
		ShadowWebView.setCurrentWebViewPackage(webView);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (link != null) intent.putExtra("link", link);
		// setup() runs create, start and resume, then idle() runs the main-thread work they
		// posted.
		ActivityController<XMainActivity> controller = Robolectric.buildActivity(XMainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() {
		// Without -Dlink the property is null and no extra is added.
		XMainActivity activity = launch(System.getProperty("link")).get();
		System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
	}
}
