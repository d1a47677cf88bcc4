/*
 * Builds and sends API requests over one shared HttpClient. The static initialize must succeed
 * first: it creates the client, sets the common headers, stores the base URL and encoded device
 * data, and makes a fresh ResponseCache. Each instance gathers path, method, body, headers and
 * cache settings through chained setters. send and sendNow then run on the main thread: they sign
 * the method, path and raw body, answer from the cache on a hit, and otherwise hand the request to
 * the client. send wraps the callback in LoginGateHandler, while sendNow does not.
 */
package jp.obtarel.sakasho.core.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.ResponseCache;
import unnamed.ApiCallback;
import unnamed.CachingResponseDelegate;
import unnamed.EmptyRequestBody;
import unnamed.EncodingUtil;
import unnamed.HttpClient;
import unnamed.HttpHeader;
import unnamed.JsonUtil;
import unnamed.LoginGateHandler;
import unnamed.RequestBody;
import unnamed.ResponseListener;
import unnamed.ResponseDispatcher;
import unnamed.SslClientFactory;
import unnamed.Strings;

public class SakashoRequest {

	/**
	 * Method codes are indexes into NAMES: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 PATCH.
	 */
	public static final class HttpMethod {

		public static final String[] NAMES = {
			"GET",
			"POST",
			"PUT",
			"DELETE",
			"PATCH",
		};

		public static String name(int method) {
			// Out-of-range codes such as -1 or 5 give null rather than throwing.
			if (method < 0 || method >= NAMES.length) {
				return null;
			}
			return NAMES[method];
		}
	}

	private static final String TAG = SakashoRequest.class.getSimpleName();

	/**
	 * This is shared by every request and stays null until initialize succeeds. getSessionId,
	 * resetClient, getClientState and send need it set first.
	 */
	private static HttpClient client = null;

	/**
	 * Joined to apiPath with no separator added, so it must end where the path begins.
	 */
	private static String baseUrl;

	/**
	 * Base64 of the UTF-8 JSON text of deviceInfo; it stays null until initialize reaches that
	 * step.
	 */
	private static String deviceData;

	private String apiPath;

	private Map<String, String> headers;

	private int httpMethod;

	private RequestBody requestBody;

	/**
	 * When enabled, cacheKey together with the request signature selects the cached response.
	 */
	private boolean cacheEnabled;

	private String cacheKey;

	/**
	 * Shared by all requests. send reads it when its runnable runs on the main thread, not when
	 * send is called.
	 */
	private static int requestGroup = 0;

	public SakashoRequest() {
		headers = new HashMap<String, String>();
		httpMethod = 0;
		requestBody = EMPTY_BODY;
		cacheEnabled = false;
		cacheKey = "_default";
	}

	/**
	 * If client creation throws, the method returns before any other step, so baseUrl, deviceData
	 * and the cache keep their previous values.
	 */
	public static void initialize(Context context, String gameId, String userAgent, JSONObject deviceInfo, String apiBaseUrl, byte[] trustStore) {
		SakashoSystem.getLogger();
		new StringBuilder("initialize(").append(gameId).append(", ").append(userAgent).append(", ").append(apiBaseUrl).append(")");
		try {
			if (SakashoSystem.isDebugBuild()) {
				SakashoSystem.getLogger();
			} else {
				SakashoSystem.getLogger();
			}
			client = SslClientFactory.getInstance().createHttpClient(context, trustStore);
		} catch (Exception e) {
			SakashoSystem.getLogger();
			return;
		}
		client.initCookieStore(context);
		client.addHeader("X-Sakasho-Gameid", gameId);
		// A missing "uiid" key sends the header with an empty value.
		String uiid = JsonUtil.getString(deviceInfo, "uiid", "");
		client.addHeader("X-Sakasho-UIID", uiid);

		client.setUserAgent(userAgent);
		deviceData = EncodingUtil.base64Encode(Strings.toUtf8Bytes(deviceInfo.toString()));
		baseUrl = apiBaseUrl;
		// Replacing the cache drops every response stored before a re-initialize.
		ResponseCache.instance = new ResponseCache();

		client.clearSessionCookie();
	}

