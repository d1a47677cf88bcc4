/*
 * Declares the transport contract: cookie-store setup from a Context, default headers and user
 * agent, session-cookie access, and get, post, put and delete calls that report to a
 * ResponseListener, where only post and put take a RequestBody.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The HTTP client that every request goes through.
 */
public interface HttpClient {
    void initCookieStore(Context context);

    void addHeader(String key, String value);

    void setUserAgent(String userAgent);

    void clearSessionCookie();

    void get(String url, Map<String, String> headers, ResponseListener callback);

    void post(String url, Map<String, String> headers, RequestBody requestBody, ResponseListener callback);

    void put(String url, Map<String, String> headers, RequestBody requestBody, ResponseListener callback);

    void delete(String url, Map<String, String> headers, ResponseListener callback);

    String getPlayerSessionId();

    Object getCookieStore();
}
