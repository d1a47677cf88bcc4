package com.ralnevan.unity.core.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.ralnevan.unity.core.ui.AlertDialog;

/**
 * Dialogs and sizes for the plug-in views. Alert and confirm use the plug-in's own AlertDialog and
 * must be called on the UI thread.
 */
public final class DisplayUtils
{
    public static boolean shouldIgnoreUrl(String url)
    {
        return StringUtils.isEmpty(url);
    }

    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener ok)
    {
        showConfirm(context, title, message, ok, null);
    }

    /**
     * OK is button1 and Cancel button2; without a cancel listener only OK is shown.
     */
    public static void showConfirm(Context context, String title, String message,
        final DialogInterface.OnClickListener ok, final DialogInterface.OnClickListener cancel)
    {
        AlertDialog.DialogOptions options = new AlertDialog.DialogOptions();
        options.title = title;
        options.message = message;
        options.button1Text = context.getString(android.R.string.ok);
        options.button1Listener = new AlertDialog.ButtonCallback() {
            @Override
            public void onClick2()
            {
                ok.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        };
        if (cancel != null)
        {
            options.button2Text = context.getString(android.R.string.cancel);
            options.button2Listener = new AlertDialog.ButtonCallback() {
                @Override
                public void onClick2()
                {
                    cancel.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                }
            };
        }
        new AlertDialog(context, options).show();
    }

    /**
     * Uses the screen's density, so no Context is needed.
     */
    public static int dpToPx(int dp)
    {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getDialogTheme(Context context)
    {
        return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }
}
