/*
 * Builds a dashboard screen from the ralnevan_dashboard layout, looked up by name in the app
 * package. It places the given WebView in the layout's holder and wires three footer buttons.
 * Back-to-game notifies the listener given to setBackListener, reload reloads the web view, and
 * back steps back in its history when it can. The back button starts disabled and changes only
 * through setBackEnabled. While the view is shown, the hardware back key also steps back through
 * history and is consumed when history exists.
 */
package com.ralnevan.unity.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.unity.core.common.Logger;

/**
 * Wraps the given WebView in the "ralnevan_dashboard" layout with back-to-game, reload and back
 * footer buttons. Both the footer back button and the hardware back key step back through the web
 * view's history.
 */
@SuppressLint("ViewConstructor")
public final class DashboardView extends FrameLayout
{
    public interface BackToGameListener
    {
        public void onBackToGame();
    }

    /**
     * Null until setBackListener is called; a click with no listener does nothing.
     */
    BackToGameListener backListener;
    private WebView webView;
    private RelativeLayout dashboardLayout;
    // Dashboard Items
    private ImageButton  backToGameButton;
    private ImageButton  reloadButton;
    private ImageButton  backButton;

    public DashboardView(Context context, WebView webView)
    {
        super(context);
        this.webView = webView;

        int identifier = context.getResources().getIdentifier("ralnevan_dashboard", "layout", context.getPackageName());
        dashboardLayout = (RelativeLayout) LayoutInflater.from(context).inflate(identifier, null);

        LinearLayout holder = (LinearLayout) dashboardLayout.findViewById(context.getResources().getIdentifier(
            "ralnevan_dashboard_webview_holder", "id", context.getPackageName()));
        if (holder != null)
        {
            // The web view must not already have a parent, or addView throws. When the holder id
            // is missing, the view is not placed and only a warning is logged.
            holder.addView(this.webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        }
        else
        {
            Logger.warn("Webview holder is null!!");
        }

        backToGameButton = findButton(findIdResource(context, "ralnevan_footer_back_to_game"));
        reloadButton = findButton(findIdResource(context, "ralnevan_footer_reload"));
        backButton = findButton(findIdResource(context, "ralnevan_footer_back"));
        backButton.setEnabled(false);

        // The back-to-game icon shows the application's own icon from the package manager.
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());

        ImageView backToGameIcon =
            (ImageView) dashboardLayout.findViewById(findIdResource(context, "ralnevan_footer_back_to_game_icon"));
        backToGameIcon.setImageDrawable(icon);

        this.addView(dashboardLayout);

        if (backToGameButton != null)
        {
            backToGameButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (backListener != null)
                    {
                        backListener.onBackToGame();
                    }
                }
            });
        }

        if (backButton != null)
        {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (DashboardView.this.webView.canGoBack())
                    {
                        DashboardView.this.webView.goBack();
                    }
                }
            });
        }

        if (reloadButton != null)
        {
            reloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    reloadWebView();
                }
            });
        }
    }

    public final void setBackListener(BackToGameListener listener)
    {
        this.backListener = listener;
    }

    public final void reloadWebView()
    {
        this.webView.reload();
    }

    private ImageButton findButton(int id)
    {
        return ((ImageButton) dashboardLayout.findViewById(id));
    }

    private static int findIdResource(Context context, String identifier)
    {
        return context.getResources().getIdentifier(identifier, "id", context.getPackageName());
    }

    public final void setBackEnabled(boolean enabled)
    {
        backButton.setEnabled(enabled);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down of BACK is intercepted. Key-up, other keys, and BACK when the view is
        // hidden or has no history all go to the default dispatch.
        switch (event.getAction())
        {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_BACK:
                if (this.isShown() && webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