	public final SakashoRequest setApiPath(String apiPath) {
		this.apiPath = apiPath;
		return this;
	}

	public final SakashoRequest setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public final SakashoRequest setRequestBody(RequestBody body) {
		this.requestBody = body;
		return this;
	}

	public final SakashoRequest setCdrfToken(String cdrfToken) {
		// A null token leaves any token header set earlier in place; nothing is removed.
		// setActiveGameId and addDeviceDataHeader behave the same way.
		if (cdrfToken != null) {
			headers.put("X-Sakasho-CDRFToken", cdrfToken);
		}
		return this;
	}

	public final SakashoRequest enableCache(boolean enabled) {
		cacheEnabled = enabled;
		return this;
	}

	public final SakashoRequest setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
		return this;
	}

	public final SakashoRequest setActiveGameId(String activeGameId) {
		if (activeGameId != null) {
			headers.put("X-Sakasho-Active-Gameid", activeGameId);
		}
		return this;
	}

	public final SakashoRequest addDeviceDataHeader(boolean enabled) {
		if (enabled) {
			headers.put("X-Sakasho-Device-Data", deviceData);
		}
		return this;
	}

	public final void send(final ApiCallback callback) {
		SakashoSystem.runOnMainThread(new Runnable() { @Override public final void run() {
			// The gate receives this request and the group current at run time.
			ApiCallback delegate = new LoginGateHandler(callback, SakashoRequest.this, requestGroup);
			SakashoSystem.getLogger();

			// DELETE requests are sent without a body
			if (httpMethod == 3 && requestBody.getRawContent().length > 0) {
				SakashoSystem.getLogger();
				// Replacing the body before signing makes the signature cover an empty body,
				// matching client.delete, which sends no body.
				requestBody = EMPTY_BODY;
			}

			// The signature covers the raw body, while POST and PUT transmit getContent(), which
			// may be transformed.
			byte[] signature = generateRequestSignature(HttpMethod.name(httpMethod), apiPath, requestBody.getRawContent());
			String sign = EncodingUtil.base64Encode(signature);
			SakashoSystem.getLogger();
			new StringBuilder("HttpMethod.name(httpMethod): ").append(HttpMethod.name(httpMethod));
			SakashoSystem.getLogger();
			new StringBuilder("apiPath: ").append(apiPath);
			SakashoSystem.getLogger();
			new StringBuilder("requestBody.getContent() asString: ").append(Strings.toUtf8String(requestBody.getContent()));
			SakashoSystem.getLogger();
			new StringBuilder("X-Sakasho-Request-Signature: ").append(sign);
			// A hit needs the same cacheKey and signature, meaning the same method, path and raw
			// body. It is replayed as status 200 with no headers, and the return skips the
			// network.
			if (cacheEnabled) {
				byte[] response = ResponseCache.instance.get(cacheKey, sign);
				if (response != null) {
					SakashoSystem.getLogger();
					new ResponseDispatcher(delegate).onResponse(200, new HttpHeader[0], response);
					return;
				}
			}
			// The header lives in the instance's map, so sending the same instance again
			// overwrites it.
			headers.put("X-Sakasho-Request-Signature", sign);
			String uri = baseUrl + apiPath;

			ResponseDispatcher dispatcher = new ResponseDispatcher(delegate);
			// With caching on, the wrapper gets the same key and signature that a later identical
			// request will look up.
			ResponseListener listener = cacheEnabled ? new CachingResponseDelegate(cacheKey, sign, dispatcher) : dispatcher;
			SakashoSystem.getLogger();
			new StringBuilder("   url: ").append(uri);
			SakashoSystem.getLogger();
			new StringBuilder("method: ").append(HttpMethod.name(httpMethod));
			if (uri.charAt(4) != 's') {
				// https or not?
				SakashoSystem.getLogger();
			} else {
				switch (httpMethod) {
				case 0: // GET
					client.get(uri, headers, listener);
					break;
				case 1: // POST
					client.post(uri, headers, requestBody, listener);
					break;
				case 2: // PUT
					client.put(uri, headers, requestBody, listener);
					break;
				case 3: // DELETE
					client.delete(uri, headers, listener);
					break;
				case 4: // PATCH
					// PATCH goes out as POST with an override header, which stays in the map for
					// any later send.
					headers.put("X-HTTP-Method-Override", HttpMethod.name(4));
					client.post(uri, headers, requestBody, listener);
					break;
				default:
					// Codes outside 0 to 4 reach this point only after signing, and throw on the
					// main thread.
					throw new RuntimeException("Unsupported http method: " + httpMethod);
				}
			}
		}});
	}

	public final void sendNow(final ApiCallback callback) {
		// This is the same as send, except the callback is not wrapped in LoginGateHandler.
		SakashoSystem.runOnMainThread(new Runnable() { @Override public final void run() {
			SakashoSystem.getLogger();
			// DELETE requests are sent without a body
			if (httpMethod == 3 && requestBody.getRawContent().length > 0) {
				SakashoSystem.getLogger();
				requestBody = EMPTY_BODY;
			}

			byte[] signature = generateRequestSignature(HttpMethod.name(httpMethod), apiPath, requestBody.getRawContent());
			String sign = EncodingUtil.base64Encode(signature);
			SakashoSystem.getLogger();
			new StringBuilder("HttpMethod.name(httpMethod): ").append(HttpMethod.name(httpMethod));
			SakashoSystem.getLogger();
			new StringBuilder("apiPath: ").append(apiPath);
			SakashoSystem.getLogger();
			new StringBuilder("requestBody.getContent() asString: ").append(Strings.toUtf8String(requestBody.getContent()));
			SakashoSystem.getLogger();
			new StringBuilder("X-Sakasho-Request-Signature: ").append(sign);
			if (cacheEnabled) {
				byte[] response = ResponseCache.instance.get(cacheKey, sign);
				if (response != null) {
					SakashoSystem.getLogger();
					// A cache hit goes straight to the caller's callback, with no login gate.
					new ResponseDispatcher(callback).onResponse(200, new HttpHeader[0], response);
					return;
				}
			}
			headers.put("X-Sakasho-Request-Signature", sign);
			String uri = baseUrl + apiPath;

			ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
			ResponseListener delegate = cacheEnabled ? new CachingResponseDelegate(cacheKey, sign, dispatcher) : dispatcher;
			SakashoSystem.getLogger();
			new StringBuilder("   url: ").append(uri);
			SakashoSystem.getLogger();
			new StringBuilder("method: ").append(HttpMethod.name(httpMethod));
			if (uri.charAt(4) != 's') {
				// https or not?
				SakashoSystem.getLogger();
			} else {
				switch (httpMethod) {
				case 0: // GET
					client.get(uri, headers, delegate);
					break;
				case 1: // POST
					client.post(uri, headers, requestBody, delegate);
					break;
				case 2: // PUT
					client.put(uri, headers, requestBody, delegate);
					break;
				case 3: // DELETE
					client.delete(uri, headers, delegate);
					break;
				case 4: // PATCH
					headers.put("X-HTTP-Method-Override", HttpMethod.name(4));
					client.post(uri, headers, requestBody, delegate);
					break;
				default:
					throw new RuntimeException("Unsupported http method: " + httpMethod);
				}
			}
		}});
	}

	public static void setRequestGroup(int groupIndex) {
		// Affects every send whose runnable has not yet run.
		requestGroup = groupIndex;
	}

	public static int getRequestGroup() {
		return requestGroup;
	}

	public static String getSessionId() {
		// Needs a client from a successful initialize.
		return client.getPlayerSessionId();
	}

	public static void resetClient() {
		// Clears only the session cookie; headers and the cache stay.
		client.clearSessionCookie();
	}

	public static Object getClientState() {
		return client.getCookieStore();
	}

	/**
	 * Native; the method name passed in is null for codes outside 0 to 4.
	 */
	private native byte[] generateRequestSignature(String httpMethod, String path, byte[] body);

	/**
	 * One instance serves both as the default body and as the DELETE replacement.
	 */
	private final static RequestBody EMPTY_BODY = new EmptyRequestBody();

}
