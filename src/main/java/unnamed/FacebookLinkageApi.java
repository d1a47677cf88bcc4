package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This API is responsible for linking a Facebook account
 * to a Sakasho player.
 */
public class FacebookLinkageApi {
	@SuppressWarnings("unused")
	private static final String TAG = FacebookLinkageApi.class.getSimpleName();

	private FacebookLinkageApi() { }

	/**
	 * Links a Facebook account to the player, sending the Facebook access token.
	 * @param accessToken
	 * 					The Facebook access token.
	 * @param overwritable
	 * 					Whether an existing linkage may be overwritten.
	 * @param resultCallback
	 * 					A callback to be notified of the
	 * 					API result.
	 */
	public static void linkFacebook(final String accessToken, final boolean overwritable,
			final ApiCallback resultCallback) {
		final JSONObject requestJson = new JSONObject();
		final CookedRequestBody requestBody;
		try {
			// The token goes through the same id check. A rejected token ends with
			// ILLEGAL_ARGUMENT and nothing is sent.
			IdValidator.validate(accessToken);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		try {
			requestJson.put("access_token", accessToken);
			requestJson.put("is_overwritable", overwritable);
		} catch (final JSONException e) {
			CallbackUtil.sendError(resultCallback, "Can't create JSON");
			return;
		}

		requestBody = new CookedRequestBody(requestJson.toString());

		// The response is cached under the key "facebook", the same name that unlinkFacebook
		// passes to ResponseCache.remove.
		new SakashoRequest()
			.setApiPath("/v1/facebook_linkage")
			.setHttpMethod(1)
			.setRequestBody(requestBody)
			.enableCache(true)
			.setCacheKey("facebook")
			.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * Removes the linkage between the player and the Facebook account.
	 * @param resultCallback
	 * 					A callback to be notified of the
	 * 					API result.
	 */
	public static void unlinkFacebook(final ApiCallback resultCallback) {
		// This runs before the request is sent, and whatever the request's outcome.
		ResponseCache.instance.remove("facebook");

		new SakashoRequest()
			.setApiPath("/v1/facebook_linkage")
			.setHttpMethod(3)
			.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * Gets the Facebook linkage of the player.
	 * @param resultCallback
	 * 					A callback to be notified of the
	 * 					API result.
	 */
	public static void getFacebookLinkage(final ApiCallback resultCallback) {
		// A plain read with no body and no cache settings.
		new SakashoRequest()
			.setApiPath("/v1/facebook_linkage")
			.send(new CookedResponseDelegate(resultCallback));
	}
}
