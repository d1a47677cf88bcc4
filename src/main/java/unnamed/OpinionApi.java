/*
 * Lists opinion categories and posts an opinion message, each through SakashoRequest with a
 * CookedResponseDelegate wrapping the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionApi {
	
	private static final String TAG = OpinionApi.class.getSimpleName();

	private OpinionApi() { }
	
	// カテゴリ一覧取得
	public static void getOpinionCategories(final ApiCallback callback) {
		
		StringBuilder urlBuilder = new StringBuilder();		
		urlBuilder.append ("/v1/opinion/categories");
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.send(new CookedResponseDelegate (callback));		
	}
	
	// メッセージ投稿
	public static void postOpinion(Integer categoryId, String message, final ApiCallback callback) {

		// Neither argument is checked. org.json's put removes the key when the value is null, so a
		// null message or categoryId is simply missing from the body.
		JSONObject sendData = new JSONObject();
		try {		
			sendData.put("message", message);
			sendData.put("category_id", categoryId);
		} catch(JSONException e) {
			// A JSONException is reported with its own message text and nothing is sent.
			CallbackUtil.sendError (callback, "Can't make JSON.");
			return;
		}		

		StringBuilder urlBuilder = new StringBuilder();		
		urlBuilder.append ("/v1/opinion/messages");		
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString())
						.setHttpMethod(1)
						.setRequestBody(new CookedRequestBody (sendData.toString()))
						.send(new CookedResponseDelegate (callback));
	}	
}
