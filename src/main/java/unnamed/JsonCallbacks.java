/*
 * Holds the JsonHandler callback interface, whose handle method processes one JSONObject and may
 * throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallbacks {

	private static final String TAG = JsonCallbacks.class.getSimpleName();
	
	private JsonCallbacks() { }
	
	public interface JsonHandler {
		/**
		 * JSONデータを処理します。
		 * @param data 処理するjsonデータ
		 */
		void handle(JSONObject data) throws JSONException;
	}
}
