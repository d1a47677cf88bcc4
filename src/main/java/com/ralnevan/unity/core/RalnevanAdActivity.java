package com.ralnevan.unity.core;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.unity.core.ui.DashboardView;
import com.ralnevan.unity.core.ui.GameWebView;
import com.ralnevan.unity.core.ui.WebEventHandler;

/**
 * The ad screen opened through the app's URL scheme. The ad service is not part of this project:
 * the screen is a GameWebView in the dashboard, and its back-to-game button closes it.
 */
public class RalnevanAdActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GameWebView webView = new GameWebView(this);
        final DashboardView dashboard = new DashboardView(this, webView);
        dashboard.setBackListener(new DashboardView.BackToGameListener() {
            @Override
            public void onBackToGame()
            {
                finish();
            }
        });
        // The footer's back button is usable once the page has history.
        webView.setEventHandler(new WebEventHandler(null) {
            @Override
            public void onPageFinished(GameWebView view, String url)
            {
                dashboard.setBackEnabled(view.canGoBack());
            }
        });
        setContentView(dashboard);
    }
}
