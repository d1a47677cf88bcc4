/*
 * Listener for the resend made after re-authentication. Successes go through the original
 * handler's forwardResponse, so headers are delivered the same way as on a first attempt. A second
 * 401 becomes a SESSION_NOT_FOUND error with no further login attempt, and other failures reach
 * the original callback unchanged.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

/** LoginGateHandler からのリトライ時の ResponseDispatcher ラッパー */
final class LoginGateRetry implements ResponseDispatcher.Listener {
	final LoginGateHandler handler;

	LoginGateRetry(LoginGateHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
		handler.forwardResponse(statusCode, headers, body);
	}

	@Override
	public final void onSuccess(byte[] body) {
		throw new RuntimeException("**** This method should not be called, but called. May logic error! ****");
	}

	@Override
	public final void onFailure(int statusCode, String errorMessage, byte[] body) {
		// A 401 here means the fresh session was also refused, so it ends as an error instead of
		// going back through the login gate.
		if (LoginGateHandler.isUnauthorized(statusCode)) {
			String rawMessage = ResponseBodyParser.buildMessage(errorMessage, body);
			try {
				// The error JSON is built the same way as in LoginGateHandler: the parsed body
				// gets a "message" field, and the code falls back to plain text on JSONException.
				JSONObject json = ResponseBodyParser.parseJson(body);
				json.put("message", rawMessage);
				CallbackUtil.sendError(handler.callback, ErrorCode.SESSION_NOT_FOUND, json.toString());
			} catch (JSONException e) {
				SakashoSystem.getLogger();
				CallbackUtil.sendError(handler.callback, ErrorCode.SESSION_NOT_FOUND, rawMessage);
			}
		} else {
			handler.callback.onFailure(statusCode, errorMessage, body);
		}
	}

	@Override
	public final int getCallId() {
		return handler.callback.getCallId();
	}
}
