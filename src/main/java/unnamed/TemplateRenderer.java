/*
 * Requests the server-rendered result of a template. The id is checked with IdValidator, and a
 * failure reports ILLEGAL_ARGUMENT with no request sent. A valid id is URL-encoded into
 * /v1/template/{id}/rendered, and the request is sent with the callback wrapped in
 * CookedResponseDelegate. Unlike the PlayerAccount entry points, no Ralnevan check is made.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * テンプレートのレンダリングを要求するクラスです。
 */
public class TemplateRenderer {

    private static final String TAG = TemplateRenderer.class.getSimpleName();

    private TemplateRenderer() {    }

    /**
     * 指定されたIDのテンプレートをレンダリングした結果を取得します。
     * 
     * @param templateId テンプレートIDです。
     * @param callback 非同期処理後のコールバックです。
     */
    public static void render(String templateId, ApiCallback callback) {
        try {
            IdValidator.validate(templateId);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/template/")
           .append(EncodingUtil.urlEncode(templateId))
           .append("/rendered");

        SakashoRequest request = new SakashoRequest();
        request.setApiPath(apiPath.toString())
            .send(new CookedResponseDelegate(callback));
    }
}
