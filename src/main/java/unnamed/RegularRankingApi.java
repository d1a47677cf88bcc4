/*
 * Static entry points for regular-ranking requests. Each method validates any string ids with
 * IdValidator, URL-encodes them into the path, adds paging or range query parameters and sends one
 * SakashoRequest answered through a CookedResponseDelegate. A rejected id or an unknown sort type
 * is reported as ILLEGAL_ARGUMENT, and nothing is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * 定常ランキングを扱います
 */
public class RegularRankingApi {
    private final static String TAG = RegularRankingApi.class.getSimpleName();

    private RegularRankingApi() {
    }

    /**
     *  定常ランキングのカテゴリIDの一覧を表示します
     *  @param page ページ
     *  @param ipp 1ページあたりのID表示数
     */
    public static void getCategories(int page, int ipp, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/regular_ranking/categories");
        // page and ipp are not checked; for example, 1 and 50 give
        // "/v1/regular_ranking/categories?page=1&ipp=50".
        apiPath.append("?page=").append(page);
        apiPath.append("&ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     *  定常ランキングのカテゴリID単位のデータを表示します
     *  @param categoryId ランキングID
     *  @param page ページ
     *  @param ipp 1ページあたりのID表示数
     */

    public static void getCategoryRanking(String categoryId, int sortType, int page, int ipp, ApiCallback callback) {
        try {
            // The id is checked before any path is built, so an invalid id never reaches the URL.
            IdValidator.validate(categoryId);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/regular_ranking/categories/").append(EncodingUtil.urlEncode(categoryId));

        String order;

        // sortType sets sort_by_target_id: 1 gives asc, 2 gives desc and 0 gives default. Any
        // other value fails before a request is created.
        if (sortType == 1) {
            order = "asc";
        } else if (sortType == 2) {
            order = "desc";
        } else if (sortType == 0) {
            order = "default";
        } else {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        apiPath.append("?page=").append(page);
        apiPath.append("&ipp=").append(ipp);
        // For example, a category id c1 that needs no escaping, with sortType 2, page 1 and ipp
        // 10, gives "/v1/regular_ranking/categories/c1?page=1&ipp=10&sort_by_target_id=desc".
        apiPath.append("&sort_by_target_id=").append(order);

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     *  定常ランキングのサブカテゴリ単位のデータを表示します
     *  @param categoryId ランキングのカテゴリID
     *  @param subcategoryId ランキングのサブカテゴリID
     *  @param page ページ
     *  @param ipp 1ページあたりのID表示数
     */

    public static void getSubcategoryRanking(String categoryId, String subcategoryId, int page, int ipp, ApiCallback callback) {

        try {
            // Both ids are checked, and the first one rejected stops the call with
            // ILLEGAL_ARGUMENT.
            IdValidator.validate(categoryId);
            IdValidator.validate(subcategoryId);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        // Each id is encoded separately and becomes its own path segment, category first and then
        // subcategory.
        apiPath.append("/v1/regular_ranking/categories/").append(EncodingUtil.urlEncode(categoryId))
                .append("/").append(EncodingUtil.urlEncode(subcategoryId));
        apiPath.append("?page=").append(page);
        apiPath.append("&ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     *  指定したユーザーを含むランキングを表示します
     *
     *  @param categoryId 定常ランキングのカテゴリID
     *  @param subcategoryId 定常ランキングのサブカテゴリID
     *  @param from ターゲットとなるプレイヤーの順位を基準として、どれだけさかのぼって取得するか
     *  @param to ターゲットとなるプレイヤーの順位を基準として、どれだけ後ろまで取得するか
     *  @param playerId ターゲットとするプレイヤーのID
     */
    public static void getAroundPlayerRanking(String categoryId, String subcategoryId, int from, int to, Integer playerId, ApiCallback callback) {
        try {
            IdValidator.validate(categoryId);
            IdValidator.validate(subcategoryId);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/regular_ranking/categories/").append(EncodingUtil.urlEncode(categoryId))
                .append("/").append(EncodingUtil.urlEncode(subcategoryId)).append("/around");
        // from and to are offsets around the target player's rank and are sent as given; for
        // example, 2 and 3 give "?from=2&to=3".
        apiPath.append("?from=").append(from);
        apiPath.append("&to=").append(to);

        // player_id is added only when it is given; without it the query ends with the to
        // parameter.
        if (playerId != null) {
            apiPath.append("&player_id=").append(playerId);
        }

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
