/*
 * Builds a custom alert from the ralnevan_alertdialog layout, found by name at runtime, and hosts
 * it in a full-screen, non-focusable Dialog. The constructor does all the setup. It inflates the
 * layout and wraps it in a FrameLayout with 30 dp margins, then creates the dialog. It hides the
 * title panel, the message and each button whose text is empty, and wires each visible button to
 * dismiss the dialog before calling its callback. Callers then use show, dismiss, isShowing and
 * refresh on the finished dialog.
 */
package com.ralnevan.unity.core.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevan.unity.core.util.DisplayUtils;
import com.ralnevan.unity.core.util.StringUtils;

/**
 * Custom alert dialog built from the "ralnevan_alertdialog" layout, shown in a
 * full-screen Dialog with up to three buttons.
 */
public final class AlertDialog
{
    private final Context context;
    /**
     * Kept by reference. Button clicks read their callback fields at click time, so a callback
     * replaced after construction still takes effect.
     */
    private final DialogOptions options;

    /**
     * findViewByName searches only inside this inflated view.
     */
    private View contentView;
    private FrameLayout container;
    private Dialog dialog;

    private static String DEFAULT_BACKGROUND_COLOR = "#2C2C2C";

    /**
     * An empty text field hides the matching part of the dialog.
     */
    public static final class DialogOptions
    {
        public String title;
        public String message;
        public String button1Text;
        public String button2Text;
        public String button3Text;
        public ButtonCallback button1Listener;
        public ButtonCallback button2Listener;
        public ButtonCallback button3Listener;
        public String backgroundColor;
        /**
         * 0 -> full width, > 0 -> customized width
         */
        public int width = 0;
        /**
         * 0 -> wrap content, > 0 -> customized height
         */
        public int height = 0;
        /**
         * 0 -> hide
         */
        public int iconResId = 0;
    }

    public interface ButtonCallback
    {
        /**
         * Called after the dialog has been dismissed.
         */
        void onClick2();
    }

