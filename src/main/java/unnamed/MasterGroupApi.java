/*
 * Fetches master groups, either all of them or only the named ones, by building a path under
 * "/v1/master_groups" and sending it with a CookedResponseDelegate around the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * マスターの一括取得に関するAPIを提供します。
 */
public class MasterGroupApi {

	private static final String TAG = MasterGroupApi.class.getSimpleName();

	private MasterGroupApi() { }
	
	/**
	 * マスターグループを取得します。
	 *
	 * @param callback コールバック
	 */
	public static void getMasterGroups(final ApiCallback callback) {
		
		StringBuilder urlBuilder = new StringBuilder ();
		urlBuilder.append ("/v1/master_groups");	

		SakashoRequest request = new SakashoRequest ();
		request.setApiPath(urlBuilder.toString())
				.send(new CookedResponseDelegate (callback));
	}
	/**
	 * マスターグループ内マスターデータの一覧を取得します。
	 *
	 * @param masterGroupNames 取得対象のマスターグループ名
	 * @param callback コールバック
	 */
	public static void getMasterGroupsByNames(String [] masterGroupNames, final ApiCallback callback) {
		
		try {
			// Names rejected by IdValidator stop the call with ILLEGAL_ARGUMENT before any path is
			// built.
			IdValidator.validate(masterGroupNames);
		}
		catch (IllegalArgumentException e) {
			CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		// URL作成
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/master_groups");
		// Each name is URL-encoded and the names are comma-joined into one segment, so {"a", "b
		// c"} gives "/v1/master_groups/a,b+c".
		urlBuilder.append('/').append(EncodingUtil.joinUrlEncoded(masterGroupNames, ","));

		SakashoRequest request = new SakashoRequest();
		request.setApiPath(urlBuilder.toString()).send(new CookedResponseDelegate(callback));
	}
}
