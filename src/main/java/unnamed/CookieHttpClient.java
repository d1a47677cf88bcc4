/*
 * Adapts an AsyncHttpClient to the HttpClient interface and adds persistent cookies and a player
 * session cookie. Each request method turns the header map into Header objects, wraps the listener
 * in a ResponseHandlerAdapter and passes both to the wrapped client, so responses reach the
 * listener through onResponse or onError. The cookie store is a static field shared by every
 * instance. initCookieStore must run before getPlayerSessionId, clearSessionCookie or
 * getCookieStore, because those read the field directly. clearSessionCookie expires the session
 * cookie and also resets the SDK's cached session id and request group.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

/**
 * カスタムクッキー対応した {@link HttpClient} 実装
 */
public class CookieHttpClient implements HttpClient {
	private static final String TAG = CookieHttpClient.class.getSimpleName();
	/**
	 * Static, so every instance reads whichever store the most recent initCookieStore call
	 * created.
	 */
	private static CookieStore cookieStore;
	
	private AsyncHttpClient client;

	public CookieHttpClient(AsyncHttpClient client) {
		this.client = client;
	}
	
	/**
	 * key-value マップのヘッダを {@link Header} の配列に変換します。空の場合は null を返します
	 */
	private static Header[] toHeaders(Map<String, String> headersMap) {
		final Header[] headers;
		// An empty map yields null rather than a zero-length array, and the map must not be null
		// or size() throws; for example {"X-A":"1"} becomes one BasicHeader.
		if (headersMap.size() > 0) {
			List<Header> list = new ArrayList<Header>();
			for (Map.Entry<String, String> entry : headersMap.entrySet()) {
				list.add(new BasicHeader(entry.getKey(), entry.getValue()));
			}
			headers = list.toArray(new Header[0]);
		} else {
			headers = null;
		}
		return headers;
	}
	
	@Override
	public void initCookieStore(Context context) {
		cookieStore = new PersistentCookieStore(context);
		client.setCookieStore(cookieStore);
	}
	
	@Override
	public void addHeader(String key, String value) {
		client.addHeader(key, value);
	}
	
	@Override
	public void get(String url, Map<String, String> headers, final ResponseListener callback) {
		// The first argument is the Android context, passed as null, and the params are null, so
		// any query string must already be in the url.
		client.get(null, url, toHeaders(headers), null, new ResponseHandlerAdapter(callback));
	}

	@Override
	public void post(String url, Map<String, String> headers, RequestBody requestBody, final ResponseListener callback) {
		// The body bytes are wrapped as an entity and sent with the body's own content type; put
		// does the same.
		client.post(null, url, toHeaders(headers), new ByteArrayEntity(requestBody.getContent()),
				requestBody.getContentType(), new ResponseHandlerAdapter(callback));
	}
	
	@Override
	public void put(String url, Map<String, String> headers, RequestBody requestBody, final ResponseListener callback) {
		client.put(null, url, toHeaders(headers), new ByteArrayEntity(requestBody.getContent()),
				requestBody.getContentType(), new ResponseHandlerAdapter(callback));
	}
	
	@Override
	public void delete(String url, Map<String, String> headers, final ResponseListener callback) {
		client.delete(null, url, toHeaders(headers), new ResponseHandlerAdapter(callback));
	}
	
	@Override
	public String getPlayerSessionId() {
		// Returns the first cookie named player_session_id after URL decoding, so a stored "a%2Bb"
		// yields "a+b"; if no such cookie exists the loop ends and null is returned.
		for (Cookie cookie : cookieStore.getCookies()) {
			if ("player_session_id".equals(cookie.getName())) {
				String cookieValue = cookie.getValue();

				// sessionId を UTF-8 でデコードします
				try {
					return URLDecoder.decode(cookieValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 はサポートされてるので来ない
					throw new RuntimeException("Can't happen!", e);
				}
			}
		}
		return null;
	}

	@Override
	public void clearSessionCookie() {
		// Expire old cookie
		for (Cookie cookie : cookieStore.getCookies()) {
			if ("player_session_id".equals(cookie.getName())) {
				SakashoSystem.getLogger();
				// The cookie is expired by adding a copy with the same name, domain and path and
				// an expiry at the epoch; the store then treats the entry as expired. Only the
				// first match is handled because of the break.
				BasicClientCookie expiredCookie = new BasicClientCookie("player_session_id", "");
				expiredCookie.setDomain(cookie.getDomain());
				expiredCookie.setPath(cookie.getPath());
				expiredCookie.setExpiryDate(new Date(0)); // 過去の日時にして期限切れとします
				cookieStore.addCookie(expiredCookie);
				break;
			}
		}

		// Sakasho login cache を放棄します
		SakashoLogin.updateSessionId("");
		SakashoRequest.setRequestGroup(0);
	}
	
	@Override
	public Object getCookieStore() {
		return cookieStore;
	}

	@Override
	public void setUserAgent(String userAgent) {
		client.setUserAgent(userAgent);
	}
}
