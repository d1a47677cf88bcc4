/*
 * Forwards a web view's page start, page finish and error events, and its URL-override decision,
 * to an optional WebEventHandler. With no handler set, each event runs only the platform default,
 * and every URL loads in the view.
 */
package com.ralnevan.unity.core.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page events of a GameWebView to its event handler, when one is set.
 */
public class BridgeWebViewClient extends WebViewClient
{
    /**
     * Null until setEventHandler is called; every callback checks it before forwarding, and it can
     * be replaced at any time.
     */
    private WebEventHandler handler;

    public void setEventHandler(WebEventHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        if (handler != null)
        {
            // The cast assumes this client is installed on a GameWebView; any other WebView would
            // throw ClassCastException here.
            handler.onPageStarted((GameWebView) view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // False with no handler, so the WebView loads the URL itself; true means the handler has
        // taken the URL.
        return handler != null && handler.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        if (handler != null)
        {
            handler.onPageFinished((GameWebView) view, url);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (handler != null)
        {
            handler.onReceivedError((GameWebView) view, errorCode, description, failingUrl);
        }
    }
}
