/*
 * Final step of the login chain, handling the /v1/session/session reply. On success it needs a
 * session ID from SakashoRequest and a player_id in the reply body; it then stores the session,
 * empties ResponseCache, and hands the raw reply to the pending callback. Any failure reports an
 * error instead. Every path takes the pending callback and clears the in-progress flag exactly
 * once.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionCallback
implements ApiCallback {
	final LoginManager loginManager;

	SessionCallback(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	@Override
	public final void onSuccess(byte[] data) {
		ApiCallback delegate = loginManager.takeDelegate();

		// A missing session ID means the login cannot finish, so it is reported as
		// INTERNAL_CLIENT_ERROR.
		String session = SakashoRequest.getSessionId();

		if (session == null) {
			LoginManager.endLoginProcess();
			CallbackUtil.sendError(delegate, ErrorCode.INTERNAL_CLIENT_ERROR, null);
			return;
		}

		SakashoSystem.getLogger();
		new StringBuilder("player_session_id=\"").append(session).append("\"");

		try {
			JSONObject responseJson = new JSONObject(Strings.toUtf8String(data));
			// player_id becomes the request group for later requests. A missing or non-integer
			// value is reported as INTERNAL_SERVER_ERROR, and the session is not stored.
			SakashoRequest.setRequestGroup(responseJson.getInt("player_id"));
		} catch (JSONException e) {
			LoginManager.endLoginProcess();
			CallbackUtil.sendError(delegate, ErrorCode.INTERNAL_SERVER_ERROR, null);
			return;
		}

		// request to /v1/session/session succeeded
		SakashoLogin.updateSessionId(session);

		// The cache is cleared after the new session is stored and before the callback runs, so
		// work the callback starts does not read entries cached earlier.
		ResponseCache.instance.clear();

		LoginManager.endLoginProcess();
		if (delegate != null) {
			delegate.onSuccess(data);
		}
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
		// Reads the persistent callback directly instead of calling takeDelegate, so asking for
		// the call ID never uses up a temporary callback.
		return (loginManager.delegate != null)
				? loginManager.delegate.getCallId() : 0;
	}
}
