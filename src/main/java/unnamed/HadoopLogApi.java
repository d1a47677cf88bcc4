package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends event logs, each made of an event ID and JSON data, together with
 * the device data.
 */
public class HadoopLogApi {
	@SuppressWarnings("unused")
	private static final String TAG = HadoopLogApi.class.getSimpleName();

	private HadoopLogApi() { }

    /**
     * This API allows you to send multiple logs in one call and it supports up to 10 logs.
     * @param logs The list of logs you want to send in a single call. You can send up to 10 logs.
     * @param resultCallback A callback to be notified of the API result.
     */
	public static void sendLogs(final EventLog[] logs, final ApiCallback resultCallback) {
		final JSONArray logsJson = new JSONArray();

		// More than 10 logs fails before anything is checked or sent. An empty array passes and
		// sends an empty logs list.
		if (logs.length > 10) {
			CallbackUtil.sendError(resultCallback, ErrorCode.EXCEEDED_MAX_LOGS, null);
			return;
		}

		// Logs are checked in order, and the first bad one stops the whole call, so none of them
		// are sent. An event ID that is null, empty or starts with an underscore, such as "_x", is
		// rejected.
		for (final EventLog log: logs) {
			final String eventId = log.eventId;
			final String json = log.jsonData;
			if (eventId == null || eventId.length() == 0 || eventId.startsWith("_")) {
				CallbackUtil.sendError(resultCallback, ErrorCode.INVALID_EVENT_ID, null);
				return;
			}

			if (json == null) {
				CallbackUtil.sendError(resultCallback, ErrorCode.INVALID_JSON_DATA, null);
				return;
			}
			try {
				// This parse is only a check. The data must be a JSON object, so "[1]" is
				// rejected.
				new JSONObject(json);
			} catch (final JSONException e) {
				CallbackUtil.sendError(resultCallback, ErrorCode.INVALID_JSON_DATA, null);
				return;
			}

			JSONObject logJson;
			try {
				logJson = new JSONObject();
				// This parse repeats the check above, so it cannot fail on the JSON here.
				// json_data is nested as an object, not a string.
				final JSONObject js = new JSONObject(log.jsonData);
                logJson.put("event_id", log.eventId);
                logJson.put("json_data", js);
				logsJson.put(logJson);
			} catch (final JSONException e) {
			}
		}

		final JSONObject requestJson = new JSONObject();
		JSONObject deviceInfoJson = null;
		// Device info is fetched again on every call.
		deviceInfoJson = SakashoSystem.getDeviceInfo();

		try {
			requestJson.put("logs", logsJson);
			requestJson.put("device_data", deviceInfoJson);
		} catch (final JSONException e) {
			CallbackUtil.sendError(resultCallback, e.getMessage());
			return;
		}

		final CookedRequestBody requestBody = new CookedRequestBody(requestJson.toString());

		final SakashoRequest request = new SakashoRequest()
			.setApiPath("/v1/hadoop_log/multi")
			.setHttpMethod(1)
			.setRequestBody(requestBody);

	request.send(new CookedResponseDelegate(resultCallback));

	}

}
