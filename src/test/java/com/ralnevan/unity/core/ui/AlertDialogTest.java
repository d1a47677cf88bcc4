/*
 * Checks the custom AlertDialog both as the page's JavaScript dialog and when built directly from
 * DialogOptions. Views are looked up by resource name with the ralnevan_ prefix. Each JsResult
 * made by jsResult records itself in answered once the dialog confirms or cancels it, so a test
 * can see that the page got its answer.
 */
package com.ralnevan.unity.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest
{
    private Activity activity;
    /**
     * Filled by the receiver of every JsResult from jsResult; jsAlertShowsOneButtonAndConfirms
     * expects exactly its own result here.
     */
    private final List<JsResult> answered = new ArrayList<JsResult>();

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private View view(Dialog dialog, String name)
    {
        // Resolves an id name to its numeric id through the activity's resources; a name with no
        // match gives id 0.
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private JsResult jsResult()
    {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result)
            {
                answered.add(result);
            }
        });
    }

    private WebChromeClient chromeClient(GameWebView webView)
    {
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void jsAlertShowsOneButtonAndConfirms()
    {
        GameWebView webView = new GameWebView(activity);
        JsResult result = jsResult();
        // onJsAlert returning true tells the WebView that the dialog handles the result itself.
        assertTrue(chromeClient(webView).onJsAlert(webView, "http://a.test/", "Saved", result));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Saved", ((TextView) view(dialog, "ralnevan_message")).getText().toString());
        // An alert has one button, so button2 is hidden and the left spacer shown, the reverse of
        // the three-button layout below.
        assertEquals(View.GONE, view(dialog, "ralnevan_button2").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "ralnevan_leftSpacer").getVisibility());
        view(dialog, "ralnevan_button1").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(result), answered);
        // Pressing button1 confirms, so getResult is true.
        assertTrue(result.getResult());
    }

    @Test
    public void jsConfirmAnsweredWithCancel()
    {
        GameWebView webView = new GameWebView(activity);
        JsResult result = jsResult();
        assertTrue(chromeClient(webView).onJsConfirm(webView, "http://a.test/", "Quit?", result));

        Dialog dialog = ShadowDialog.getLatestDialog();
        view(dialog, "ralnevan_button2").performClick();
        assertFalse(dialog.isShowing());
        // In a confirm, button2 answers with cancel.
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void threeButtonsEachCallItsOwnListener()
    {
        final List<Integer> clicks = new ArrayList<Integer>();
        AlertDialog.DialogOptions options = new AlertDialog.DialogOptions();
        options.title = "Title";
        options.message = "Message";
        options.button1Text = "One";
        options.button2Text = "Two";
        options.button3Text = "Three";
        // The listener for button3 overrides onClick2; clicking button3 must reach it and record
        // 3.
        options.button3Listener = new AlertDialog.ButtonCallback() {
            @Override
            public void onClick2()
            {
                clicks.add(3);
            }
        };
        AlertDialog alert = new AlertDialog(activity, options);
        alert.show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) view(dialog, "ralnevan_alertTitle")).getText().toString());
        assertEquals(View.VISIBLE, view(dialog, "ralnevan_button2").getVisibility());
        // With a second button present, the left spacer is hidden.
        assertEquals(View.GONE, view(dialog, "ralnevan_leftSpacer").getVisibility());
        view(dialog, "ralnevan_button3").performClick();
        // A button click also dismisses the dialog.
        assertFalse(alert.isShowing());
        assertEquals(Arrays.asList(3), clicks);
    }
}
