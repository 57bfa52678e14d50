package site.zalnelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMainActivityTest {
	@Test
	public void startsWithXLinksRegisteredAndShowsTheSite() {
		XMainActivity activity = Start.launch(null);
		assertNotNull(activity.getBridge().getPlugin("XLinks"));
		assertEquals("https://app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
	}
}
