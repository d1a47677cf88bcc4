/*
 * Static methods for the blacklist endpoints. The reads (one page, one entry, a membership check)
 * put the player ID or paging values straight into the path or query. Additions and removals share
 * sendPlayerIds, which validates the IDs, caps them at 30, and sends them as a player_ids JSON
 * array using the method code each caller passes. Every reply reaches the callback through
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ブラックリストを管理するAPIクラスです。 */
public class PlayerBlacklistApi {
	/** log tag. */
	private static final String TAG = PlayerBlacklistApi.class.getSimpleName();

	private PlayerBlacklistApi() {
	}

	/**
	 * ブラックリストを取得します。
	 * 
	 * @param page 取得するリストのページ番号。
	 * @param itemsPerPage 1ページに含むアイテムの数。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getBlacklist(int page, int itemsPerPage, ApiCallback delegate) {
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player_blacklist");
		// Example: page 2 with 20 per page gives /v1/player_blacklist?page=2&ipp=20. Neither value
		// is range-checked.
		ssb.append("?page=").append(page);
		ssb.append("&ipp=").append(itemsPerPage);

		new SakashoRequest()
				.setApiPath(ssb.toString())
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * ブラックリストのエントリーを取得します。
	 * 
	 * @param playerId ブラックリストエントリーを取得したいプレイヤーのID。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getEntry(int playerId, ApiCallback delegate) {
		// playerId is appended as a decimal int, and the method is left at the request default.
		new SakashoRequest()
				.setApiPath("/v1/player_blacklist/" + playerId)
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * ブラックリストに登録されているかどうかを判定します。
	 * 
	 * @param playerId ブラックリストに含まれるかどうかを判定したいプレイヤーのID。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void isBlacklisted(int playerId, ApiCallback delegate) {
		// Example: player 42 gives /v1/player_blacklist/blacklist/42/blacklisted.
		new SakashoRequest()
				.setApiPath("/v1/player_blacklist/blacklist/" + playerId + "/blacklisted")
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * 複数のプレイヤーをブラックリストに追加します。
	 * 
	 * @param playerIds
	 *            ブラックリストに追加したいプレイヤーのID
	 * @param delegate
	 *            {@link ApiCallback}
	 */
	public static void addToBlacklist(int[] playerIds, ApiCallback delegate) {
		// Adding uses method code 1 on the base path; removing uses code 2 on the /remove path.
		sendPlayerIds(playerIds, "/v1/player_blacklist", 1, delegate);
	}

	/**
	 * 複数のプレイヤーをブラックリストから削除します。
	 * 
	 * @param playerIds
	 *            ブラックリストから削除したいプレイヤーのID。
	 * @param delegate
	 *            コールバック。
	 */
	public static void removeFromBlacklist(int[] playerIds, ApiCallback delegate) {
		sendPlayerIds(playerIds, "/v1/player_blacklist/remove", 2,
				delegate);
	}

	/**
	 * プレイヤーIDを送信するリクエストを構成します。
	 * 
	 * @param playerIds
	 *            プレイヤーID
	 * @param path
	 *            APIパス
	 * @param method
	 *            HTTPメソッドを表す値
	 * @param delegate
	 *            コールバック
	 */
	private static void sendPlayerIds(int[] playerIds, String path, int method,
			ApiCallback delegate) {
		try {
			IdValidator.validate(playerIds);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// At most 30 IDs per request: 30 passes, and 31 fails with ILLEGAL_ARGUMENT before any
		// JSON is built.
		if (playerIds.length > 30) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (int i : playerIds) {
			jsonArray.put(i);
		}

		JSONObject json = new JSONObject();
		try {
			json.put("player_ids", jsonArray);
		} catch (JSONException e) {
			// A failure to build the body is reported as INTERNAL_CLIENT_ERROR, not
			// ILLEGAL_ARGUMENT.
			CallbackUtil.sendError(delegate, ErrorCode.INTERNAL_CLIENT_ERROR, null);
			return;
		}

		new SakashoRequest()
				.setApiPath(path)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.setHttpMethod(method)
				.send(new CookedResponseDelegate(delegate));
	}
}
