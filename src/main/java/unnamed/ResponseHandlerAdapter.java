/*
 * Bridges AsyncHttpClient's response handler to a ResponseListener. Success and failure calls are
 * forwarded with the Apache headers copied into HttpHeader objects, and a failure also passes
 * along its Throwable.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/** HTTP レスポンスを {@link ResponseListener} に渡すアダプタ */
public final class ResponseHandlerAdapter extends AsyncHttpResponseHandler {
	private ResponseListener callback;
	
	public ResponseHandlerAdapter(ResponseListener callback) {
		this.callback = callback;
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
		callback.onResponse(statusCode, toResponseHeaders(headers), body);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
		callback.onError(statusCode, toResponseHeaders(headers), body, e);
	}
	
	private static HttpHeader[] toResponseHeaders(Header[] headers) {
		final HttpHeader[] responseHeaders;
		// Null headers stay null rather than becoming an empty array, so listeners must handle
		// null; otherwise, for example, three headers become three HttpHeader objects in the same
		// order.
		if (headers == null) {
			responseHeaders = null;
		} else {
			responseHeaders = new HttpHeader[headers.length];
			for (int i = 0; i < responseHeaders.length; i++) {
				responseHeaders[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
			}
		}
		return responseHeaders;
	}
}
