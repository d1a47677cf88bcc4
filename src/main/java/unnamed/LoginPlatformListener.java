/*
 * Turns Ralnevan platform events into steps of the login chain. Once the splash has finished and a
 * login state is known, login-required opens the login dialog on the main thread, and
 * login-complete requests a temporary credential. Cancel and error end the login at once: the
 * pending callback is taken, the in-progress flag is cleared, and the callback gets the error.
 */
package unnamed;

import com.ralnevan.android.Ralnevan;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Drives the login from Ralnevan platform events. Login proceeds only once the splash has finished
 * and a login state is known; the two may arrive in either order.
 */
final class LoginPlatformListener implements Ralnevan.PlatformListener {
	final LoginManager loginManager;

	LoginPlatformListener(LoginManager loginManager) {
		this.loginManager = loginManager;
		splashDone = false;
		loginState = 0;
	}

	/* 0 = not known, 1 = login required, 2 = login success */
	private int loginState;

	private boolean splashDone;

	@Override
	public final void onSplashComplete() {
		SakashoSystem.getLogger();
		Ralnevan.hideSplashScreen();
		// splashDone flips only once, so a repeated splash event does not run the state handling
		// again. hideSplashScreen is still called every time.
		if (!splashDone) {
			splashDone = true;
			handleLoginState();
		}
	}

	public final void onLoginRequired() {
		SakashoSystem.getLogger();
		loginState = 1;
		handleLoginState();
	}

	public final void onLoginError(com.ralnevan.android.Error error) {
		SakashoSystem.getLogger();
		ApiCallback delegate = loginManager.takeDelegate();
		LoginManager.endLoginProcess();
		ErrorNotifier.notifyError(delegate, error);
	}

	public final void onLoginComplete(String userId) {
		SakashoSystem.getLogger();
		loginState = 2;
		handleLoginState();
	}

	public final void onLoginCancel() {
		ApiCallback delegate = loginManager.takeDelegate();
		LoginManager.endLoginProcess();
		CallbackUtil.sendError(delegate, ErrorCode.LOGIN_CANCELLED, null);
	}

	/**
	 * Example: if onLoginComplete arrives before the splash, it sets state 2 and returns here. The
	 * later onSplashComplete comes back in and sends the credential request.
	 */
	private void handleLoginState() {
		SakashoSystem.getLogger();

		if (!splashDone) {
			return;
		} else if (loginState == 1) {
			SakashoSystem.getLogger();
			SakashoSystem.runOnMainThread(
				new Runnable() {
					@Override
					public final void run() {
						Ralnevan.showLoginDialog();	/* 結果はデリゲートで受け取る */
					}
				}
			);
		} else if (loginState == 2) {
			SakashoSystem.getLogger();
			new SakashoRequest()
				.setApiPath("/v1/session/temporary_credential")
				.sendNow(new TemporaryCredentialCallback(loginManager));
		}
	}
}
