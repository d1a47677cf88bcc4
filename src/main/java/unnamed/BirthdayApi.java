/*
 * Registers the player's birth year and month by building a JSON body with both values and sending
 * it to "/v1/birthday" through a SakashoRequest, whose CookedResponseDelegate passes the reply on
 * to the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayApi {

    private BirthdayApi() { }

    /**
     * プレイヤーの誕生年月を登録します。
     * Year 2000, month 4 sends {"year":2000,"month":4} to "/v1/birthday".
     */
    public static void setBirthday(int year, int month, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("year", year);
            body.put("month", month);
        } catch (JSONException e) {
            // If the body can't be built, the message-only sendError reports it with status 0, and
            // no request is sent.
            CallbackUtil.sendError (callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.setApiPath("/v1/birthday")
               .setHttpMethod(2)
               .setRequestBody(new CookedRequestBody (body.toString()))
               .send(new CookedResponseDelegate (callback));
    }
}
