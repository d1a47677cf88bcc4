/*
 * Static entry points for ranking requests. Each method builds an API path, adds query parameters
 * or a JSON body where needed, and sends one SakashoRequest whose response reaches the caller
 * through a CookedResponseDelegate. Invalid arguments are reported through CallbackUtil.sendError,
 * and the method returns without sending anything.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキング APIを扱います
 */
public class RankingApi {
    private final static String TAG = RankingApi.class.getSimpleName();

    /**
     * The private constructor prevents instances; every entry point is static.
     */
    private RankingApi() {
    }

    /**
     *  アプリのランキングIDの一覧を取得します
     */
    public static void getRankings(ApiCallback callback) {
        SakashoRequest request = new SakashoRequest().setApiPath("/v1/rankings");
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     *  ランキングIDに紐づくランキング一覧を取得します
     *
     * @param rankingId ランキングマスターID
     */
    public static void getRanking(int rankingId, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        // For example, rankingId 12 gives the path "/v1/rankings/12".
        apiPath.append("/v1/rankings/").append(rankingId);
        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーを中心にランキング一覧を取得します
     *
     * @param rankingId ランキングID
     * @param type      getRankAround系の種類を切り替えます
     * @param from      FROM値
     * @param to        TO値
     */
    public static void getAroundRanking(int rankingId, int type, int from, int to, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/rankings/").append(rankingId).append("/rank");

        // type chooses the endpoint: 0 gives around and 1 gives friend_around. Any other value
        // reports an error naming that number and sends no request.
        if (type == 0) {
            apiPath.append("/around");
        } else if (type == 1) {
            apiPath.append("/friend_around");
        } else {
            CallbackUtil.sendError(callback, "Type is not allowed: " + type);
            return;
        }

        // For example, ranking 3 with type 1, from 5 and to 10 gives
        // "/v1/rankings/3/rank/friend_around?from=5&to=10"; from and to are not range-checked
        // here.
        apiPath.append("?from=").append(from);
        apiPath.append("&to=").append(to);

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキング上位ユーザの情報を取得します
     *
     * @param rankingId ランキングID
     * @param type      getRankAround系の種類を切り替えます
     * @param page      ページ
     * @param ipp       1ページあたりの件数
     */
    public static void getTopRanking(int rankingId, int type, int page, int ipp, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/rankings/").append(rankingId).append("/rank");

        if (type == 0) {
            apiPath.append("/top");
        } else if (type == 1) {
            apiPath.append("/friend_top");
        } else {
            CallbackUtil.sendError(callback, "Type is not allowed: " + type);
            return;
        }

        // For example, ranking 3 with type 0, page 2 and ipp 20 gives
        // "/v1/rankings/3/rank/top?page=2&ipp=20".
        apiPath.append("?page=").append(page);
        apiPath.append("&ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキングスコアを更新します
     *
     * @param rankingId ランキングID
     * @param score     スコア
     */
    public static void postScore(int rankingId, double score, String extra, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/rankings/").append(rankingId);

        JSONObject requestJson = new JSONObject();

        try {
            // JSONObject.put with a double throws JSONException for NaN or infinite scores, and
            // such a score ends in the "System error" path.
            requestJson.put("score", score);
            // extra is left out of the body entirely when it is null, so a body such as
            // {"score":1500.0} carries only the score.
            if (extra != null) {
                requestJson.put("extra", extra);
            }
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest()
                .setApiPath(apiPath.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(requestJson.toString()));
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * ランキング報酬を取得します
     *
     * @param rankingId ランキングID
     */
    public static void getRewards(int rankingId, ApiCallback callback) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/rankings/").append(rankingId).append("/rewards");
        SakashoRequest request = new SakashoRequest()
                .setApiPath(apiPath.toString())
                .setHttpMethod(2);
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したランキングIDが持つマスタデータを取得します
     *
     * @param rankingIds ランキングID
     */
    public static void getRankingMasters(String[] rankingIds, ApiCallback callback) {
        SakashoSystem.getLogger();

        try {
            // Validation runs before the path is built; a rejected array produces ILLEGAL_ARGUMENT
            // with no message, and nothing is sent.
            IdValidator.validate(rankingIds);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        // The ids are joined with commas into a single path segment, so several ranking masters
        // are fetched in one request.
        apiPath.append("/v1/ranking_masters/").append(EncodingUtil.joinUrlEncoded(rankingIds, ","));
        SakashoRequest request = new SakashoRequest().setApiPath(apiPath.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
