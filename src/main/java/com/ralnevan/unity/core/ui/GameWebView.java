/*
 * A WebView set up for in-game pages. It enables JavaScript and the app cache, uses a transparent
 * background and software layering, and hides the scroll bars. A BridgeWebViewClient forwards page
 * events to the handler given to setEventHandler, and a chrome client shows JavaScript alerts and
 * confirms as native dialogs. The view remembers the first accepted URL so reload can return to it
 * after a failed load. It also drives an optional progress bar and keeps a string-keyed extras map
 * that callers use to attach host objects.
 */
package com.ralnevan.unity.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralnevan.unity.core.util.DisplayUtils;
import com.ralnevan.unity.core.util.StringUtils;

import java.util.HashMap;

public final class GameWebView extends WebView
{
    /**
     * Read and written only through getExtra and putExtra.
     */
    HashMap<String, Object> extras = new HashMap<String, Object>();
    BridgeWebViewClient client;
    ProgressBar progressBar;
    /**
     * Set by the first loadUrl that passes the ignore check; later URLs do not replace it.
     */
    String firstUrl;

    boolean loading;
    /**
     * Set by the web handler on a load error, and cleared only when reload falls back to firstUrl.
     */
    boolean loadFailed = false;

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public GameWebView(Context context)
    {
        super(context);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalScrollbarOverlay(true);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // 32 * 1024 * 1024 = 33554432 bytes.
        settings.setAppCacheMaxSize(32 * 1024 * 1024);

        // transparent background
        this.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // set client
        client = new BridgeWebViewClient();
        this.setWebViewClient(client);

        // capture js inner alert/confirm etc
        this.setWebChromeClient(new ChromeClient());
    }

    public final void setProgressBar(ProgressBar bar)
    {
        this.progressBar = bar;
    }

    @Override
    public final void loadUrl(String url)
    {
        // Ignored URLs are dropped silently and never become firstUrl.
        if (!DisplayUtils.shouldIgnoreUrl(url))
        {
            if (StringUtils.isEmpty(firstUrl))
            {
                firstUrl = url;
            }

            super.loadUrl(url);
        }
    }

    @Override
    public final void reload()
    {
        // After a failed load with a known first URL, reload starts again from firstUrl and clears
        // the flag. In every other case the current URL goes back through loadUrl and its ignore
        // check.
        boolean needLoadSource = (loadFailed && !StringUtils.isEmpty(firstUrl));
        if (needLoadSource)
        {
            loadUrl(firstUrl);
            loadFailed = false;
        }
        else
        {
            loadUrl(this.getUrl());
        }
    }

    public final void setEventHandler(WebEventHandler handler)
    {
        this.client.setEventHandler(handler);
    }

    /**
     * Does nothing without a bar, so the loading flag turns true only when a bar is set.
     */
    public final void showProgress()
    {
        if (progressBar != null)
        {
            this.loading = true;
            if (progressBar != null)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void hideProgress()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
        this.loading = false;
    }

    @SuppressLint("NewApi")
    @Override
    public final void onPause()
    {
        // Below Honeycomb, pause and resume are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            super.onPause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onResume()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            super.onResume();
        }
    }

    public final Object getExtra(String key)
    {
        return extras.get(key);
    }

    public final void putExtra(String key, Object value)
    {
        extras.put(key, value);
    }

    @Override
    public final void destroy()
    {
        super.destroy();
    }

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            // Returning true marks each console message as handled by this client.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            // The bar hides as soon as progress passes 80, which can be before onPageFinished; 81
            // hides it and 80 does not.
            if (newProgress > 80)
            {
                hideProgress();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Returning true tells the WebView this client shows the dialog itself. The JavaScript
            // call waits until a button calls confirm or cancel on the result.
            DisplayUtils.showAlert(view.getContext(), "", message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            });

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            DisplayUtils.showConfirm(view.getContext(), "", message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            });
            return true;
        }
    }
}
