/*
 * Checks the custom URL scheme path. A browsable VIEW intent for sakashohost must resolve to
 * UrlSchemeActivity, which stores the part after the scheme under CUSTOM_URL_SCHEME in preferences
 * named after the package, starts RalnevanAdActivity and finishes itself.
 */
package com.brarizo.nwglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ralnevan.unity.core.RalnevanAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UrlSchemeActivityTest {

	@Test
	public void urlSchemeSavesItsArgumentAndOpensTheAdScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sakashohost:open?ad=1")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(UrlSchemeActivity.class.getName(), target.activityInfo.name);

		Activity activity = Robolectric.buildActivity(UrlSchemeActivity.class, view).setup().get();
		// Advancing the main looper by 5 ms runs work the activity posted, including anything
		// delayed up to that long, before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));

		// For sakashohost:open?ad=1 the stored value is open?ad=1, the scheme-specific part
		// without the colon.
		assertEquals("open?ad=1", app.getSharedPreferences(app.getPackageName(), 0).getString("CUSTOM_URL_SCHEME", null));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RalnevanAdActivity.class.getName(), next.getComponent().getClassName());
		// The started intent must also resolve, so RalnevanAdActivity has to be declared for the
		// package manager to find it.
		assertNotNull(app.getPackageManager().resolveActivity(next, 0));
		assertTrue(activity.isFinishing());
	}
}
