/*
 * Runs bridge commands against a GameWebView held as this command's game object, and chooses the
 * action from the command name: create, attach or detach, close, history queries and navigation,
 * pause, resume, reload, refresh, or an error page. On create, a new view gets a CommandWebHandler
 * tied to this command, so its page events come back through this command's callbacks. The view
 * can also be shown at once. createContainer wraps the view in a FrameLayout sized from the size
 * or margin params. showContainer then puts that container in a full-screen Dialog or adds it over
 * the activity content. The view's extras map records PARENT_VIEW and PARENT_DIALOG, which later
 * commands read to recolor, refresh or dismiss the host.
 */
package com.ralnevan.unity.core.bridge.impl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnevan.unity.core.common.BridgeKeys;
import com.ralnevan.unity.core.common.Logger;
import com.ralnevan.unity.core.util.ConfigReader;
import com.ralnevan.unity.core.util.DisplayUtils;
import com.ralnevan.unity.core.bridge.Command;
import com.ralnevan.unity.core.bridge.CommandException;
import com.ralnevan.unity.core.bridge.CommandResult;
import com.ralnevan.unity.core.ui.CommandWebHandler;
import com.ralnevan.unity.core.ui.GameWebView;

import org.json.JSONObject;

public class CmdWebView extends Command
{
    /**
     * Lazily created by addProgressBar and then reused, so every container built by this command
     * instance shares one bar.
     */
    ProgressBar progressBar;

