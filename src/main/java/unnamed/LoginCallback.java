package unnamed;

import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Used by resetSession. Once the reset succeeds, it installs the caller as the persistent delegate
 * and restarts the temporary-credential flow.
 */
final class LoginCallback
implements ApiCallback {
	final LoginManager loginManager;
	final ApiCallback delegate;

	LoginCallback(LoginManager loginManager, ApiCallback delegate) {
		this.loginManager = loginManager;
		this.delegate = delegate;
	}

	@Override
	public final void/* void */ onSuccess(final byte[]/* in */body) {
		loginManager.setDelegate(delegate, false);	// replace previous one
		new SakashoRequest()
			.setApiPath("/v1/session/temporary_credential")
			.sendNow(new TemporaryCredentialCallback(loginManager));
	}

	@Override
	public final void/* void */ onFailure(
		final int/* in */responseCode,
		final String/* in */message,
		final byte[] /* in */body
	) {
		// A failure goes straight to the caller and leaves the stored delegates and the
		// in-progress flag unchanged.
		if (delegate != null) {
			delegate.onFailure(responseCode, message, body);
		}
	}

	@Override
	public final int/* returned */getCallId() {
		return (delegate != null) ? delegate.getCallId() : 0;
	}
}
