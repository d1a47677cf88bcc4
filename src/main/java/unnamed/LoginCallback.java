/*
 * Continues a session reset. When clearing the old session succeeds, the caller's callback becomes
 * the persistent login callback and a new temporary credential is requested, handing off to
 * TemporaryCredentialCallback. If the clear fails, the failure goes straight to the caller's
 * callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.network.SakashoRequest;

final class LoginCallback
implements ApiCallback {
	final LoginManager loginManager;
	final ApiCallback delegate;

	LoginCallback(LoginManager loginManager, ApiCallback delegate) {
		this.loginManager = loginManager;
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(final byte[] body) {
		loginManager.setDelegate(delegate, false);	// replace previous one
		new SakashoRequest()
			.setApiPath("/v1/session/temporary_credential")
			.sendNow(new TemporaryCredentialCallback(loginManager));
	}

	@Override
	public final void onFailure(
		final int responseCode,
		final String message,
		final byte[] body
	) {
		if (delegate != null) {
			delegate.onFailure(responseCode, message, body);
		}
	}

	@Override
	public final int getCallId() {
		// With no caller callback, the call ID falls back to 0.
		return (delegate != null) ? delegate.getCallId() : 0;
	}
}
