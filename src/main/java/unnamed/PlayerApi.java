/*
 * Sends player save data and reads player items. Both methods validate their ID arrays first; on a
 * failure they report ILLEGAL_ARGUMENT to the callback and send nothing. They then build the path
 * from comma-joined IDs and pass replies through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Player(プレイヤー情報)のリクエストを行う。
 * 
 */

public final class PlayerApi {
	/**
	 * プレイヤー情報のリクエストを行います。
	 * 
	 * @param ids
	 *            プレイヤーのIDの配列
	 * @param playerSaveData
	 *            プレイヤーセーブデータ
	 * @param delegate
	 *            結果を受け取るコールバッククラスのインスタンス。
	 * @param replace
	 *            リクエストのHTTPメソッドを切り替えるフラグ
	 * @param inventoryIds
	 *            インベントリーIDの配列
	 * @param cdrfToken
	 *            CDRFトークンを指定します
	 */

	public static void savePlayerData(String[] ids,
			String playerSaveData, boolean replace, int[] inventoryIds,
			String cdrfToken, ApiCallback delegate) {
		// 引数のID検証
		try {
			IdValidator.validate(ids);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/v1/player/").append(EncodingUtil.joinUrlEncoded(ids, ","));
		// Example: ids {"a","b"} and inventoryIds {1,2} give
		// /v1/player/a,b/inventories/1,2?dont_delete=true. A null or empty inventoryIds leaves out
		// the inventories segment.
		if (inventoryIds != null && inventoryIds.length > 0) {
			sb.append('/').append("inventories").append('/');
			for (int i = 0; i < inventoryIds.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(inventoryIds[i]);
			}
		}
		sb.append("?dont_delete=true");

		// replace picks method code 2 and otherwise 4. playerSaveData is sent as given, without
		// being parsed.
		int method = replace ? 2 : 4;

		new SakashoRequest().setApiPath(sb.toString())
				.setHttpMethod(method).setCdrfToken(cdrfToken)
				.setRequestBody(new CookedRequestBody(playerSaveData)).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * プレイヤーと所有アイテムを取得する。
	 * 
	 * @param itemIds
	 *            アイテムのIDの配列
	 * @param playerIds
	 *            プレイヤーのIDの配列
	 * @param delegate
	 *            結果を受け取るコールバッククラスのインスタンス。
	 */

	public static void getPlayerItems(int[] itemIds, String[] playerIds,
			ApiCallback delegate) {
		StringBuilder sb = new StringBuilder();

		// 引数のID検証
		try {
			IdValidator.validate(itemIds);
			IdValidator.validate(playerIds);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// Item IDs come before player IDs: itemIds {4,5} and playerIds {"x"} give
		// /v1/player/4,5/x.
		sb.append("/v1/player/");

		for (int i = 0; i < itemIds.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(itemIds[i]);
		}
		sb.append('/').append(EncodingUtil.joinUrlEncoded(playerIds, ","));

		// No HTTP method is set, so the request uses whatever SakashoRequest defaults to.
		new SakashoRequest().setApiPath(sb.toString())
				.send(new CookedResponseDelegate(delegate));
	}

}
