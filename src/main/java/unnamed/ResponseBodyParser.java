package unnamed;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the error code and message of a failed response. Error bodies are JSON objects such as
 * {"code":"SESSION_NOT_FOUND","message":"PLAYER_NOT_FOUND"}.
 */
public final class ResponseBodyParser {
    private ResponseBodyParser() {}

    /**
     * The body's "code" when it has one, else the given name; never null.
     */
    public static String errorCode(String errorName, byte[] body) {
        String code = JsonUtil.getString(parseJson(body), "code", errorName);
        return code != null ? code : "";
    }

    /**
     * The ErrorCode constant named by the code, or null when none is.
     */
    public static ErrorCode parseError(String code) {
        try {
            Field field = ErrorCode.class.getField(code);
            return field.getType() == ErrorCode.class ? (ErrorCode) field.get(null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The body as a JSON object; an empty object when it is not one.
     */
    public static JSONObject parseJson(byte[] body) {
        try {
            return new JSONObject(Strings.toUtf8String(body));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The message handed to the platform: {"status", "code", ["message"], ["body"]}.
     */
    public static String buildMessage(int status, String code, String message, byte[] body) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("code", code);
            json.put("message", message);
            if (body != null && body.length > 0) {
                json.put("body", Strings.toUtf8String(body));
            }
        } catch (JSONException e) {
            // the values are plain strings and numbers
        }
        return json.toString();
    }

    /**
     * The body's "message" when it has one, else the error message.
     */
    public static String buildMessage(String errorMessage, byte[] body) {
        return JsonUtil.getString(parseJson(body), "message", errorMessage);
    }
}
