package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API calls for achievements.
 */
public class AchievementApi {
	@SuppressWarnings("unused")
	private static final String TAG = AchievementApi.class.getSimpleName();

	private AchievementApi() { }

	/**
	 * <p>
	 * Get information about all achievements.
	 * </p>
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void getAllAchievements(final ApiCallback resultCallback) {
		// No arguments to check and no body, so the request is built and sent straight away.
		final SakashoRequest request = new SakashoRequest()
			.setApiPath("/v1/achievements");

		request.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * <p>
	 * Get information about the achievements with the given keys.
	 * </p>
	 * @param keys
	 * 			Value of achievement to get.
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void getAchievementsByKeys(final String[] keys,
			final ApiCallback resultCallback) {
		try {
			// Whatever IdValidator rejects is reported through the callback as ILLEGAL_ARGUMENT.
			// Nothing is thrown and nothing is sent.
			IdValidator.validate(keys);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder path = new StringBuilder();
		// Keys are encoded and comma-joined into one path segment, e.g. {"k1","k2"} gives
		// "/v1/achievements/k1,k2".
		path.append("/v1/achievements").append('/')
			.append(EncodingUtil.joinUrlEncoded(keys, ","));
		final SakashoRequest request = new SakashoRequest()
			.setApiPath(path.toString());

		request.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * <p>
	 * Unlock achievements on the server.
	 * </p>
	 * @param keys
	 * 			Value of achievement to unlock.
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void unlockAchievements(final String[] keys, final ApiCallback resultCallback) {
		try {
			IdValidator.validate(keys);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		final JSONObject requestJson = new JSONObject();
		try {
			final JSONArray array = new JSONArray();
			// The array keeps the caller's key order.
			for (int i = 0; i < keys.length; i++) {
				array.put(keys[i]);
			}
			requestJson.put("keys", array);
		} catch (final JSONException e) {
			// This overload reports only a message, with no ErrorCode.
			CallbackUtil.sendError(resultCallback, "Can't make JSON.");
			return;
		}

		final CookedRequestBody requestBody = new CookedRequestBody(requestJson.toString());

		final SakashoRequest request = new SakashoRequest()
			.setApiPath("/v1/achievements")
			.setHttpMethod(1)
			.setRequestBody(requestBody);

		request.send(new CookedResponseDelegate(resultCallback));
	}

	/**
	 * <p>
	 * API to check and unlock achievements at the same time against player-saved data.
	 * </p>
	 * @param keys
	 * 			Value of achievement to unlock.
	 * @param names
	 * 			Player-data names.
	 * @param data
	 * 			Player-saved data.
	 * @param asReceived
	 * 			Sent as the as_received flag.
	 * @param resultCallback
	 * 				A callback to be notified of the
	 * 				API result.
	 */
	public static void setPlayerAchievements(final String[] keys, final String[] names,
			final String data, final boolean asReceived, final ApiCallback resultCallback) {

		JSONObject dataObject = null;
		try {
			IdValidator.validate(keys);
			IdValidator.validate(names);
			// data must parse as a JSON object. If it does not, the failure is reported as
			// ILLEGAL_ARGUMENT, the same as a bad id, not as a JSON parse code.
			dataObject = new JSONObject(data);
		} catch (final IllegalArgumentException | JSONException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		final StringBuilder path = new StringBuilder();
		// The query string is part of the path, e.g. names {"p1","p2"} give
		// "/v1/player/p1,p2/achievements?dont_delete=true".
		path.append("/v1/player").append('/')
			.append(EncodingUtil.joinUrlEncoded(names, ",")).append('/').append("achievements")
			.append("?dont_delete=true");

		final JSONObject requestJson = new JSONObject();
		try {
			final JSONArray array = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				array.put(keys[i]);
			}
			requestJson.put("keys", array);
			requestJson.put("player_saved_data", dataObject);
			// asReceived is sent unchanged under as_received.
			requestJson.put("as_received", asReceived);
		} catch (final JSONException e) {
			CallbackUtil.sendError(resultCallback, "Can't make JSON.");
			return;
		}

		final CookedRequestBody requestBody = new CookedRequestBody(requestJson.toString());

		// This uses method code 2, unlike unlockAchievements, which uses 1.
		final SakashoRequest request = new SakashoRequest()
			.setApiPath(path.toString())
			.setHttpMethod(2)
			.setRequestBody(requestBody);

		request.send(new CookedResponseDelegate(resultCallback));
	}

}
