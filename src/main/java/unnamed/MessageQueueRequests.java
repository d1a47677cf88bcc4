/*
 * Builds and sends message-queue requests. Each method checks its inputs first: ID arrays through
 * IdValidator, JSON strings by parsing them. On a failure it gives the callback an error and sends
 * nothing. The body is a JSON object built from the arguments. ID lists go into the path joined by
 * commas, with player IDs URL-encoded and numeric IDs appended as they are. Replies reach the
 * callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** メッセージキューAPIの各リクエストメッセージを生成するクラスです。 */
public final class MessageQueueRequests {
	/**
	 * 任意の複数のプレイヤー宛てにメッセージを送信するメソッドです。
	 * 
	 * @param playerIds
	 *            メッセージを送信するプレイヤーのプレイヤー ID の配列。
	 * @param message
	 *            送信するメッセージの JSON 文字列。
	 * @param label
	 *            メッセージのラベル。
	 * @param expiredAt
	 *            メッセージの有効期限を指定します。
	 * @param serverDeleteFlag
	 *            サーバー側の削除フラグ。
	 * @param delegate
	 *            メッセージキューの作成結果を受け取るコールバッククラスのインスタンス。
	 */
	public static void createMessageQueue(int[] playerIds, String message,
			Integer label, String expiredAt, boolean serverDeleteFlag,
			ApiCallback delegate) {

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject messageJson;
		try {
			// message must parse as a JSON object because it is embedded as an object, not a
			// string. Malformed input stops here with MESSAGE_JSON_PARSE_ERROR before anything
			// else is built.
			messageJson = new JSONObject(message);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, ErrorCode.MESSAGE_JSON_PARSE_ERROR, null);
			return;
		}