    public AlertDialog(Context ctx, DialogOptions options)
    {
        this.context = ctx;
        this.options = options;

        // Looked up by name in the app's own package, so the layout and every id used below must
        // exist in the hosting app's resources; getIdentifier returns 0 for a missing name.
        int layoutId = findResourceId("ralnevan_alertdialog", "layout");
        contentView = LayoutInflater.from(this.context).inflate(layoutId, null);

        //
        // Create custom alert dialog
        //
        container = new FrameLayout(this.context);
        // Without a color the outer container keeps no background.
        if (!StringUtils.isEmpty(this.options.backgroundColor))
        {
            container.setBackgroundColor(Color.parseColor(this.options.backgroundColor));
        }
        // container as fullsceen
        int w = options.width > 0 ? options.width : FrameLayout.LayoutParams.MATCH_PARENT;
        // Width and height are used as raw pixels, unlike the dp margins below. For example, width
        // 600 and height 0 give a 600 px wide panel that wraps its content, centered inside the
        // margins.
        int h = options.height > 0 ? options.height : FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        int m = DisplayUtils.dpToPx(30);
        flp.setMargins(m, m, m, m);
        container.addView(contentView, flp);

        this.dialog = new Dialog(this.context, DisplayUtils.getDialogTheme(this.context));
        // A non-focusable window does not take key focus, so key events go to the window beneath
        // the dialog.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // immersive full-screen mode
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        this.dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.dialog.getWindow().setGravity(Gravity.TOP);
        this.dialog.setContentView(container);

        // top panel
        LinearLayout topPanel = (LinearLayout) findViewByName("ralnevan_topPanel");
        ImageView icon = (ImageView) findViewByName("ralnevan_icon");
        TextView title = (TextView) findViewByName("ralnevan_alertTitle");
        ImageView divider = (ImageView) findViewByName("ralnevan_titleDivider");

        // With no title the whole top panel is hidden. With a title, the icon appears only when
        // iconResId is non-zero.
        if (StringUtils.isEmpty(this.options.title))
        {
            icon.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            topPanel.setVisibility(View.GONE);
        }
        else
        {
            title.setText(this.options.title);
            if (this.options.iconResId != 0)
            {
                icon.setImageResource(this.options.iconResId);
            }
            else
            {
                icon.setVisibility(View.GONE);
            }
        }

        LinearLayout lcontent = (LinearLayout) findViewByName("ralnevan_contentPanel");
        ScrollView scrollView = (ScrollView) findViewByName("ralnevan_scrollView");
        scrollView.setFocusable(false);
        TextView msg = (TextView) findViewByName("ralnevan_message");
        if (StringUtils.isEmpty(this.options.message))
        {
            msg.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            lcontent.setVisibility(View.GONE);
        }
        else
        {
            msg.setText(this.options.message);
        }

        Button button1 = (Button) findViewByName("ralnevan_button1");
        Button button2 = (Button) findViewByName("ralnevan_button2");
        Button button3 = (Button) findViewByName("ralnevan_button3");
        // Bit mask of visible buttons: 1 for button1, 2 for button2 and 4 for button3. For
        // example, only button2 gives 2, while buttons 1 and 3 give 5.
        int level = 0;
        if (StringUtils.isEmpty(this.options.button1Text))
        {
            button1.setVisibility(View.GONE);
        }
        else
        {
            level |= 1;
            button1.setText(this.options.button1Text);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The dialog is dismissed even when no callback is set, and before the
                    // callback runs.
                    dialog.dismiss();
                    if (options.button1Listener != null)
                    {
                        options.button1Listener.onClick2();
                    }
                }
            });
        }
        if (StringUtils.isEmpty(this.options.button2Text))
        {
            button2.setVisibility(View.GONE);
        }
        else
        {
            level |= 2;
            button2.setText(this.options.button2Text);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    if (options.button2Listener != null)
                    {
                        options.button2Listener.onClick2();
                    }
                }
            });
        }
        if (StringUtils.isEmpty(this.options.button3Text))
        {
                button3.setVisibility(View.GONE);
        }
        else
        {
            level |= 4;
            button3.setText(this.options.button3Text);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    if (options.button3Listener != null)
                    {
                        options.button3Listener.onClick2();
                    }
                }
            });
        }

        // Only a lone button is re-laid out; two or three visible buttons keep the layout as
        // inflated.
        if (level == 1)
        {
            layoutSingleButton(button1);
        }
        else if (level == 2)
        {
            layoutSingleButton(button2);
        }
        else if (level == 4)
        {
            layoutSingleButton(button3);
        }
    }

    public final boolean isShowing()
    {
        return this.dialog.isShowing();
    }

    public final void dismiss()
    {
        this.dialog.dismiss();
    }

    @SuppressLint("NewApi")
    public final void refresh()
    {
        // new Handler() binds to the calling thread's looper, so refresh must be called from a
        // thread that has one, such as the UI thread. After 500 ms it re-applies the immersive
        // flags and redraws.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run()
            {
                if (dialog != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    dialog.getWindow().getDecorView().invalidate();
                }

                if (container != null)
                {
                    container.invalidate();
                }
            }
        }, 500);
    }

    public final void show()
    {
        this.dialog.show();
    }

    public final DialogOptions getOptions()
    {
        return this.options;
    }

    //
    // Private Methods
    //
    private void layoutSingleButton(Button btn)
    {
        // The cast requires the button's parent in the layout to be a LinearLayout. Half weight
        // plus the two visible spacers puts the button in the middle.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) btn.getLayoutParams();
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.weight = 0.5f;
        btn.setLayoutParams(p);
        // The spacers are optional; a layout without them just leaves the button at half weight.
        View leftSpacer = this.findViewByName("ralnevan_leftSpacer");
        if (leftSpacer != null)
        {
            leftSpacer.setVisibility(View.VISIBLE);
        }
        View rightSpacer = this.findViewByName("ralnevan_rightSpacer");
        if (rightSpacer != null)
        {
            rightSpacer.setVisibility(View.VISIBLE);
        }
    }

    private int findResourceId(String identifier, String typeName)
    {
        Resources r = this.context.getResources();
        return r.getIdentifier(identifier, typeName, this.context.getPackageName());
    }

    /**
     * Returns null when the id does not exist inside the inflated content view.
     */
    private View findViewByName(String identifier)
    {
        int resId = this.findResourceId(identifier, "id");
        return this.contentView.findViewById(resId);
    }
}