    /**
     * Create is the only command that runs without an existing view; any other command logs and
     * returns RESULT_ERROR when the game object is null. Unmatched names throw CommandException.
     * The can-go-back branch returns its answer in retValue, and the remaining branches return
     * RESULT_OK.
     */
    @Override
    @SuppressLint("NewApi")
    public CommandResult execute() throws Exception
    {
        GameWebView webView = (GameWebView) getGameObject();

        // update webview background for its parent view
        if (webView != null && hasParam(BridgeKeys.BG_COLOR))
        {
            // Runs before dispatch, so any command that carries BG_COLOR recolors the current
            // container, found through the PARENT_VIEW extra that showContainer stores.
            Object obj = webView.getExtra("PARENT_VIEW");
            if (obj != null && obj instanceof ViewGroup)
            {
                ((ViewGroup) obj).setBackgroundColor(Color.parseColor(ConfigReader.getString(params, BridgeKeys.BG_COLOR, "")));
            }
        }
        // Tested ahead of the null check so that it can create the view. If a view already exists,
        // it is reused and only the URL is loaded again.
        if (isCommand(BridgeKeys.ACTION_CREATE))
        {
            // create
            if (webView == null)
            {
                webView = new GameWebView(activity);
                setGameObject(webView);
                webView.setEventHandler(new CommandWebHandler(this));
                // Without SHOW_ON_CREATE the view has no parent until a later attach command.
                if (getBoolean(BridgeKeys.SHOW_ON_CREATE))
                {
                    ViewGroup container = createContainer(webView);
                    showContainer(webView, container);
                }
            }
            // A missing URL becomes an empty string, which still passes through
            // GameWebView.loadUrl and its ignore check.
            webView.loadUrl(ConfigReader.getString(params, BridgeKeys.URL, ""));
            return RESULT_OK;
        }
        else if (webView == null)
        {
            Logger.log("GameObj is null. GameObjName = " + gameObjName);

            return RESULT_ERROR;
        }
        else if (isCommand(BridgeKeys.ACTION_ATTACH))
        {
            // attach or detach
            attachWebView(webView, getBoolean(BridgeKeys.ATTACH));
        }
        else if (isCommand(BridgeKeys.ACTION_CLOSE))
        {
            // Detach and close
            closeWebView(webView);
        }
        else if (isCommand(BridgeKeys.ACTION_CAN_GO_BACK))
        {
            // can go back
            CommandResult ret = new CommandResult();
            // The boolean is sent back as the string true or false.
            ret.retValue = Boolean.toString(webView.canGoBack());

            return ret;
        }
        else if (isCommand(BridgeKeys.ACTION_PAUSE))
        {
            // pause
            webView.onPause();
        }
        else if (isCommand(BridgeKeys.ACTION_RESUME))
        {
            // resume
            webView.onResume();
        }
        else if (isCommand(BridgeKeys.ACTION_RELOAD))
        {
            // reload
            webView.reload();
        }
        else if (isCommand(BridgeKeys.ACTION_REFRESH))
        {
            // re-apply immersive full-screen mode and redraw
            if (webView != null)
            {
                // Acts only when the view was shown in dialog mode, because showContainer sets
                // PARENT_DIALOG only there; a view added to the activity content is left
                // untouched.
                final Dialog dialog = (Dialog) webView.getExtra("PARENT_DIALOG");
                if (dialog != null)
                {
                    // A final copy is needed because webView may be reassigned above, and the
                    // anonymous Runnable can only capture a final variable.
                    final GameWebView current = webView;
                    // The Handler is bound to the calling thread's looper. After 500 ms it
                    // re-applies the immersive flags, then invalidates the dialog decor view, the
                    // view's parent and the view itself.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                            dialog.getWindow().getDecorView().invalidate();
                            ViewGroup parent = (ViewGroup) current.getParent();
                            if (parent != null)
                            {
                                parent.invalidate();
                            }
                            current.invalidate();
                        }
                    }, 500);
                }
            }
        }
        else if (isCommand(BridgeKeys.ACTION_GO_BACK))
        {
            // go back
            webView.goBack();
        }
        else if (isCommand(BridgeKeys.ACTION_LOAD_ERROR_PAGE))
        {
            // load error page
            loadErrorPage(webView);
        }
        else
        {
            // Reached for any command name not matched above.
            throw new CommandException(this);
        }

        return RESULT_OK;
    }

    /**
     * Detaches the view from its container or dialog first, then removes the game object, and
     * destroys the WebView last.
     */
    protected final void closeWebView(GameWebView webView)
    {
        attachWebView(webView, false);
        removeGameObject();
        webView.destroy();
    }

    /**
     * Attaching builds a new container every time. Any current parent is torn down through
     * detachWebView, then createContainer and showContainer rebuild the host from this command's
     * params. Attaching twice therefore re-applies size, margin, color and progress settings.
     */
    protected void attachWebView(GameWebView webView, boolean attach)
    {
        if (attach)
        {
            ViewGroup oldCon = (ViewGroup) webView.getParent();
            if (oldCon != null)
            {
                detachWebView(webView);
            }

            ViewGroup container = createContainer(webView);
            showContainer(webView, container);
        }
        else
        {
            detachWebView(webView);
        }
    }

    /**
     * The USE_DIALOG flag comes from the current command's params. In dialog mode the
     * PARENT_DIALOG dialog is dismissed and the container emptied. Otherwise the container is
     * emptied and removed from its own parent. A view with no parent is left alone.
     */
    private void detachWebView(GameWebView webView)
    {
        ViewGroup conv = (ViewGroup) webView.getParent();
        if (conv != null)
        {
            boolean useDialog = getBoolean(BridgeKeys.USE_DIALOG);
            if (useDialog)
            {
                Dialog d = (Dialog) webView.getExtra("PARENT_DIALOG");
                d.dismiss();
                // Emptying the container frees the web view and the shared progress bar, so both
                // can be added to a new container later.
                conv.removeAllViews();
                if (Logger.isEnabled())
                {
                    Logger.log("Dialog dismiss");
                }
            }
            else
            {
                conv.removeAllViews();
                final ViewManager parent = (ViewManager) conv.getParent();
                parent.removeView(conv);
            }
        }
    }

    /**
     * Missing params become empty strings. For example, title Offline and message Retry later
     * render as the body text Offline:Retry later, loaded as UTF-8 HTML with a null base URL.
     */
    protected void loadErrorPage(GameWebView webView)
    {
        String title = ConfigReader.getString(params, BridgeKeys.ERROR_TITLE, "");
        String content = ConfigReader.getString(params, BridgeKeys.ERROR_MESSAGE, "");

        String html = buildErrorHtml(title, content);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Picks the layout in priority order: SIZE over MARGIN, and with neither the view fills the
     * container, centered. The web view must have no parent here, because addView throws
     * IllegalStateException for a view that already has one; attachWebView detaches first for this
     * reason.
     */
    protected ViewGroup createContainer(GameWebView webView)
    {
        FrameLayout container = new FrameLayout(activity);
        if (hasParam(BridgeKeys.BG_COLOR))
        {
            container.setBackgroundColor(Color.parseColor(ConfigReader.getString(params, BridgeKeys.BG_COLOR, "")));
        }

        // Added before the web view, so the FrameLayout draws the web view above the bar.
        if (getBoolean(BridgeKeys.SHOW_PROGRESS))
        {
            addProgressBar(webView, container);
        }

        // Gravity takes effect only in the SIZE branch.
        final int gravity = ConfigReader.getInt(params, BridgeKeys.GRAVITY);
        if (hasParam(BridgeKeys.SIZE))
        {
            final JSONObject rect = ConfigReader.getJSONObject(params, BridgeKeys.SIZE);
            int realW = ConfigReader.getInt(rect, BridgeKeys.WIDTH);
            int realH = ConfigReader.getInt(rect, BridgeKeys.HEIGHT);

            final int w;
            // Sizes are in dp and converted to pixels. Zero or negative means match the parent, so
            // a width of 320 and a height of 0 give a view 320 dp wide and full height, placed by
            // GRAVITY.
            if (realW > 0)
            {
                w = DisplayUtils.dpToPx(realW);
            }
            else
            {
                w = FrameLayout.LayoutParams.MATCH_PARENT;
            }

            final int h;
            if (realH > 0)
            {
                h = DisplayUtils.dpToPx(realH);
            }
            else
            {
                h = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            if (Logger.isEnabled())
            {
                Logger.logf("webView size w=%s,h=%s, g=%s", w, h, gravity);
            }

            container.addView(webView, new FrameLayout.LayoutParams(w, h, gravity));
        }
        else if (hasParam(BridgeKeys.MARGIN))
        {
            // Margins in dp inset a full-size view from each edge; for example, left 10 and right
            // 10 make it 20 dp narrower than the container.
            final JSONObject rect = ConfigReader.getJSONObject(params, BridgeKeys.MARGIN);
            int l = ConfigReader.getInt(rect, BridgeKeys.LEFT);
            int t = ConfigReader.getInt(rect, BridgeKeys.TOP);
            int r = ConfigReader.getInt(rect, BridgeKeys.RIGHT);
            int b = ConfigReader.getInt(rect, BridgeKeys.BOTTOM);
            int w = FrameLayout.LayoutParams.MATCH_PARENT;
            int h = FrameLayout.LayoutParams.MATCH_PARENT;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.NO_GRAVITY);
            lp.setMargins(DisplayUtils.dpToPx(l), DisplayUtils.dpToPx(t), DisplayUtils.dpToPx(r), DisplayUtils.dpToPx(b));
            webView.setLayoutParams(lp);
            container.addView(webView, lp);
        }
        else
        {
            container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        return container;
    }

    @SuppressLint("NewApi")
    private void showContainer(GameWebView webView, ViewGroup container)
    {
        // PARENT_VIEW is recorded first so later commands can recolor this container. A container
        // that already has a parent is only made visible.
        webView.putExtra("PARENT_VIEW", container);

        if (container.getParent() != null)
        {
            container.setVisibility(View.VISIBLE);
        }
        else if (getBoolean(BridgeKeys.USE_DIALOG))
        {
            Dialog d = new Dialog(activity, DisplayUtils.getDialogTheme(activity));
            // A non-focusable window does not take key focus, so key events such as back go to the
            // focusable window behind the dialog.
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // immersive full-screen mode
                d.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.getWindow().setGravity(Gravity.TOP);
            d.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            d.show();
            // Stored so detachWebView can dismiss the dialog and the refresh command can re-apply
            // the immersive flags.
            webView.putExtra("PARENT_DIALOG", d);
            if (Logger.isEnabled())
            {
                Logger.log("show Dialog");
            }
        }
        else
        {
            activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The bar is created once and handed to the web view on each call, then added centered at 32
     * dp square. It must have no parent at that point; detachWebView's removeAllViews frees it
     * from the old container.
     */
    protected final void addProgressBar(GameWebView webView, FrameLayout container)
    {
        if (progressBar == null)
        {
            progressBar = new ProgressBar(activity);
            progressBar.setVisibility(View.VISIBLE);
            Drawable drawable =
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Color.TRANSPARENT, Color.TRANSPARENT });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                progressBar.setBackground(drawable);
            }
            else
            {
                progressBar.setBackgroundDrawable(drawable);
            }
        }

        webView.setProgressBar(progressBar);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(32), DisplayUtils.dpToPx(32));
        lp.gravity = Gravity.CENTER;
        container.addView(progressBar, lp);
    }

    /**
     * Title and content are appended as given, joined by a colon inside the body. The viewport
     * meta locks the zoom at scale 1.0, and the Cache-Control meta sets max-age to 0.
     */
    static String buildErrorHtml(String title, String content)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta name=\"viewport\" ");
        sb
            .append("content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        sb.append("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\">");
        sb.append("<title>Error</title>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append(title).append(":").append(content);
        sb.append("</body></html>");
        return sb.toString();
    }
}
