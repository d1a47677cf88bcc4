/*
 * Reads the reply from /v1/session/temporary_credential and passes the credential to Ralnevan
 * Auth, together with an AuthorizeTokenCallback that carries both values on to the session
 * request. A parse failure or an HTTP failure ends the login here: the pending callback is taken,
 * the in-progress flag is cleared, and the error is delivered.
 */
package unnamed;

import com.ralnevan.android.social.common.Auth;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the first step after login. It reads the temporary credential and the session ID and
 * hands them to Ralnevan Auth for authorization.
 */
final class TemporaryCredentialCallback implements ApiCallback {
	final LoginManager loginManager;

	TemporaryCredentialCallback(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	@Override
	public final void onSuccess(byte[] data) {

		String text = Strings.toUtf8String(data);

		String temporaryCredential = null;
		String requestTokenSessionId = null;

		// Parse
		try {
			JSONObject sessionResponseJSON = new JSONObject(text);
			// Both keys are required. getString throws when either is missing, so a reply without
			// request_token_session_id also lands in the parse-failure branch.
			temporaryCredential = sessionResponseJSON
					.getString("temporary_credential");
			requestTokenSessionId = sessionResponseJSON
					.getString("request_token_session_id");
		} catch (JSONException e) {
			// Parse failed
			ApiCallback delegate = loginManager.takeDelegate();
			LoginManager.endLoginProcess();
			// The full response text is put into the error message.
			CallbackUtil.sendError(delegate, "Can't parse response JSON: "
					+ text);
			return;
		}

		SakashoSystem.getLogger();
		new StringBuilder("authorizeToken(").append(temporaryCredential).append(")");
		// The in-progress flag stays set; AuthorizeTokenCallback and then SessionCallback clear it
		// when the chain ends.
		Auth.authorizeToken(
			temporaryCredential,
			new AuthorizeTokenCallback(loginManager, temporaryCredential, requestTokenSessionId));
	}

	@Override
	public final void onFailure(
		final int responseCode,
		final String message,
		final byte[] body
	) {
		ApiCallback delegate = loginManager.takeDelegate();
		LoginManager.endLoginProcess();
		if (delegate != null) {
			delegate.onFailure(responseCode, message, body);
		}
	}

	@Override
	public final int getCallId() {
		// Reads the persistent callback so that the call ID lookup does not use up a temporary
		// one.
		return (loginManager.delegate != null)
				? loginManager.delegate.getCallId() : 0;
	}
}
