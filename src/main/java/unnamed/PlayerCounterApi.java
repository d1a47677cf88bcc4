/*
 * Reads and updates player counters. Single-counter calls put the counter name into the path after
 * IdValidator accepts it. The multi-entry calls gather their entries into one JSON array and send
 * it to a fixed multi_update or multi_get path. Input the validator rejects becomes
 * ILLEGAL_ARGUMENT, and a JSON build failure becomes a plain "System error" message; in both cases
 * nothing is sent. Replies reach the callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** プレイヤーカウンタを管理するAPIクラスです。 */
public class PlayerCounterApi {
	/** log tag. */
	private static final String TAG = PlayerCounterApi.class.getSimpleName();

	private PlayerCounterApi() {
	}

	/**
	 * 複数のプレイヤーの、任意のプレイヤーカウンタの値を取得します。
	 * 
	 * @param counterMasterName リクエストするプレイヤーカウンタ名。
	 * @param playerIds リクエストするプレイヤーのID。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getCountersByPlayers(String counterMasterName, int[] playerIds, ApiCallback delegate) {
		// 引数のID検証
		try {
			// The counter name is checked because it goes straight into the path without URL
			// encoding.
			IdValidator.validate(counterMasterName);
			IdValidator.validate(playerIds);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		// The player IDs are joined with Strings.join and a comma, then placed in the player_ids
		// query parameter.
		String ids = Strings.join(playerIds, ",");

		new SakashoRequest()
				.setApiPath("/v1/player_counter/masters/" + counterMasterName + "?player_ids=" + ids)
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * カウンタマスターの定義を取得します。
	 * 
	 * @param label ラベル (null を指定するとラベルに関わらず取得されます)。
	 * @param page ページ番号。
	 * @param itemsPerPage 1ページあたりに含まれるアイテムの数。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getCounterMasters(Integer label, int page, int itemsPerPage, ApiCallback delegate) {
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player_counter").append("/masters?");
		ssb.append("page=").append(page);
		ssb.append("&ipp=").append(itemsPerPage);
		// label is optional: null leaves out the parameter, and label 3 adds &label=3.
		if (label != null) {
			ssb.append("&label=").append(label);
		}

		new SakashoRequest().setApiPath(ssb.toString()).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * 特定のプレイヤーカウンタの値を更新します。
	 * 
	 * @param counterMasterName リクエストするカウンタ名
	 * @param playerId 更新対象となるプレイヤー ID
	 * @param counterDelta カウンタのオフセット値。現在のカウンタ値から、この値を加算した結果が更新されます。
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void incrementCounter(String counterMasterName, int playerId, int counterDelta, ApiCallback delegate) {
		// 引数のID検証
		try {
			IdValidator.validate(counterMasterName);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player_counter").append("/masters/").append(counterMasterName);

		// count_delta is a signed offset, so a negative value lowers the counter. playerId itself
		// is not validated.
		JSONObject json = new JSONObject();
		try {
			json.put("player_id", playerId);
			json.put("count_delta", counterDelta);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, "System error");
			return;
		}

		// Method code 2 with the body, the same as the multi-entry calls.
		new SakashoRequest()
				.setApiPath(ssb.toString())
				.setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * プレイヤーカウンタの値を更新します。
	 * 
	 * @param counterUpdateInfoList 更新情報の一覧
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void updateCounters(final CounterUpdate[] counterUpdateInfoList, ApiCallback delegate) {
		// 引数のID検証
		try {
			// Only the array as a whole is validated. The counterMasterName of each entry does not
			// go through IdValidator, unlike the names in getCounterTargets.
			IdValidator.validate(counterUpdateInfoList);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// ssb
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player_counter").append("/multi_update");

		// json
		JSONObject json = new JSONObject();
		JSONArray ary = new JSONArray();
		try {
			// Each CounterUpdate becomes one object, for example {player_id:1,
			// player_counter_master_name:"gold", count_delta:5}. With org.json, a null
			// counterMasterName drops that key.
			for (int i = 0; i < counterUpdateInfoList.length; i++) {
				JSONObject updateObj = new JSONObject();
				CounterUpdate elem = counterUpdateInfoList[i];
				updateObj.put("player_id", elem.playerId);
				updateObj.put("player_counter_master_name", elem.counterMasterName);
				updateObj.put("count_delta", elem.countDelta);
				ary.put(updateObj);
			}
			json.put("counter_update_info", ary);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, "System error");
			return;
		}

		// request
		new SakashoRequest().setApiPath(ssb.toString()).setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(json.toString())).send(new CookedResponseDelegate(delegate));
	}

	/**
	 * プレイヤーカウンタの値を取得します。
	 *
	 * @param counterTargets カウンタを取得する対象の一覧
	 * @param delegate 結果を受け取るコールバックの実装クラスのインスタンス。
	 */
	public static void getCounterTargets(final PlayerCounterTarget[] counterTargets, ApiCallback delegate) {
		// 引数のID検証
		try {
			// Both the array and each entry's name array are validated; any failure stops the
			// whole call.
			IdValidator.validate(counterTargets);
			for (int i = 0; i < counterTargets.length; i++) {
				IdValidator.validate(counterTargets[i].counterMasterNames);
			}
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		// ssb
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player_counter").append("/multi_get");

		// json
		JSONObject json = new JSONObject();
		JSONArray ary = new JSONArray();
		try {
			// Example: a target for player 7 with names {"a","b"} becomes
			// {"target_counters":[{"player_id":7,"player_counter_master_names":["a","b"]}]}.
			for (int i = 0; i < counterTargets.length; i++) {
				JSONObject obj = new JSONObject();
				PlayerCounterTarget elem = counterTargets[i];
				obj.put("player_id", elem.playerId);
				JSONArray names = new JSONArray();
				for (int j = 0; j < elem.counterMasterNames.length; j++) {
					names.put(elem.counterMasterNames[j]);
				}
				obj.put("player_counter_master_names", names);
				ary.put(obj);
			}
			json.put("target_counters", ary);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, "System error");
			return;
		}

		// request
		new SakashoRequest().setApiPath(ssb.toString()).setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(json.toString())).send(new CookedResponseDelegate(delegate));
	}
}
