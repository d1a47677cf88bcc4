/*
 * Calls the inquiry endpoints: listing, fetching one, creating, counting replies, and changing a
 * thread's flag. Each call builds a path under "/v1/inquiry", adds a JSON body where needed, and
 * hands the response to a CookedResponseDelegate around the callback. Argument errors go to the
 * callback through CallbackUtil.sendError. A JSONException while building a body is instead thrown
 * to the caller as a RuntimeException.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryApi {
    private static final String TAG = InquiryApi.class.getSimpleName();

    private InquiryApi() { }

    /**
     * 問い合わせの一覧を1ページ分取得します。
     */
    public static void getInquiries(int page, int ipp, ApiCallback callback) {
        // page and ipp are not checked; page 1 and ipp 20 give "/v1/inquiry?page=1&ipp=20".
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/inquiry");
        urlBuilder.append("?page=").append(page);
        urlBuilder.append("&ipp=").append(ipp);

        SakashoRequest request = new SakashoRequest();
        request.setApiPath(urlBuilder.toString())
               .send(new CookedResponseDelegate (callback));
    }

    /**
     * 問い合わせをIDに基づいて1件取得します。
     */
    public static void getInquiry(int threadId, ApiCallback callback) {
        // The id is appended as given, negative values included, so 42 gives "/v1/inquiry/42".
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/inquiry");
        urlBuilder.append('/').append(threadId);

        SakashoRequest request = new SakashoRequest();
        request.setApiPath(urlBuilder.toString())
               .send(new CookedResponseDelegate(callback));
    }

    /**
     * These are the values written into the "flag" field. 2 can only be sent through closeInquiry,
     * because setInquiryFlag accepts only the other two.
     */
    private static final int THREAD_FLAG_CLOSED  = 2;
    private static final int THREAD_FLAG_WAITING = 1;
    private static final int THREAD_FLAG_CURRENT = 0;

    /**
     * 指定した問い合わせスレッドのフラグを変更します。
     * 受け付けるフラグは0か1のみです。
     */
    public static void setInquiryFlag(int inquiryId, int newFlag, ApiCallback callback) {
        // client-side validation
        switch (newFlag) {
        case THREAD_FLAG_WAITING:
        case THREAD_FLAG_CURRENT:
            break;
        default:
            CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        sendInquiryFlag(inquiryId, newFlag, callback);
    }

    /**
     * 指定した問い合わせスレッドを「対応済」にします。
     */
    public static void closeInquiry(int inquiryId, ApiCallback callback) {
        sendInquiryFlag(inquiryId, THREAD_FLAG_CLOSED, callback);
    }

    /**
     * Shared by setInquiryFlag and closeInquiry. It does no checking of its own and sends
     * {"flag":n} with method code 2 to the inquiry's own path.
     */
    private static void sendInquiryFlag(int inquiryId, int newFlag, ApiCallback callback) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/inquiry");
        urlBuilder.append('/').append(inquiryId);

        JSONObject body = new JSONObject();
        try {
            body.put("flag", newFlag);
        } catch (JSONException e) {
            throw new RuntimeException ("System error", e);
        }

        SakashoRequest request = new SakashoRequest();
        request.setApiPath(urlBuilder.toString())
               .setHttpMethod(2)
               .setRequestBody(new CookedRequestBody (body.toString()))
               .send(new CookedResponseDelegate (callback));
    }

    /**
     * Inquiryスレッドを新規投稿します。
     * subjectとbodyは必須です。
     */
    public static void createInquiry(String subject, String body, Integer playerId,
            ApiCallback callback) {
        // subject and body are required; playerId is optional.
        if (subject == null || body == null) {
            CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        
        JSONObject reqBody = new JSONObject();
        try {
            // With a null playerId the "uid" key is left out of the body.
            if (playerId != null) {
                reqBody.put("uid", playerId.intValue ());
            }
            reqBody.put("subject", subject);
            reqBody.put("body", body);
        } catch (JSONException e) {
            throw new RuntimeException ("System error", e);
        }

        SakashoRequest request = new SakashoRequest();
        // Creation posts to the bare collection path with method code 1.
        request.setApiPath("/v1/inquiry")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody (reqBody.toString()))
                .send(new CookedResponseDelegate (callback));
    }

    /**
     * 検索条件に一致する問い合わせの返信数を取得します。
     */
    public static void getInquiryReplyCount(String searchQuery, ApiCallback callback) {
        try {
            // An IllegalArgumentException from IdValidator.validate stops the call with
            // ILLEGAL_ARGUMENT; the query is URL-encoded only after it passes.
            IdValidator.validate (searchQuery);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError (callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return; // URI構築に進まない
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/inquiry");
        urlBuilder.append("/num_replies");
        // Example: "a b" is sent as "/v1/inquiry/num_replies?search_query=a+b".
        urlBuilder.append("?search_query=").append(EncodingUtil.urlEncode(searchQuery));

        SakashoRequest request = new SakashoRequest();
        request.setApiPath(urlBuilder.toString())
               .send(new CookedResponseDelegate (callback));
    }
    
}
