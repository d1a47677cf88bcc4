package jp.obtarel.sakasho.core.aoitsuru;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.ApiCallback;
import unnamed.CallbackUtil;
import unnamed.ErrorCode;
import unnamed.LoginManager;
import unnamed.Strings;

public class SakashoLogin {

    private static final String TAG = SakashoLogin.class.getSimpleName();

    static {
		try {
			// A failed load is caught so the class still loads; updateSessionId then throws
			// UnsatisfiedLinkError when called.
			System.loadLibrary("sakasho");
		} catch (UnsatisfiedLinkError e) {
			SakashoSystem.getLogger();
		}
    }

    private SakashoLogin() {
    }

    /**
	 * Returns whether the user is logged in. Without Ralnevan the user always
	 * counts as logged in.
	 *
     * @return true if the user is logged in, or false otherwise.
     */
    public static boolean isLoggedIn() {
		if (SakashoSystem.dependsOnRalnevan()) {
			// The boolean returned by LoginManager.initialize is passed straight through as the
			// login state.
			return LoginManager.initialize();
		}
		return true;
	}

    /**
	 * Logs out the current user through Ralnevan. Does nothing without Ralnevan.
	 */
    public static void logout() {
		if (SakashoSystem.dependsOnRalnevan()) {
			LoginManager.startPlatform();
		} else {
			SakashoSystem.getLogger();
		}
	}

    /**
	 * Attempts to log in, allowing the login UI to be shown.
	 *
	 * @param callback Gets {@link ErrorCode#ANOTHER_PROCESS_IN_PROGRESS} when the
	 *            login could not be started.
	 */
    public static void login(ApiCallback callback) {
		// Without Ralnevan doLogin returns true, so the callback gets only RALNEVAN_NOT_AVAILABLE and
		// never this second error as well.
		boolean loginInProgress = doLogin(callback, false, true /*showLoginUi*/);
		if (!loginInProgress) {
			CallbackUtil.sendError(callback, ErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
		}
	}

    /**
	 * Attempts to log in, allowing the login UI to be shown.
	 *
	 * @param callback Called with the result of the login.
	 * @param showLoginUi Passed on as the second login flag.
     * @return the result of the login attempt
	 */
    public static boolean loginAndNotify(ApiCallback callback, boolean showLoginUi) {
		// The caller's flag goes in as showNewInstallDialog; the login UI flag is always true
		// here.
		boolean firstTimeLogin = doLogin(callback, showLoginUi, true);
		return firstTimeLogin;
	}

    /**
	 * Without Ralnevan the callback gets {@link ErrorCode#RALNEVAN_NOT_AVAILABLE}
	 * and true is returned.
	 */
    private static boolean doLogin(final ApiCallback callback, final boolean showNewInstallDialog, final boolean showLoginUi) {
		boolean firstTimeLogin;
		if (!SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(callback, ErrorCode.RALNEVAN_NOT_AVAILABLE, null);
			// True here keeps callers from reporting ANOTHER_PROCESS_IN_PROGRESS on top of the
			// error just sent.
			firstTimeLogin = true;
		} else {
			firstTimeLogin = LoginManager.makeSureLogin(callback, showNewInstallDialog, showLoginUi);
		}
		return firstTimeLogin;
	}

    /**
	 * Refreshes the user login through Ralnevan.
	 *
	 * @param callback Gets {@link ErrorCode#RALNEVAN_NOT_AVAILABLE} without Ralnevan.
	 */
    public static void refreshLogin(ApiCallback callback) {
		if (!SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(callback, ErrorCode.RALNEVAN_NOT_AVAILABLE, null);
		} else {
			LoginManager.resetSession(callback);
		}
	}

    /**
	 * Attempts to log in without showing the login UI.
	 *
	 * @param callback Called with the result of the login.
	 */
    public static void loginSilently(ApiCallback callback) {
		// The result is dropped, so a silent login never sends ANOTHER_PROCESS_IN_PROGRESS.
		doLogin(callback, false, false);
	}

    /**
	 * Verifies the current login through Ralnevan.
	 *
     * @param callback Gets {@link ErrorCode#RALNEVAN_NOT_AVAILABLE} without Ralnevan.
	 */
    public static void verifyLogin(ApiCallback callback) {
		if (!SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(callback, ErrorCode.RALNEVAN_NOT_AVAILABLE, null);
		} else {
			LoginManager.logout(callback);
		}
	}

    /**
	 * Resets the HTTP client and the final game id, then reports success with
	 * an empty body.
	 *
	 * @param  callback may be null
	 */
    public static void clearSession(ApiCallback callback) {
		SakashoRequest.resetClient();
		SakashoSystem.setFinalGameId(null);
		// With a null callback both resets still happen; only the report is skipped.
		if (callback != null) {
			callback.onSuccess(Strings.EMPTY_BYTES);
		}
	}

    public static boolean isSessionValid() {
		return LoginManager.isInLoginProcess();
	}

    /**
     * This is bound from the "sakasho" library loaded in the static block above.
     */
    public native static void updateSessionId(String sessionId);

}