		try {
			// playerIds is not passed through IdValidator here; an empty array yields an empty
			// player_ids list.
			for (int i = 0; i < playerIds.length; i++) {
				array.put(playerIds[i]);
			}

			json.put("player_ids", array);
			json.put("message", messageJson);
			// label is optional: when it is null the key is left out entirely.
			if (label != null) {
				json.put("label", label.intValue());
			}
			// expiredAt is put as given. With org.json, a null value removes the key rather than
			// sending null.
			json.put("expired_at", expiredAt);
			json.put("server_delete_flag", serverDeleteFlag);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, "Can't build json object: "
					+ e.getMessage());
			return;
		}

		// Method code 1 with the JSON body. No CDRF token is set here, unlike the player-scoped
		// methods below.
		new SakashoRequest()
				.setApiPath("/v1/message_queues")
				.setHttpMethod(1)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * 任意の複数のプレイヤー宛てにメッセージを送信するメソッドです。
	 * 
	 * @param playerIds
	 *            メッセージを送信するプレイヤーのプレイヤーIDの配列
	 * @param message
	 *            送信するメッセージのjson文字列
	 * @param label
	 *            メッセージのラベル
	 * @param expiredAt
	 *            メッセージの有効期限を指定します
	 * @param serverDeleteFlag
	 *            サーバー側の削除フラグ
	 * @param targetPlayerIds
	 *            リクエストのパスに含めるプレイヤーIDの配列
	 * @param playerSaveData
	 *            プレイヤーセーブデータのJSON文字列
	 * @param cdrfToken
	 *            CDRFトークン
	 * @param delegate
	 *            メッセージキューの作成結果を受け取るコールバッククラスのインスタンス
	 */

	public static void sendPlayerMessage(int[] playerIds, String message,
			Integer label, String expiredAt, boolean serverDeleteFlag,
			String[] targetPlayerIds, String playerSaveData, String cdrfToken,
			ApiCallback delegate) {
		// 引数のID検証
		try {
			// Only the path IDs go through IdValidator; the recipient IDs in the body do not.
			IdValidator.validate(targetPlayerIds);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject messageJson;
		JSONObject playerSaveDataJson;
		try {
			messageJson = new JSONObject(message);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, ErrorCode.MESSAGE_JSON_PARSE_ERROR, null);
			return;
		}
		try {
			// The save data is parsed separately so that its failure reports
			// PLAYER_DATA_JSON_PARSE_ERROR rather than the message error.
			playerSaveDataJson = new JSONObject(playerSaveData);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, ErrorCode.PLAYER_DATA_JSON_PARSE_ERROR, null);
			return;
		}

		try {
			for (int i = 0; i < playerIds.length; i++) {
				array.put(playerIds[i]);
			}

			json.put("player_ids", array);
			json.put("message", messageJson);
			if (label != null) {
				json.put("label", label.intValue());
			}
			json.put("expired_at", expiredAt);
			json.put("server_delete_flag", serverDeleteFlag);
			json.put("player_save_data", playerSaveDataJson);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, "Can't build json object: "
					+ e.getMessage());
			return;
		}
		// Example: targetPlayerIds {"a","b"} gives
		// /v1/player/a,b/message_queues/send?dont_delete=true, with each ID URL-encoded.
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player");

		for (int i = 0; i < targetPlayerIds.length; i++) {
			if (i == 0) {
				ssb.append("/").append(EncodingUtil.urlEncode(targetPlayerIds[i]));
			} else {
				ssb.append(",").append(EncodingUtil.urlEncode(targetPlayerIds[i]));
			}
		}
		ssb.append("/message_queues/send").append("?dont_delete=true");

		new SakashoRequest()
				.setApiPath(ssb.toString())
				.setCdrfToken(cdrfToken)
				.setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.send(new CookedResponseDelegate(delegate));
	}

	/**
	 * プレイヤー宛てに送信されたメッセージを取得するメソッドです。
	 * 
	 * @param ids
	 *            メッセージキューID
	 * @param delegate
	 *            メッセージの取得結果を受け取るコールバッククラスのインスタンス。
	 */
	public static void getMessageQueues(int[] ids, ApiCallback delegate) {
		try {
			// Any ID the validator rejects stops the call with ILLEGAL_ARGUMENT.
			IdValidator.validate(ids);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		// Example: ids {3, 7} gives /v1/message_queues/3,7. Ints need no encoding.
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/message_queues");
		for (int i = 0; i < ids.length; i++) {
			if (i == 0) {
				ssb.append("/").append(ids[i]);
			} else {
				ssb.append(",").append(ids[i]);
			}

		}

		// Method code 3, with no body and no CDRF token.
		new SakashoRequest()
				 .setApiPath(ssb.toString())
				 .setHttpMethod(3)
				 .send(new CookedResponseDelegate(delegate));

	}

	/**
	 * メッセージキューの更新を行います。
	 * 
	 * @param ids
	 *            メッセージキューの ID の配列。
	 * @param targetPlayerIds
	 *            メッセージを取得するプレイヤーのプレイヤーID。
	 * @param playerSaveData
	 *            プレイヤーのセーブデータの JSON 文字列
	 * @param cdrfToken
	 *            CDRFトークンを指定します。
	 * @param delegate
	 *            メッセージ更新の結果を受け取るコールバッククラスのインスタンス。
	 */
	public static void updateMessageQueues(int[] ids,
			String[] targetPlayerIds, String playerSaveData, String cdrfToken,
			ApiCallback delegate) {
		// 引数のID検証
		try {
			// Both arrays must pass; a failure in either stops the call with ILLEGAL_ARGUMENT.
			IdValidator.validate(ids);
			IdValidator.validate(targetPlayerIds);
		} catch (IllegalArgumentException e) {
			CallbackUtil.sendError(delegate, ErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		JSONObject json;
		try {
			// The parsed save data, serialized again, is the whole request body; no other fields
			// are added.
			json = new JSONObject(playerSaveData);
		} catch (JSONException e) {
			CallbackUtil.sendError(delegate, ErrorCode.PLAYER_DATA_JSON_PARSE_ERROR, null);
			return;
		}
		// Example: targetPlayerIds {"p1"} and ids {5, 9} give
		// /v1/player/p1/message_queues/5,9?dont_delete=true.
		StringBuilder ssb = new StringBuilder();
		ssb.append("/v1/player");
		for (int i = 0; i < targetPlayerIds.length; i++) {
			if (i == 0) {
				ssb.append("/").append(EncodingUtil.urlEncode(targetPlayerIds[i]));
			} else {
				ssb.append(",").append(EncodingUtil.urlEncode(targetPlayerIds[i]));
			}
		}
		ssb.append("/message_queues");
		for (int i = 0; i < ids.length; i++) {
			if (i == 0) {
				ssb.append("/").append(ids[i]);
			} else {
				ssb.append(",").append(ids[i]);
			}
		}
		ssb.append("?dont_delete=true");

		new SakashoRequest()
				.setApiPath(ssb.toString())
				.setCdrfToken(cdrfToken)
				.setHttpMethod(2)
				.setRequestBody(new CookedRequestBody(json.toString()))
				.send(new CookedResponseDelegate(delegate));
	}
}
