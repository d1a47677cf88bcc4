/*
 * Handles dispatched HTTP results. A response carrying an X-Sakasho-Compression header (name in
 * any case) with the value true gets its callback wrapped in DecompressingCallback before the body
 * goes through CookedResponseDelegate. DecompressingCallback rebuilds the top-level JSON object as
 * text, copying every field but rewriting each master entry's base64_gzipped_data as a data field
 * holding the gunzipped text. Failures go through CookedResponseDelegate with the unwrapped
 * callback.
 */
package unnamed;

import java.util.Iterator;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * レスポンスの圧縮されたデータを解凍するクラスです。
 * 「X-Sakasho-Compression: true」ヘッダーを付けられたレスポンスに対する展開処理を行います。
 */
public class ResponseDecompressor implements ResponseDispatcher.Listener {

    private static final String TAG = ResponseDecompressor.class.getSimpleName();

    private ApiCallback callback;

    /**
     * <code>ResponseDecompressor</code>のインスタンスを初期化します。
     * @param callback レスポンスを正常に受け取った時に呼び出す
     *     コールバックです。
     */
    public ResponseDecompressor(ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
        boolean compressed = false;
        if (headers != null) {
            for (HttpHeader header : headers) {
                if ("X-Sakasho-Compression".equalsIgnoreCase(header.name)) {
                    // The value is trimmed but compared case-sensitively, so " true " counts and
                    // "True" does not. The loop stops at the first matching header.
                    if ("true".equals(header.value.trim())) {
                        compressed = true;
                        break;
                    }
                }
            }
        }

        ApiCallback wrappedCallback = callback;
        if (compressed) {
            SakashoSystem.getLogger();
            wrappedCallback = new DecompressingCallback(wrappedCallback);
        } else {
            SakashoSystem.getLogger();
        }

        // CookedResponseDelegate receives the body unchanged; the wrapped callback decompresses it
        // later, in its success handling.
        new CookedResponseDelegate(wrappedCallback).onSuccess(body);
    }

    @Override
    public void onSuccess(byte[] body) {
        // Results arrive through the three-argument onSuccess; a direct call to onSuccess throws.
        throw new RuntimeException("**** This method should not be called, but called. May logic error! ****");
    }

    @Override
    public void onFailure(int statusCode, String errorCode, byte[] body) {
        // Failures skip decompression entirely.
        new CookedResponseDelegate(callback).onFailure(statusCode, errorCode, body);
    }

    @Override
    public int getCallId() {
        // Dereferences callback, so this listener needs a non-null callback.
        return callback.getCallId();
    }

    /**
     * master 配下の base64_gzipped_data フィールドを解凍して data フィールドに置き換えた
     * JSON を次のコールバックに渡します。
     */
    public static final class DecompressingCallback extends TransformingCallback {

        /**
         * 引数を使って <code>DecompressingCallback</code> のインスタンスを初期化します。
         * 
         * @param next 本来呼ばれるべき <code>ApiCallback</code> です。
         */
        public DecompressingCallback(ApiCallback next) {
            super(next);
        }

        @Override
        protected void handleSuccess(byte[] body) {
            String responseText = Strings.toUtf8String(body);
            StringBuilder buf = new StringBuilder(responseText.length());
            try {
                JSONObject json = new JSONObject(responseText);
                // Cleared once parsed, so a later failure reports the partly built output in buf
                // instead of the input.
                responseText = null;

                buf.append("{");
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    appendKey(buf, key);
                    // Fields other than master are copied with their values re-serialized.
                    if (!"master".equals(key)) {
                        appendValue(buf, json.opt(key));
                        continue;
                    }

                    JSONObject master = json.getJSONObject("master");
                    buf.append("{");
                    Iterator<String> masterKeys = master.keys();
                    while (masterKeys.hasNext()) {
                        String masterId = masterKeys.next();
                        appendKey(buf, masterId);
                        // Every master value must be a JSON object. Otherwise getJSONObject throws
                        // and the whole response becomes an error.
                        JSONObject masterEntry = master.getJSONObject(masterId);
                        buf.append("{");
                        Iterator<String> entryKeys = masterEntry.keys();
                        while (entryKeys.hasNext()) {
                            String entryKey = entryKeys.next();
                            if (!"base64_gzipped_data".equals(entryKey)) {
                                appendKey(buf, entryKey);
                                appendValue(buf, masterEntry.opt(entryKey));
                                continue;
                            }

                            // The field is renamed, so the next callback sees data in place of
                            // base64_gzipped_data.
                            appendKey(buf, "data");
                            // 空のデータは空文字列として扱う
                            byte[] gzipped = EncodingUtil.base64Decode(JsonUtil.getString(masterEntry, "base64_gzipped_data"));
                            String data;
                            // An empty decoded payload becomes the JSON empty string "" rather
                            // than empty text, which would break the JSON syntax.
                            if (gzipped.length == 0) {
                                SakashoSystem.getLogger();
                                data = "\"\"";
                            } else {
                                // The gunzipped text is spliced in unquoted, so it must itself be
                                // JSON text. A payload of [1,2] gives "data":[1,2].
                                data = Strings.toUtf8String(GzipUtil.gunzip(gzipped));
                            }
                            buf.append(data);
                        }
                        buf.append("}");
                    }
                    buf.append("}");
                }
                buf.append("}");
                delegate.onSuccess(Strings.toUtf8Bytes(buf.toString()));
            } catch (JSONException e) {
                String message = "Can't parse JSON: " + (responseText != null ? responseText : buf.toString());
                SakashoSystem.getLogger();
                CallbackUtil.sendError(delegate, message);
            }
        }

        @Override
        protected void handleFailure(int statusCode, String errorCode, byte[] body) {
            delegate.onFailure(statusCode, errorCode, body);
        }

        /**
         * Adds a comma unless the builder is empty or ends in [ or {. After {, key a gives {"a":.
         * After "a":1, key b gives ,"b":.
         */
        private static StringBuilder appendKey(StringBuilder buf, String key) {
            if (buf.length() > 0) {
                // 直前が開き括弧でなければカンマで区切る
                char last = buf.charAt(buf.length() - 1);
                if (last != '[' && last != '{') {
                    buf.append(",");
                }
            }
            return buf.append(JSONObject.quote(key)).append(":");
        }

        /**
         * Objects and arrays use toString, null, booleans and JSONObject.NULL are written raw,
         * numbers go through numberToString, and anything else is quoted as a string.
         */
        private static StringBuilder appendValue(StringBuilder buf, Object value) throws JSONException {
            if (value instanceof JSONArray || value instanceof JSONObject) {
                buf.append(value.toString());
            } else if (value == null || value instanceof Boolean || value == JSONObject.NULL) {
                buf.append(value);
            } else if (value instanceof Number) {
                buf.append(JSONObject.numberToString((Number) value));
            } else {
                buf.append(JSONObject.quote(value.toString()));
            }
            return buf;
        }
    }
}
