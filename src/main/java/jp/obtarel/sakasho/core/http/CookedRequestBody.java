/*
 * Keeps the given text as UTF-8 bytes. getContent returns them transformed by native cookRequest
 * and labelled as octet-stream, while getRawContent returns the untransformed bytes that
 * SakashoRequest signs.
 */
package jp.obtarel.sakasho.core.http;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.RequestBody;
import unnamed.Strings;

public class CookedRequestBody implements RequestBody {

	static {
		try {
			System.loadLibrary("sakasho");
		} catch (UnsatisfiedLinkError e) {
			SakashoSystem.getLogger();
		}
    }

	private static final String TAG = CookedRequestBody.class.getSimpleName();

	private byte[] body;

	public CookedRequestBody(String text) {
		SakashoSystem.getLogger();
		new StringBuilder("CookedRequestBody:rawData=").append(text);
		this.body = Strings.toUtf8Bytes(text);
	}

	@Override
	public final String getContentType() {
		return "application/octet-stream";
	}

	@Override
	public final byte[] getContent() {
		// Nothing is cached: each call runs the native transform again.
		return cookRequest(body);
	}

	@Override
	public final byte[] getRawContent() {
		return body;
	}

	private native byte[] cookRequest(byte[] body);

}
