/*
 * Runs the login flow through a singleton. initialize must run before startPlatform, makeSureLogin
 * or resetSession, because they read the static instance. A static flag, guarded by the class
 * lock, marks a login in progress: tryStartLoginProcess sets it, and the login-chain callbacks
 * clear it through endLoginProcess when the chain ends. Two callback slots decide who gets the
 * result: a temporary one that takeDelegate hands out once and then clears, and a persistent one
 * that is returned whenever no temporary callback is pending.
 */
package unnamed;

import com.ralnevan.android.Ralnevan;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;

/** オリジンサーバーのセッションを管理するクラスです。 */
public class LoginManager {
	private static LoginManager instance;

	// log tag
	static final String logTag = LoginManager.class.getSimpleName();

	/*
	 * 初期化関連
	 */
	/**
	 * {@link LoginManager} クラスを初期化します。コンストラクタを隠蔽しているので外部から直接
	 * {@link LoginManager} のインスタンスを作成する事は出来ません。
	 */
	public static boolean initialize() {
		// Replaces any earlier instance, dropping its listener and callbacks, and resets the
		// in-progress flag.
		instance = new LoginManager();
		inLoginProcess = false;
		return true;
	}

	private Ralnevan.PlatformListener platformListener;

	/*
	 * singleton constructor (make sure to call initialize first)
	 */
	private LoginManager() {
	}

	/*
	 * Ralnevan SDKのセットアップ
	 */
	public static void startPlatform() {
		SakashoSystem.runBlockingOnMainThread(new Runnable() {
			@Override
			public final void run() {
				// The listener is created, and given a splash-complete event, only on the first
				// call. Later calls only register the same listener again with the current
				// activity.
				if (instance.platformListener == null) {
					instance.platformListener = new LoginPlatformListener(instance);
					/* onSplashComplete starts the actual login */
					instance.platformListener.onSplashComplete();
				}

				Ralnevan.addPlatformListener(SakashoSystem.getActivity(),
						instance.platformListener);
			}
		});
	}

	/*
	 * ログイン関連
	 */
	public static boolean makeSureLogin(final ApiCallback callback, final boolean temporary, final boolean checkLoginStatus) {
		// If checkLoginStatus is false, no flag is taken and the callback is only stored for a
		// later result. If it is true, a call made while a login is running returns false and
		// stores nothing.
		if (checkLoginStatus && !tryStartLoginProcess()) {
			return false;
		}

		SakashoSystem.runOnMainThread(new Runnable() {
			@Override
			public final void run() {
				SakashoSystem.getLogger();
				new StringBuilder("makeSureLogin (").append(temporary).append(", ").append(checkLoginStatus).append(") invoked");

				// The callback is stored on the main thread, after this method has already
				// returned true.
				instance.setDelegate(callback, temporary);

				if (checkLoginStatus) {
					Ralnevan.checkLoginStatus();
				}
			}
		});
		return true;
	}

	public static void resetSession(final ApiCallback callback) {
		SakashoSystem.getLogger();

		SakashoLogin.clearSession(new LoginCallback(instance, callback));
	}

	/* ログイン処理中かどうか */
	private static boolean inLoginProcess;

	/*
	 * ログイン処理中でなければ処理中にして true を返します
	 */
	private static synchronized boolean tryStartLoginProcess() {
		SakashoSystem.getLogger();

		if (inLoginProcess) {
			SakashoSystem.getLogger();
			return false;
		}

		inLoginProcess = true;
		SakashoSystem.getLogger();
		return true;
	}

	public static synchronized boolean isInLoginProcess() {
		SakashoSystem.getLogger();
		new StringBuilder("isInLoginProcess->").append(inLoginProcess);
		return inLoginProcess;
	}

	static synchronized void endLoginProcess() {
		SakashoSystem.getLogger();
		inLoginProcess = false;
	}

	/*
	 * Delegate for login success / failure
	 */
	/*
	 * TemporaryCredentialCallback, SessionCallback から参照されます
	 */
	ApiCallback delegate;

	private ApiCallback temporaryDelegate;

	/**
	 * A temporary callback replaces any earlier temporary one. The persistent slot is set only
	 * when temporary is false.
	 */
	final void setDelegate(final ApiCallback delegate, final boolean temporary) {
		if (temporary) {
			if (this.temporaryDelegate != null) {
				SakashoSystem.getLogger();
				new StringBuilder("Overwriting temporary delegate!: ").append(this.temporaryDelegate).append(" -> ").append(delegate);
			}

			this.temporaryDelegate = delegate;
		} else {
			this.delegate = delegate;
		}
	}

	/**
	 * Example: with temporary callback T and persistent callback P, the first call returns T and
	 * clears it, and the second returns P. P is never cleared here.
	 */
	final ApiCallback takeDelegate() {
		if (this.temporaryDelegate != null) {
			SakashoSystem.getLogger();

			ApiCallback callback = this.temporaryDelegate;
			this.temporaryDelegate = null;
			return callback;
		} else {
			SakashoSystem.getLogger();

			return this.delegate;
		}
	}

	public static void logout(final ApiCallback delegate) {
		// Logout goes through the Ralnevan dialog, so without Ralnevan it fails at once with
		// RALNEVAN_NOT_AVAILABLE.
		if (!SakashoSystem.dependsOnRalnevan()) {
			CallbackUtil.sendError(delegate, ErrorCode.RALNEVAN_NOT_AVAILABLE, null);
			return;
		}
		SakashoSystem.runOnMainThread(new Runnable() {
			@Override
			public final void run() {
				Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
					public final void onSuccess() {
						// On confirmation, the caller's callback receives the result of clearing
						// the session. If the user cancels, it gets LOGOUT_CANCELLED instead.
						SakashoLogin.clearSession(delegate);
					}

					public final void onCancel() {
						CallbackUtil.sendError(
								delegate, ErrorCode.LOGOUT_CANCELLED, null);
					}
				});
			}
		});
	}
}
