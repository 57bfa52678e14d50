/*
 * Launches XMainActivity through Start.launch and checks its start page, back-press handling,
 * downloads and notification links through Robolectric shadows of the WebView, toasts and
 * DownloadManager. Each test builds a fresh activity.
 */
package site.zalnelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XMainActivityTest {
	@Test
	public void startsWithXLinksRegisteredAndShowsTheSite() {
		XMainActivity activity = Start.launch(null).get();
		assertNotNull(activity.getBridge().getPlugin("XLinks"));
		assertEquals("https://app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
	}

	@Test
	public void backGoesThroughHistoryThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
		XMainActivity activity = Start.launch(null).get();
		WebView webView = activity.getBridge().getWebView();
		// Two history entries let the first press go back one step, with no toast.
		shadowOf(webView).pushEntryToHistory("https://app.example");
		shadowOf(webView).pushEntryToHistory("https://app.example/page");
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());

		// History is now at its first entry, so this press shows the exit prompt instead of going
		// back.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertEquals("Appuyez de nouveau pour quitter", ShadowToast.getTextOfLatestToast());
		// Real sleep of 2000 ms puts the next press outside the two-second window, so it only
		// shows a second toast.
		Thread.sleep(2000);
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// Comes right after the third press, inside the window, so the activity finishes.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadsAreEnqueuedWithThePageCookiesIntoDownloads() {
		XMainActivity activity = Start.launch(null).get();
		DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
		// Only app.example gets a cookie, so only the first request below should carry a Cookie
		// header.
		CookieManager.getInstance().setCookie("https://app.example", "session=abc");
		// The file name comes from the Content-Disposition header, and the destination ends in
		// /Download/report.pdf.
		listener.onDownloadStart("https://app.example/files/42", "agent",
			"attachment; filename=\"report.pdf\"", "application/pdf", 10);
		// With no disposition the name b.zip is taken from the URL path, and the toast names it.
		listener.onDownloadStart("https://cdn.example/b.zip", "agent", null, "application/zip", 10);
		assertEquals("Téléchargement lancé : b.zip", ShadowToast.getTextOfLatestToast());

		DownloadManager manager = activity.getSystemService(DownloadManager.class);
		ShadowDownloadManager.ShadowRequest report = shadowOf(shadowOf(manager).getRequest(0));
		// Cookie comes before User-Agent in the header list.
		assertEquals(List.of(Pair.create("Cookie", "session=abc"), Pair.create("User-Agent", "agent")),
			report.getRequestHeaders());
		assertEquals("application/pdf", report.getMimeType());
		assertTrue(report.getDestination().getPath().endsWith("/Download/report.pdf"));
		assertEquals(List.of(Pair.create("User-Agent", "agent")),
			shadowOf(shadowOf(manager).getRequest(1)).getRequestHeaders());

		// An ftp URL is refused: a failure toast, and the request count stays at 2.
		listener.onDownloadStart("ftp://app.example/c.txt", "agent", null, "text/plain", 10);
		assertEquals("Échec du téléchargement.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(manager).getRequestCount());
	}

	@Test
	public void notificationLinksOpenOnTheSiteOnlyWhenSiteRelative() {
		ActivityController<XMainActivity> controller = Start.launch("/posts/42");
		XMainActivity activity = controller.get();
		WebView webView = activity.getBridge().getWebView();
		assertEquals("https://app.example/posts/42", shadowOf(webView).getLastLoadedUrl());
		assertNull(activity.getIntent().getStringExtra("link"));

		// 500 characters: accepted, while every later link in the loop is refused
		// (protocol-relative, backslash, no leading slash, 501 characters), so the last loaded URL
		// stays this one.
		String longest = "/" + "a".repeat(499);
		for (String link : new String[] { longest, "//evil.example/x", "/a\\b", "posts/1", longest + "a" }) {
			controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("link", link));
			// Runs what newIntent posted to the main looper before the next link.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("https://app.example" + longest, shadowOf(webView).getLastLoadedUrl());
	}
}
