/*
 * Fetches the NG word list and submits named texts for NG word validation, both through
 * SakashoRequest with a CookedResponseDelegate around the callback.
 */
package unnamed;

import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NgWordApi {
	
	private static final String TAG = NgWordApi.class.getSimpleName();

	private NgWordApi() { }
	
	// NG Word一覧取得
	public static void getNgWords(final ApiCallback callback) {
		
		SakashoRequest request = new SakashoRequest();
		// Caching is enabled with the fixed key "ngwords", so every call to this method uses the
		// same cache key.
		request.setApiPath("/v1/ng_words")
		.enableCache(true).setCacheKey("ngwords")
		.send(new CookedResponseDelegate (callback));
	}
	
	// NG Wordフィルタ
	public static void validateNgWords(Map<String,String> targets, final ApiCallback callback) {
		if (targets == null || targets.size() == 0) {
			// targetsが空のまま送ることは出来ない
			CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		JSONObject root = new JSONObject();
		// The map's entries become one JSON object: {"name": "x"} is sent as
		// {"targets":{"name":"x"}} with method code 1.
		JSONObject targetsJson = new JSONObject(targets);
		try {
			root.put("targets", targetsJson);
		}
		catch (JSONException e) {
			CallbackUtil.sendError (callback, "System error"); // あるべきではないエラー
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath("/v1/ng_word_validation")
		.setHttpMethod (1)
		.setRequestBody(new CookedRequestBody (root.toString ()))
		.send(new CookedResponseDelegate (callback));
		
	}
	
}
