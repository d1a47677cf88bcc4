/*
 * Wraps an API callback so that a 401 response triggers re-authentication and a resend of the same
 * request, while other responses pass straight through. When the system depends on Ralnevan, a 401
 * logs in through the platform login; otherwise it clears the session and refreshes the account.
 * On success it resends the request with a LoginGateRetry built on this handler, and that retry
 * reports a second 401 as SESSION_NOT_FOUND instead of logging in again. If another login is
 * already running, it checks once a second until that login ends and then resends.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レスポンスのステータスコードが401の場合に、アカウント認証を行います。
 * 成功した場合は、APIリクエストのコールバック処理を行います。
 * 失敗した場合はエラーハンドラを呼び出します。
 */
public class LoginGateHandler implements ResponseDispatcher.Listener {
	static final String TAG = LoginGateHandler.class.getSimpleName();
	
	private SakashoRequest request;
	/**
	 * A userId of 0 turns off the check that the player who logged in again is the one who made
	 * the request.
	 */
	private int userId;
	ApiCallback callback;

	public LoginGateHandler(ApiCallback callback, SakashoRequest request, int userId) {
		this.callback = callback;
		this.request = request;
		this.userId = userId;
	}

	/**
	 * Also used by LoginGateRetry, so both classes treat only status 401 as an expired session.
	 */
	final static boolean isUnauthorized(int statusCode) {
		return statusCode == 401;
	}
	
	/**
	 * Shared by this handler and LoginGateRetry. A callback that is also a dispatcher listener
	 * receives the status and headers; a plain ApiCallback gets only the body.
	 */
	final void forwardResponse(int statusCode, HttpHeader[] headers, byte[] body) {
		if (callback instanceof ResponseDispatcher.Listener) {
			((ResponseDispatcher.Listener)callback).onSuccess(statusCode, headers, body);
		} else {
			// CAREFUL: headers not passed!
			callback.onSuccess(body);
		}
	}
	
	/*
	 * ResponseDispatcher.Listener interfaces
	 */

	@Override
	public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
		forwardResponse(statusCode, headers, body);
	}

	@Override
	public final void onSuccess(byte[] body) {
		// Responses are expected only through the three-argument onSuccess; this form throws so
		// that any path calling it shows up at once.
		throw new RuntimeException("**** This method should not be called, but called. May logic error! ****");
	}

	@Override
	public final void onFailure(int statusCode, final String errorMessage, final byte[] body) {
		if (isUnauthorized(statusCode)) {
			SakashoSystem.getLogger();

			if (SakashoSystem.dependsOnRalnevan()) {
				SakashoLogin.startPlatform();
				// The login callback reports the wrapped callback's call id, so a cancel aimed at
				// the original call also reaches this login.
				boolean requested = SakashoLogin.loginAndNotify(new ApiCallback() {
					
					@Override
					public void onSuccess(byte[] body) {
						// Compares the request group after login with the original user; for
						// example, userId 5 with group 7 fails with PLAYER_SESSION_CLOSED instead
						// of resending as a different player.
						if (userId != 0 && SakashoRequest.getRequestGroup() != userId) {
							// 異なるユーザーにログインした場合はエラーとします
							CallbackUtil.sendError(callback, ErrorCode.PLAYER_SESSION_CLOSED, null);
						} else {
							SakashoSystem.getLogger();
							request.sendNow(new LoginGateRetry(LoginGateHandler.this));
						}
					}

					@Override
					public void onFailure(int statusCode, String errorMessage, byte[] body) {
						// The error body is parsed as JSON and given a "message" field holding the
						// built message; if parsing or put throws JSONException, the bare message
						// text is sent instead.
						String rawMessage = ResponseBodyParser.buildMessage(errorMessage, body);
						try {
							JSONObject json = ResponseBodyParser.parseJson(body);
							json.put("message", rawMessage);
							CallbackUtil.sendError(callback, ErrorCode.SESSION_NOT_FOUND, json.toString());
						} catch (JSONException e) {
							SakashoSystem.getLogger();
							CallbackUtil.sendError(callback, ErrorCode.SESSION_NOT_FOUND, rawMessage);
						}
					}

					@Override
					public int getCallId() {
						return callback.getCallId();
					}
				}, true);
				if (!requested) {
					// 別スレッドからログインしようとしていたが完了していない。
					// リトライして、状況をログインが完了するまで待ちます。
					scheduleLoginRetry(10);
				}
			} else {
				// Outside Ralnevan the account is verified and the request is then resent with no
				// user check.
				PlayerAccount.clearSessionAndRefresh(new ApiCallback() {
					
					@Override
					public void onSuccess(byte[] body) {
						SakashoSystem.getLogger();
						request.sendNow(new LoginGateRetry(LoginGateHandler.this));
					}

					@Override
					public void onFailure(int statusCode, String errorMessage, byte[] body) {
						String rawMessage = ResponseBodyParser.buildMessage(errorMessage, body);
						try {
							JSONObject json = ResponseBodyParser.parseJson(body);
							json.put("message", rawMessage);
							CallbackUtil.sendError(callback, ErrorCode.SESSION_NOT_FOUND, json.toString());
						} catch (JSONException e) {
							SakashoSystem.getLogger();
							CallbackUtil.sendError(callback, ErrorCode.SESSION_NOT_FOUND, rawMessage);
						}
					}

					@Override
					public int getCallId() {
						return callback.getCallId();
					}
				});
			}
		} else {
			// A failure other than 401 reaches the caller unchanged, with its status, message and
			// body.
			callback.onFailure(statusCode, errorMessage, body);
		}
	}

	/**
	 * 他の API 呼び出しによる Ralnevan ログイン処理の完了を 1 秒間隔で最大 retryCount 回待ち、
	 * 完了後にこの API をリトライします。
	 */
	private void scheduleLoginRetry(final int retryCount) {
		SakashoSystem.getLogger();
		new StringBuilder("Another API call is in Ralnevan login process. wait: ").append(retryCount);
		// Each check uses up one retry. Starting from 10, the tenth check that still finds a login
		// running calls this method with 0, which reports NETWORK_ERROR.
		if (retryCount > 0) {
			// 1秒待ってリトライします。
			SakashoSystem.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Once no login is running, the request is resent whether or not the other
					// login succeeded; the retry listener then handles a second 401.
					if (SakashoLogin.isInLoginProcess()) {
						scheduleLoginRetry(retryCount - 1); // また待ちます
					} else {
						// ログイン処理が終わったのでリトライします
						SakashoSystem.getLogger();
						request.sendNow(new LoginGateRetry(LoginGateHandler.this));
					}
				}
			}, 1000);
		} else {
			// retry 廻数超過。失敗とします。
			SakashoSystem.getLogger();
			CallbackUtil.sendError(callback, ErrorCode.NETWORK_ERROR, null);
		}
	}
	
	@Override
	public final int getCallId() {
		// Reports the wrapped callback's id so that cancelling the original call also cancels this
		// wrapper.
		return callback.getCallId();
	}
	
}
