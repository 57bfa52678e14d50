/*
 * Tests XLinksPlugin's URL check directly, then the WebView client that a launched XMainActivity
 * installs. The second test calls shouldOverrideUrlLoading and reads the started intents from the
 * activity shadow's queue, where each getNextStartedActivity call takes one intent in order, so a
 * null there proves the call started nothing.
 */
package site.zalnelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class XLinksPluginTest {
	/**
	 * Parses the text first, so host case and trailing slashes reach isXLinkUrl as Uri sees them.
	 */
	private static boolean isX(String url) {
		return XLinksPlugin.isXLinkUrl(Uri.parse(url));
	}

	@Test
	public void recognisesPostsProfilesSpacesAndShareLinksOnXHostsOverHttps() {
		assertTrue(isX("https://x.com/someone/status/12345"));
		assertTrue(isX("https://twitter.com/i/web/status/1234567890/photo/1"));
		// Mixed-case host and handle with a trailing slash still pass, while lines below show what
		// is refused: plain http, the reserved Settings path, a four-digit status id (five digits
		// pass), a 19-character handle, the m.x.com host and a host that only starts with x.com.
		assertTrue(isX("https://www.X.com/Some_One/"));
		assertTrue(isX("https://mobile.twitter.com/i/spaces/1AbCdE"));
		assertTrue(isX("https://x.com/intent/post"));
		assertFalse(isX("http://x.com/someone"));
		assertFalse(isX("https://x.com/Settings"));
		assertFalse(isX("https://x.com/someone/status/1234"));
		assertFalse(isX("https://x.com/a_handle_too_long_x"));
		assertFalse(isX("https://m.x.com/someone"));
		assertFalse(isX("https://x.com.evil.example/someone"));
	}

	@Test
	public void xLinksOpenInTheXAppOrElseTheBrowserAndOtherLinksFollowCapacitor() {
		XMainActivity activity = Start.launch(null).get();
		WebView webView = activity.getBridge().getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		ShadowActivity shadow = shadowOf(activity);

		// True means the WebView does not load it; the intent names the X app's package and keeps
		// the URL's original case.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://X.com/someone/status/123456"));
		Intent app = shadow.getNextStartedActivity();
		assertEquals("com.twitter.android", app.getPackage());
		assertEquals(Uri.parse("https://X.com/someone/status/123456"), app.getData());

		// False leaves the load to the WebView, and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/posts"));
		assertNull(shadow.getNextStartedActivity());
		// An x.com path that is not an X link is still kept out of the WebView, but the intent
		// names no package.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://x.com/home"));
		Intent other = shadow.getNextStartedActivity();
		assertEquals(Uri.parse("https://x.com/home"), other.getData());
		assertNull(other.getPackage());

		// Registers an https browser, and checkActivities(true) makes starting an unresolvable
		// intent fail, so the X app intent cannot open and the browsable fallback is started
		// instead.
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://x.com/someone"));
		Intent fallback = shadow.getNextStartedActivity();
		assertNull(fallback.getPackage());
		assertTrue(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));
	}
}
