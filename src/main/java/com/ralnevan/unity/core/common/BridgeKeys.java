package com.ralnevan.unity.core.common;

/**
 * Names shared with the game: the actions and parameter keys it sends to a command, and the
 * events it receives (each event is the name of the game object's method that gets it).
 */
public final class BridgeKeys
{
    // actions
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_ATTACH = "attach";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_CAN_GO_BACK = "canGoBack";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_RELOAD = "reload";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_GO_BACK = "goBack";
    public static final String ACTION_LOAD_ERROR_PAGE = "loadErrorPage";

    // parameters
    public static final String URL = "url";
    public static final String BG_COLOR = "bgColor";
    public static final String SHOW_ON_CREATE = "showOnCreate";
    public static final String ATTACH = "attach";
    public static final String USE_DIALOG = "useDialog";
    public static final String SHOW_PROGRESS = "showProgress";
    public static final String ERROR_TITLE = "errorTitle";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String GRAVITY = "gravity";
    public static final String SIZE = "size";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String MARGIN = "margin";
    public static final String LEFT = "left";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";

    // events
    public static final String EVENT_PAGE_STARTED = "OnPageStarted";
    public static final String EVENT_OVERRIDE_URL = "OnOverrideUrl";
    public static final String EVENT_PAGE_FINISHED = "OnPageFinished";
    public static final String EVENT_RECEIVED_ERROR = "OnReceivedError";

    /** A page that navigates to a URL starting with this hands the URL to the game. */
    public static final String CALLBACK_SCHEME = "unity:";
}
