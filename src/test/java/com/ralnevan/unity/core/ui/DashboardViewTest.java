/*
 * Runs RalnevanAdActivity and checks its footer. Back stays disabled until the page has history
 * and then steps the page back, while back-to-game finishes the activity.
 */
package com.ralnevan.unity.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.unity.core.RalnevanAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardViewTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(RalnevanAdActivity.class).setup().get();
    }

    private View view(String name)
    {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void backGoesBackInThePage()
    {
        GameWebView webView = (GameWebView) ((ViewGroup) view("ralnevan_dashboard_webview_holder")).getChildAt(0);
        View back = view("ralnevan_footer_back");
        // There is no history yet, so back starts disabled.
        assertFalse(back.isEnabled());

        shadowOf(webView).pushEntryToHistory("http://a.test/1");
        shadowOf(webView).pushEntryToHistory("http://a.test/2");
        // Pushing history alone does not update the button; onPageFinished is what refreshes its
        // enabled state.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://a.test/2");
        assertTrue(back.isEnabled());
        back.performClick();
        // The click goes from entry 2 back to entry 1.
        assertEquals("http://a.test/1", webView.getUrl());
    }

    @Test
    public void backToGameClosesTheScreen()
    {
        view("ralnevan_footer_back_to_game").performClick();
        // Returning to the game only finishes this activity.
        assertTrue(activity.isFinishing());
    }
}
