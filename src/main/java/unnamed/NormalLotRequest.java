/*
 * Builds a lottery item request from an item price id and a quantity and sends it, passing the
 * response to the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * ガチャの当選アイテム取得のための関数
 *
 */
public class NormalLotRequest {
	private static final String logTag = NormalLotRequest.class.getSimpleName();

	private NormalLotRequest() {
	}

	/**
	 * ガチャガチャAPIから当選アイテムセットを返す
	 * @param gachaQuantity 1度にガチャする回数を指定する.
	 * @param callback 抽選結果 or エラーメッセージの返却
	 */
	public static void fetchNormalLotItems(int itemPriceId, int gachaQuantity, ApiCallback callback) {
		StringBuilder s = new StringBuilder();
		s.append("/v1/normal_lot_product/").append("normal_lot_items/")
				.append(itemPriceId);
		// Quantity goes in the query string, e.g. itemPriceId 3 and gachaQuantity 10 give
		// "/v1/normal_lot_product/normal_lot_items/3?quantity=10".
		s.append("?quantity=").append(gachaQuantity);
		final SakashoRequest request = new SakashoRequest();

		request.setApiPath(s.toString());
		request.send(new CookedResponseDelegate(callback));
	}
}
