/*
 * Turns web view events into callbacks on the owning command. Page start shows the view's progress
 * bar and reports the URL, and page finish hides the bar and reports the URL. URLs that begin with
 * the callback scheme are reported and returned as handled, while any other URL returns false.
 * Load errors set the view's loadFailed flag and report the code, description and failing URL as a
 * map.
 */
package com.ralnevan.unity.core.ui;

import com.ralnevan.unity.core.common.BridgeKeys;
import com.ralnevan.unity.core.common.Logger;
import com.ralnevan.unity.core.bridge.Command;

import java.util.HashMap;
import java.util.Map;

public final class CommandWebHandler extends WebEventHandler
{

    public CommandWebHandler(Command cmd)
    {
        super(cmd);
    }

    @Override
    public final void onPageStarted(final GameWebView webView, String url)
    {
        webView.showProgress();

        this.command.sendCallback(BridgeKeys.EVENT_PAGE_STARTED, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(String url)
    {
        boolean handled = false;
        if (url.startsWith(BridgeKeys.CALLBACK_SCHEME))
        {
            this.command.sendCallback(BridgeKeys.EVENT_OVERRIDE_URL, url);
            handled = true;
        }
        return handled;
    }

    @Override
    public final void onPageFinished(GameWebView webView, String url)
    {
        webView.hideProgress();

        this.command.sendCallback(BridgeKeys.EVENT_PAGE_FINISHED, url);
    }

    @Override
    public final void onReceivedError(GameWebView webView, int errorCode, String description, String failingUrl)
    {
        // GameWebView.reload reads this flag to go back to the first URL instead of the failed
        // one.
        webView.loadFailed = true;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("errorCode", Integer.toString(errorCode));
        map.put("description", description);
        map.put("failingUrl", failingUrl);
        Logger.error("onReceivedError:" + map);

        this.command.sendCallback(BridgeKeys.EVENT_RECEIVED_ERROR, map);

    }
}
