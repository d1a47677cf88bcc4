/*
 * Drives CmdWebView through run(activity, objectName, action, json), which answers each action
 * with a string such as ok, true, false or error. The tests create a page view inside a container
 * added to the activity's content view. They then check navigation, closing, the refusal of
 * unknown actions, and the page events sent to the WebView game object. tearDown closes the view
 * after each test.
 */
package com.ralnevan.unity.core.bridge.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralnevan.unity.core.bridge.CommandException;
import com.ralnevan.unity.core.ui.GameWebView;
import com.ralnevan.unity.core.util.DisplayUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdWebViewTest
{
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() throws Exception
    {
        // Closes the view after each test, including ones that end in an exception, so the next
        // test starts with empty content.
        run("close", "{}");
    }

    private String run(String action, String json) throws Exception
    {
        return new CmdWebView().run(activity, "WebView", action, json);
    }

    private GameWebView create() throws Exception
    {
        assertEquals("ok", run("create", "{\"url\":\"http://a.test/1\",\"showOnCreate\":true,\"margin\":{\"left\":10}}"));
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        return (GameWebView) container.getChildAt(0);
    }

    @Test
    public void createCanGoBackReloadGoBackClose() throws Exception
    {
        GameWebView webView = create();
        assertEquals("http://a.test/1", shadowOf(webView).getLastLoadedUrl());
        // The margin is given in dp and applied in pixels through DisplayUtils.dpToPx.
        assertEquals(DisplayUtils.dpToPx(10), ((FrameLayout.LayoutParams) webView.getLayoutParams()).leftMargin);
        assertEquals("false", run("canGoBack", "{}"));

        shadowOf(webView).pushEntryToHistory("http://a.test/1");
        shadowOf(webView).pushEntryToHistory("http://a.test/2");
        assertEquals("true", run("canGoBack", "{}"));
        assertEquals("ok", run("reload", "{}"));
        assertEquals("http://a.test/2", shadowOf(webView).getLastLoadedUrl());
        assertEquals("ok", run("goBack", "{}"));
        // goBack moves from entry 2 to entry 1 of the pushed history.
        assertEquals("http://a.test/1", webView.getUrl());

        assertEquals("ok", run("close", "{}"));
        assertEquals(0, content.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // After close, canGoBack answers error rather than false.
        assertEquals("error", run("canGoBack", "{}"));
    }

    @Test(expected = CommandException.class)
    public void unknownActionIsRefused() throws Exception
    {
        create();
        run("zoom", "{}");
    }

    @Test
    public void pageEventsReachTheGameObject() throws Exception
    {
        GameWebView webView = create();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Urls with the unity scheme are taken over and reported, while http urls load normally
        // and send nothing, so exactly one message is expected.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unity:done?score=3"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://a.test/2"));
        assertEquals("WebView OnOverrideUrl unity:done?score=3", UnityPlayer.messages.get(0));
        assertEquals(1, UnityPlayer.messages.size());

        shadowOf(webView).pushEntryToHistory("http://a.test/2");
        client.onReceivedError(webView, -2, "host lookup", "http://a.test/2");
        String msg = UnityPlayer.messages.get(1);
        assertTrue(msg.startsWith("WebView OnReceivedError "));
        // 24 is the length of the prefix WebView OnReceivedError plus its trailing space; the rest
        // of the message is JSON.
        assertEquals("http://a.test/2", new JSONObject(msg.substring(24)).getString("failingUrl"));
        // after an error, reload goes back to the first page
        run("reload", "{}");
        assertEquals("http://a.test/1", shadowOf(webView).getLastLoadedUrl());
    }
}
