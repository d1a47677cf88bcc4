package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.ApiCallback;
import unnamed.ErrorCode;
import unnamed.ResponseBodyParser;
import unnamed.Strings;

public class PlatformDelegate implements ApiCallback {

	static {
		try {
			System.loadLibrary("sakasho");
		} catch (UnsatisfiedLinkError e) {
			SakashoSystem.getLogger();
		}
	}

	private static final String TAG = PlatformDelegate.class.getSimpleName();

	private int callbackId;
	private int callId;

	public PlatformDelegate(int callbackId, int callId) {
		this.callbackId = callbackId;
		this.callId = callId;
	}

	@Override
	public final void onSuccess(byte[] bytes) {
		final byte[] result = bytes;
		SakashoSystem.getLogger();
		// sendToPlatform runs on the main thread, not on the thread that delivered the response.
		SakashoSystem.postOnMainThread(new Runnable() { @Override public final void run() {
			sendToPlatform(callbackId, Strings.toUtf8String(result));
		}}, true);
	}

	@Override
	public final void onFailure(int statusCode, String reason, byte[] bytes) {
		final int code = statusCode;
		final String message = reason;
		final byte[] body = bytes;
		SakashoSystem.getLogger();
		new StringBuilder("onError(").append(code).append(", ").append(message).append(", ").append(Strings.toUtf8String(body)).append(") called");
		SakashoSystem.postOnMainThread(new Runnable() { @Override public final void run() {
			int code_output = code;
			String msg_output = message;
			byte[] body_output = body;
			// If the body parses to a known ErrorCode, that code's HTTP status and code string
			// replace the received ones, and the body is dropped.
			ErrorCode err = ResponseBodyParser.parseError(ResponseBodyParser.errorCode(message, body));
			if (err != null) {
				code_output = err.getHttpStatus();
				msg_output = err.getCode();
				body_output = Strings.EMPTY_BYTES;
			}
			// Cancelled calls get no platform callback at all for this callbackId.
			if (code_output == ErrorCode.API_CALL_CANCELLED.getHttpStatus()) {
				SakashoSystem.getLogger();
			} else {
				sendToPlatform(callbackId, code_output, ResponseBodyParser.buildMessage(code_output, msg_output, null, body_output));
			}
		}}, true);
	}

	@Override
	public final int getCallId() {
		// This returns the call id given to the constructor, not an HTTP status.
		return callId;
	}

	private native static void sendToPlatform(int callbackId, int httpCode, String message);

	private native static void sendToPlatform(int callbackId, String message);

}
