/*
 * Capacitor plugin that takes web view navigations to recognized x.com or twitter.com URLs out of
 * the web view. isXLinkUrl accepts only https URLs on those hosts whose path is a post, space or
 * community, share intent, or non-reserved profile. shouldOverrideLoad first targets the package
 * in X_PACKAGE, then falls back to any browsable handler. Returning null leaves the load to the
 * web view, and true marks it as handled.
 */
package site.zalnelor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "XLinks")
public class XLinksPlugin extends Plugin {
	private static final String X_PACKAGE = "com.twitter.android";
	/**
	 * Example: "/i/web/status/123456789/photo/1" matches, but "/name/status/42" fails because the
	 * id needs 5 to 25 digits.
	 */
	private static final Pattern POST_PATH = Pattern.compile(
		"^/(?:[A-Za-z0-9_]{1,15}|i(?:/web)?)/status/\\d{5,25}(?:/.*)?$"
	);
	/**
	 * One segment of 1 to 15 word characters with an optional trailing slash; the captured name is
	 * then checked against RESERVED_PATHS.
	 */
	private static final Pattern PROFILE_PATH = Pattern.compile(
		"^/([A-Za-z0-9_]{1,15})/?$"
	);
	private static final Pattern SPACE_PATH = Pattern.compile(
		"^/i/(?:spaces|communities)/[A-Za-z0-9_-]{5,40}/?$"
	);
	private static final Pattern SHARE_PATH = Pattern.compile(
		"^/intent/(?:tweet|post)/?$"
	);
	private static final Pattern X_HOST = Pattern.compile(
		"^(?:www\\.|mobile\\.)?(?:x|twitter)\\.com$"
	);
	/**
	 * Single-segment site pages that would otherwise match PROFILE_PATH; compared lowercased, so
	 * "/Home" is rejected too.
	 */
	private static final Set<String> RESERVED_PATHS = new HashSet<>(Arrays.asList(
		"i", "home", "login", "logout", "signup", "explore", "search", "settings",
		"messages", "notifications", "compose", "intent", "share", "oauth", "oauth2",
		"account", "tos", "privacy", "about", "jobs", "hashtag", "download",
		"help", "support", "flow", "sessions"
	));

	static boolean isXLinkUrl(Uri target) {
		if (
			target == null
			|| !"https".equalsIgnoreCase(target.getScheme())
			|| target.getHost() == null
			|| target.getPath() == null
		) return false;
		String host = target.getHost().toLowerCase(Locale.ROOT);
		if (!X_HOST.matcher(host).matches()) return false;
		String path = target.getPath();
		// Post, space and share paths are tried before the profile rule. "/i" alone reaches the
		// profile check and fails as reserved.
		if (POST_PATH.matcher(path).matches()) return true;
		if (SPACE_PATH.matcher(path).matches()) return true;
		if (SHARE_PATH.matcher(path).matches()) return true;
		Matcher profile = PROFILE_PATH.matcher(path);
		return profile.matches()
			&& !RESERVED_PATHS.contains(profile.group(1).toLowerCase(Locale.ROOT));
	}

	@Override
	public Boolean shouldOverrideLoad(Uri url) {
		if (!isXLinkUrl(url)) return null;
		Activity activity = getActivity();
		// Without an activity there is nothing to launch from, so the web view keeps its default
		// handling.
		if (activity == null) return null;

		Intent app = new Intent(Intent.ACTION_VIEW, url);
		app.setPackage(X_PACKAGE);
		app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(app);
			return true;
		} catch (ActivityNotFoundException missingApp) {
			// The X_PACKAGE app is not installed, so the same URL goes to any browsable handler
			// instead.
			Intent browser = new Intent(Intent.ACTION_VIEW, url);
			browser.addCategory(Intent.CATEGORY_BROWSABLE);
			browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(browser);
			} catch (ActivityNotFoundException ignored) {
			}
			// Returns true even when no handler exists, so the web view never loads these URLs
			// itself.
			return true;
		}
	}
}
