package com.ralnevan.unity.core.ui;

import com.ralnevan.unity.core.bridge.Command;

/**
 * Receives a GameWebView's page events from its BridgeWebViewClient. The default does nothing and
 * leaves every URL to the web view.
 */
public abstract class WebEventHandler
{
    protected final Command command;

    protected WebEventHandler(Command command)
    {
        this.command = command;
    }

    public void onPageStarted(GameWebView webView, String url)
    {
    }

    public boolean shouldOverrideUrlLoading(String url)
    {
        return false;
    }

    public void onPageFinished(GameWebView webView, String url)
    {
    }

    public void onReceivedError(GameWebView webView, int errorCode, String description, String failingUrl)
    {
    }
}
