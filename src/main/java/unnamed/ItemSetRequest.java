/*
 * Fetches the items of one item set from the server, validating the id first and returning the
 * result or an error through the given ApiCallback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * アイテムセットを取得するクラス
 *
 */
public class ItemSetRequest {
    private static final String logTag = ItemSetRequest.class.getSimpleName();

    private ItemSetRequest() {}

    /**
     * アイテムセットを専用APIから取得するための関数
     * @param itemSetId アイテムセットの取得に必要なitem_set_id
     * @param callback アイテムセットのリスト or エラーメッセージの返却
     */
    public static void fetchItemSet(String itemSetId, ApiCallback callback) {
        try {
            // An id rejected by IdValidator fails the callback with ILLEGAL_ARGUMENT and sends no
            // request.
            IdValidator.validate(itemSetId);
        } catch (IllegalArgumentException e){
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder s = new StringBuilder();
        // The id is URL-encoded as a path segment, e.g. "abc" gives "/v1/item_set/abc/items".
        s.append("/v1/item_set/").append(EncodingUtil.urlEncode(itemSetId)).append("/items");
        final SakashoRequest request = new SakashoRequest();
        request.setApiPath(s.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
