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
	 * Sets up LoginManager under Ralnevan. Without Ralnevan there is nothing to
	 * set up.
	 *
     * @return true if the login setup succeeded, or false otherwise.
     */
    public static boolean initialize() {
		if (SakashoSystem.dependsOnRalnevan()) {
			// The boolean returned by LoginManager.initialize is passed straight through.
			return LoginManager.initialize();
		}
		return true;
	}

    /**
	 * Sets up the Ralnevan platform listener; the first call starts the login.
	 * Does nothing without Ralnevan.
	 */
    public static void startPlatform() {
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
		boolean started = doLogin(callback, false, true /*checkLoginStatus*/);
		if (!started) {
			CallbackUtil.sendError(callback, ErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
		}
	}

    /**
	 * Attempts to log in, allowing the login UI to be shown.
	 *
	 * @param callback Called with the result of the login.
	 * @param temporary Whether the callback serves this login only.
     * @return the result of the login attempt
	 */
    public static boolean loginAndNotify(ApiCallback callback, boolean temporary) {
		// The caller's flag goes in as temporary; checkLoginStatus is always true here.
		return doLogin(callback, temporary, true);
	}

    /**
	 * Without Ralnevan the callback gets {@link ErrorCode#RALNEVAN_NOT_AVAILABLE}
	 * and true is returned.
	 */
    private static boolean doLogin(final ApiCallback callback, final boolean temporary, final boolean checkLoginStatus) {
		boolean started;
		if (!SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(callback, ErrorCode.RALNEVAN_NOT_AVAILABLE, null);
			// True here keeps callers from reporting ANOTHER_PROCESS_IN_PROGRESS on top of the
			// error just sent.
			started = true;
		} else {
			started = LoginManager.makeSureLogin(callback, temporary, checkLoginStatus);
		}
		return started;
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
	 * Keeps the callback for the results of later logins, without starting one.
	 *
	 * @param callback Called with the result of each login.
	 */
    public static void setLoginHandler(ApiCallback callback) {
		// The result is dropped, so this never sends ANOTHER_PROCESS_IN_PROGRESS.
		doLogin(callback, false, false);
	}

    /**
	 * Logs out the current user through Ralnevan's logout dialog.
	 *
     * @param callback Gets {@link ErrorCode#RALNEVAN_NOT_AVAILABLE} without Ralnevan.
	 */
    public static void logout(ApiCallback callback) {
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

    public static boolean isInLoginProcess() {
		return LoginManager.isInLoginProcess();
	}

    /**
     * This is bound from the "sakasho" library loaded in the static block above.
     */
    public native static void updateSessionId(String sessionId);

}
