package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends labelled logs, each made of a label and JSON data.
 */
public class LogApi {
	@SuppressWarnings("unused")
	private static final String TAG = LogApi.class.getSimpleName();

	private LogApi() {}

    /**
     * This API allows you to send multiple logs in one call and it supports up to 10 logs.
     *
     * It sends a request to GET /v1/log/settings
     * The server returns a verbosity number of the client and the verbosity by label(verbosity_map).
     * Then it checks if the client can send each log or not by checking its label and the server's verbosity_map.
     * If the verbosity number of the label is not 100 and larger than the player's one then the log is skipped.
     * Only loggings satisfying the verbosity condition will be sent as a single log(by call POST /v1/log) or multiple logs(by call POST /v1/log/multi).
     *
     * @param logs
     *            The list of logs you want to send in a single call. You can send up to 10 logs.
     * @param multi
     *            Send in multi mode or not.
     * @param resultCallback
     *            A callback to be notified of the API result.
     */
	public static void sendLabelledLogs(final LabelLog[] logs, final boolean multi,
			final ApiCallback resultCallback) {
		// Only the array is checked here. Each label and its data are checked later, after the
		// settings arrive.
		try {
			IdValidator.validate(logs);
		} catch (final IllegalArgumentException e) {
			CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// Over 10 logs fails before the settings request is made.
		if (logs.length > 10) {
			CallbackUtil.sendError(resultCallback, ErrorCode.EXCEEDED_MAX_LOGS, null);
			return;
		}

		// The settings response decides which logs are sent. Failures of the settings request pass
		// to the caller unchanged.
		final ApiCallback settingsCallback = new ApiCallback() {
			@Override
			public void onSuccess(final byte[] body) {
				final String response = Strings.toUtf8String(body);

				SakashoSystem.getLogger();
				new StringBuilder("onSuccess: ").append(response);

				try {
				    final JSONObject json = new JSONObject(response);

					// getInt and getJSONObject throw on a missing or non-integer field. That is
					// caught below and reported with the raw response.
					final int verbosity = json.getInt("verbosity");
					final JSONObject verbosityMap = json.getJSONObject("verbosity_map");

					final List<LabelLog> executableLogs = new ArrayList<LabelLog>();
					for (final LabelLog log : logs) {
						final String label = log.label;
						final String logString = log.jsonData;

						try {
							// The first invalid log aborts the whole batch, including logs that
							// already passed.
							IdValidator.validate(label);
							IdValidator.validate(logString);
						} catch (final IllegalArgumentException e) {
							CallbackUtil.sendError(resultCallback, ErrorCode.ILLEGAL_ARGUMENT, null);
							return;
						}

						// A label missing from verbosity_map aborts the batch rather than skipping
						// that log.
						if (!verbosityMap.has(label)) {
							CallbackUtil.sendError(resultCallback, ErrorCode.LABEL_NOT_FOUND, null);
							return;
						}
						final int labelVerbosity = verbosityMap.getInt(label);

						// 100 means always send. Otherwise a log is sent only when the player
						// verbosity is at least the label's. Example: player 30 and label 50 is
						// skipped, while label 30 or 100 is sent.
						if (labelVerbosity != 100 && verbosity < labelVerbosity) {
							SakashoSystem.getLogger();
							new StringBuilder("Log skipped, player verbosity:").append(verbosity)
									.append(", labelverbosity:").append(labelVerbosity);
						} else {
							executableLogs.add(log);
						}
					}

					// If every log was skipped, the caller gets onSuccess with an empty body and
					// no request is sent.
					if (executableLogs.size() > 0) {
						SakashoRequest request;
						if (multi) {
							final JSONArray logsJson = new JSONArray();
							for (final LabelLog log : executableLogs) {
                                // Check the json size
                                final byte[] jsonBody = Strings.toUtf8Bytes(log.jsonData);
                                // The 65536-byte limit applies to Strings.toUtf8Bytes of the data,
                                // and only in multi mode.
                                if (jsonBody.length > 65536) {
                                	CallbackUtil.sendError(resultCallback,
                                            ErrorCode.EXCEEDED_MAX_JSON_DATA_SIZE, null);
                                    return;
                                }

                                JSONObject logJson;
                                try {
                                    logJson = new JSONObject();
									final JSONObject js = new JSONObject(log.jsonData);
                                    logJson.put("label", log.label);
                                    logJson.put("json_data", js);
                                    logsJson.put(logJson);
                                } catch (final JSONException e) {
                                	CallbackUtil.sendError(resultCallback, ErrorCode.LOG_JSON_PARSE_ERROR, null);
                                    return;
                                }
							}

							final JSONObject requestJson = new JSONObject();
							try {
								requestJson.put("logs", logsJson);
							} catch (final JSONException e) {
								CallbackUtil.sendError(resultCallback, e.getMessage());
								return;
							}

							final CookedRequestBody requestBody = new CookedRequestBody(requestJson.toString());

							request = new SakashoRequest()
								.setApiPath("/v1/log/multi")
								.setHttpMethod(1)
								.setRequestBody(requestBody);

							request.send(new CookedResponseDelegate(resultCallback));
						} else {
							// In single mode only the first log that passed the filter is sent.
							// The others are not.
							final LabelLog log = executableLogs.get(0);
							JSONObject jsonData;
							try {
								jsonData = new JSONObject(log.jsonData);
							} catch (final JSONException e) {
								CallbackUtil.sendError(resultCallback, ErrorCode.LOG_JSON_PARSE_ERROR, null);
								return;
							}

                            JSONObject requestJson = new JSONObject();
                            try {
                                requestJson.put("label", log.label);
                                requestJson.put("json_data", jsonData);
                            } catch (final JSONException e) {
                                CallbackUtil.sendError(resultCallback, "System error");
                                return;
                            }

                            final CookedRequestBody requestBody = new CookedRequestBody(
                                    requestJson.toString());

                            request = new SakashoRequest()
                            	.setApiPath("/v1/log")
                            	.setHttpMethod(1)
                            	.setRequestBody(requestBody);

                            request.send(new CookedResponseDelegate(resultCallback));
						}
					} else {
						resultCallback.onSuccess(Strings.EMPTY_BYTES);
					}
				} catch (final JSONException e) {
					CallbackUtil.sendError(resultCallback,
							"Can't parse response JSON " +
							"or Label value not integer: " + response);
				}
			}

			@Override
			public void onFailure(final int statusCode, final String message, final byte[] body) {
			    resultCallback.onFailure(statusCode, message, body);
			}

			@Override
			public int getCallId() {
			    return resultCallback.getCallId();
			}
		};

		final StringBuilder path = new StringBuilder();
		path.append("/v1/log/settings");

		// The settings request enables caching under the key "log".
		final SakashoRequest request = new SakashoRequest()
			.setApiPath(path.toString())
			.enableCache(true)
			.setCacheKey("log");

		request.send(new CookedResponseDelegate(settingsCallback));
	}

}
