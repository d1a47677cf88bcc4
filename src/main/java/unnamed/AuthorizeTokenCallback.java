/*
 * After Ralnevan Auth approves the temporary credential, the verifier is put with the credential
 * and the request-token session ID into a JSON body and sent to /v1/session/session, and
 * SessionCallback handles the reply. A failure at this stage ends the login here: the pending
 * callback is taken from LoginManager, the in-progress flag is cleared, and the callback gets the
 * error.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the Ralnevan verifier for the temporary credential and exchanges all three values for a
 * session at /v1/session/session.
 */
final class AuthorizeTokenCallback
implements com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete {
	/**
	 * The shared LoginManager that supplies the pending callback on failure and is passed on to
	 * SessionCallback.
	 */
	final LoginManager loginManager;
	/**
	 * Both values come from the temporary-credential reply and are echoed back unchanged in the
	 * session request.
	 */
	final String temporaryCredential;
	final String requestTokenSessionId;

	AuthorizeTokenCallback(
		LoginManager loginManager,
		String temporaryCredential,
		String requestTokenSessionId
	) {
		this.loginManager = loginManager;
		this.temporaryCredential = temporaryCredential;
		this.requestTokenSessionId = requestTokenSessionId;
	}

	/*
	 * @see com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete#
	 * onSuccess
	 */
	public final void onSuccess(String verifier) {
		SakashoSystem.getLogger();
		new StringBuilder("sendVerifier(").append(temporaryCredential).append(", ").append(requestTokenSessionId)
				.append(", ").append(verifier).append(")");

		JSONObject sessionRequestJSON = new JSONObject();
		try {
			sessionRequestJSON.put("oauth_verifier", verifier);
			sessionRequestJSON.put("temporary_credential",
					temporaryCredential);
			sessionRequestJSON.put("request_token_session_id",
					requestTokenSessionId);
		} catch (JSONException e) {
			// The callback is taken before the flag is cleared, and the flag is cleared before the
			// error is reported, so a login started in response to the error is not refused as
			// already in progress.
			ApiCallback delegate = loginManager.takeDelegate();
			LoginManager.endLoginProcess();
			CallbackUtil.sendError(delegate, e.getMessage());
			return;
		}

		// The in-progress flag stays set here; SessionCallback clears it when the session request
		// ends either way.
		new SakashoRequest()
				.setApiPath("/v1/session/session")
				.addDeviceDataHeader(true)
				.setHttpMethod(1)
				.setRequestBody(
						new StringRequestBody(sessionRequestJSON.toString()))
				.sendNow(new SessionCallback(loginManager));
	}

	/*
	 * @see com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete#
	 * onError
	 */
	public final void onError(com.ralnevan.android.Error error) {
		ApiCallback delegate = loginManager.takeDelegate();
		LoginManager.endLoginProcess();
		ErrorNotifier.notifyError(delegate, error);
		return;
	}
}
