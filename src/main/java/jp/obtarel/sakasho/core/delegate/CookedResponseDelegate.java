/*
 * Passes response bodies through native cookResponse before handing them to the callback that
 * TransformingCallback holds as delegate. A success body must transform, or the callback gets
 * NETWORK_ERROR instead. A failure body starting with '{' passes unchanged; any other is
 * transformed when possible and otherwise replaced by an empty body. The static block loads the
 * native library and requires initializeNative to succeed before any instance can exist.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.InvalidResponseException;

import unnamed.ApiCallback;
import unnamed.CallbackUtil;
import unnamed.ErrorCode;
import unnamed.Strings;
import unnamed.TransformingCallback;

public class CookedResponseDelegate extends TransformingCallback {

	static {
		try {
			System.loadLibrary("sakasho");
		} catch (UnsatisfiedLinkError e) {
			SakashoSystem.getLogger();
		}
		// A false return throws from the static initializer, so the class fails to initialize and
		// no instance can ever be created.
		if (!initializeNative()) {
    		throw new RuntimeException("initializeNative() failed: " + CookedResponseDelegate.class.getSimpleName());
    	}
    }

	private static final String TAG = CookedResponseDelegate.class.getSimpleName();

	public CookedResponseDelegate(ApiCallback callback) {
		super(callback);
	}

	@Override
	protected final void handleSuccess(byte[] result) {
		try {
			byte[] cookedResult = cookResponse(result);
			if (SakashoSystem.isDebugBuild()) {
				String cooked = Strings.toUtf8String(cookedResult);
				// Debug logging only: a 600-character result is cut to its first 512 characters
				// plus "...(snip)".
				if (cooked.length() > 512) {
					cooked = cooked.substring(0, 512) + "...(snip)";
				}
				SakashoSystem.getLogger();
				new StringBuilder("Cooked response: ").append(cooked);
			}
			delegate.onSuccess(cookedResult);
		} catch (InvalidResponseException e) {
			SakashoSystem.getLogger();
			SakashoSystem.getLogger();
			new StringBuilder("Original response body is: ").append(Strings.toUtf8String(result));
			// A success body that cannot be transformed ends as NETWORK_ERROR carrying the
			// exception message, so onSuccess is never called with the raw bytes.
			CallbackUtil.sendError(delegate, ErrorCode.NETWORK_ERROR, e.getMessage());
		}
	}

	@Override
	protected final void handleFailure(int statusCode, String reason, byte[] response) {
		byte[] result;
		if (response != null && response.length != 0) {
			// attempt to detect if response is returned in binary format
			if (response[0] == '{') {
				// assume text format
				result = response;
			} else {
				try {
					result = cookResponse(response);
				} catch (InvalidResponseException e) {
					// cannot parse failure output
					SakashoSystem.getLogger();
					SakashoSystem.getLogger();
					new StringBuilder("Original response body is: ").append(Strings.toUtf8String(response));
					// The status code and reason still reach onFailure unchanged; only the body is
					// replaced.
					result = Strings.EMPTY_BYTES;
				}
			}
		} else {
			result = Strings.EMPTY_BYTES;
		}
		SakashoSystem.getLogger();
		new StringBuilder("Cooked response: ").append(Strings.toUtf8String(result));
		delegate.onFailure(statusCode, reason, result);
	}

	private native byte[] cookResponse(byte[] response) throws InvalidResponseException;

	private static native boolean initializeNative();

}
