/*
 * Forwards API results to native code as strings, addressed by callbackId and posted to the main
 * thread. Success sends the body as UTF-8 text. Failure first maps the reason and body to a known
 * ErrorCode when one is found, drops cancelled calls, and otherwise sends the status with a
 * message built by ResponseBodyParser.
 */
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
	public final void onSuccess(final byte[] bytes) {
		SakashoSystem.getLogger();
		SakashoSystem.postOnMainThread(new Runnable() { @Override public final void run() {
			sendToPlatform(callbackId, Strings.toUtf8String(bytes));
		}}, true);
	}

	@Override
	public final void onFailure(final int statusCode, final String reason, final byte[] bytes) {
		SakashoSystem.getLogger();
		new StringBuilder("onError(").append(statusCode).append(", ").append(reason).append(", ").append(Strings.toUtf8String(bytes)).append(") called");
		SakashoSystem.postOnMainThread(new Runnable() { @Override public final void run() {
			int outputCode = statusCode;
			String outputMessage = reason;
			byte[] outputBody = bytes;
			// When a known code is recognized, it replaces the status, the message and the body:
			// the output becomes that ErrorCode's HTTP status and code string with an empty body.
			// A null result keeps the original three values.
			ErrorCode err = ResponseBodyParser.parseError(ResponseBodyParser.errorCode(reason, bytes));
			if (err != null) {
				outputCode = err.getHttpStatus();
				outputMessage = err.getCode();
				outputBody = Strings.EMPTY_BYTES;
			}
			// Any output status equal to API_CALL_CANCELLED's status, whether mapped or raw, sends
			// nothing to native code.
			if (outputCode == ErrorCode.API_CALL_CANCELLED.getHttpStatus()) {
				SakashoSystem.getLogger();
			} else {
				sendToPlatform(callbackId, outputCode, ResponseBodyParser.buildMessage(outputCode, outputMessage, null, outputBody));
			}
		}}, true);
	}

	@Override
	public final int getCallId() {
		return callId;
	}

	private native static void sendToPlatform(int callbackId, int httpCode, String message);

	private native static void sendToPlatform(int callbackId, String message);

}
