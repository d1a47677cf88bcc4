package unnamed;

/**
 * Receives the HTTP response of a request.
 */
public interface ResponseListener {
    void onResponse(int statusCode, HttpHeader[] headers, byte[] body);

    void onError(int statusCode, HttpHeader[] headers, byte[] body, Throwable error);
}
