/*
 * Registers and deletes this device's push token on the server. Both methods first validate the
 * token and, if it is rejected, report DEVICE_TOKEN_NOT_READY to the callback without sending
 * anything. Registration sends the token in a JSON body to a fixed path, while deletion puts the
 * URL-encoded token into the path itself. Server responses reach the callback through
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceTokenApi {

    public static void registerDeviceToken(String deviceToken, ApiCallback callback) {
        try {
            IdValidator.validate(deviceToken);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.DEVICE_TOKEN_NOT_READY, null);
            return;
        }

        final String path = "/v1/push_notification/device_token";

        JSONObject json = new JSONObject();
        try {
            json.put("device_token", deviceToken);
        } catch (JSONException e) {
            CallbackUtil.sendError(callback, "Can't make JSON.");
            return;
        }
        // The body is the JSON text {"device_token": token}.
        new SakashoRequest().setApiPath(path).setHttpMethod(1).setRequestBody(new CookedRequestBody(json.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    public static void deleteDeviceToken(String deviceToken, ApiCallback callback) {
        try {
            IdValidator.validate(deviceToken);
        } catch (IllegalArgumentException e) {
            CallbackUtil.sendError(callback, ErrorCode.DEVICE_TOKEN_NOT_READY, null);
            return;
        }

        final String path = "/v1/push_notification/device_token/" +
                EncodingUtil.urlEncode(deviceToken); //encode

        new SakashoRequest().setApiPath(path).setHttpMethod(3).send(new CookedResponseDelegate(callback));
    }

}
