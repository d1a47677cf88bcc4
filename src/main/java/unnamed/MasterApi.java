/*
 * Requests master data by version ids, by id and version, by item ids within a master, or by glob
 * query, and also lists schedules. Methods taking string or id inputs check them with IdValidator
 * first and report a rejection as ILLEGAL_ARGUMENT through the callback without sending. Bulk and
 * search calls hand responses to ResponseDecompressor; the others use CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class MasterApi {

	private static final String TAG = MasterApi.class.getSimpleName();

	private MasterApi() { }
	
	// マスタを一括取得
	public static void getMasters (String[] version_ids, final ApiCallback callback) {
		
		SakashoSystem.getLogger();

		try {
			// versionIDの不正チェック
			IdValidator.validate(version_ids);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		// The flag is fixed at false and appended to the query as "with_compression=false".
		boolean withCompression = false;

		// URL作成
		StringBuilder urlBuilder = new StringBuilder ();
		urlBuilder.append ("/v2/master/");
		// Each version id is URL-encoded and the results are comma-joined, so {"v1","v2"} gives
		// "/v2/master/v1,v2?with_compression=false".
		urlBuilder.append (EncodingUtil.joinUrlEncoded(version_ids, ",")); // カンマつなぎ
		urlBuilder.append ("?with_compression=").append (withCompression);
		
		SakashoRequest request = new SakashoRequest ();
		request.setApiPath(urlBuilder.toString())
						.send(new ResponseDecompressor (callback));
	}
	
	// マスタを1件取得
	public static void getMaster(String id, int version, final ApiCallback callback) {

		try {
			// idの不正チェック
			IdValidator.validate(id);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		// URL作成
		StringBuilder urlBuilder = new StringBuilder();
		// The id and version form two path segments: id "items" with version 3 gives
		// "/v2/master/items/3".
		urlBuilder.append("/v2/master");
		
		// id
		urlBuilder.append('/').append(EncodingUtil.urlEncode(id));
		// version
		urlBuilder.append('/').append(version);
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString()).send(new CookedResponseDelegate (callback));
	}

	// 新マスタ取得　部分リソース取得
	
	public static void getMasterItems(String id, int[] itemIds, final ApiCallback callback) {
		
		try {
			// idの不正チェック
			IdValidator.validate(id);
			IdValidator.validate (itemIds);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		

		// URL作成
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v3/master");

		// The id segment is followed by '/', then the item ids comma-joined, so id "items" with
		// {3, 5} gives "/v3/master/items/3,5".
		urlBuilder.append('/').append(EncodingUtil.urlEncode(id)).append('/');
		
		// itemIdsをカンマつなぎ
		for (int i = 0; i < itemIds.length; ++i) {
			if (i > 0) {
				urlBuilder.append (',');
			}
			urlBuilder.append (itemIds [i]);
		}
		
		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString()).send(new CookedResponseDelegate(callback));

	}
	
	// スケジュール一覧取得 /v1/schedules
	public static void getSchedules(Integer label, final ApiCallback callback) {
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/schedules");

		// Without a label, the bare "/v1/schedules" path is requested.
		if (label != null) {
			urlBuilder.append("?label=").append(label);
		}

		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString()).send(new CookedResponseDelegate(callback));
	}

	public static void searchMasters(String query, final ApiCallback callback) {
		
		try {
			// queryの不正チェック
			IdValidator.validate(query);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		boolean withCompression = false;

		// URL作成
		StringBuilder urlBuilder = new StringBuilder ();
		// The '?' is already part of the base path, so q must be the first parameter appended.
		urlBuilder.append ("/v1/masters_with_glob?");
		urlBuilder.append("q=").append(EncodingUtil.urlEncode(query));
		urlBuilder.append("&with_compression=").append (withCompression);
		
		SakashoRequest request = new SakashoRequest ();
		request.setApiPath(urlBuilder.toString())
						.send(new ResponseDecompressor (callback));

	}
}
