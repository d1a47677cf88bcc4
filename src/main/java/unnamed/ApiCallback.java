package unnamed;

/**
 * Callers learn of a failure by status code only; there is no exception path.
 */
public interface ApiCallback {
	/**
	 * レスポンスを受け取った時に呼び出されます。
	 */
	void onSuccess(byte[] body);

	/**
	 * 通信に失敗した場合に呼び出されます。
	 */
	void onFailure(int statusCode, String errorMessage, byte[] body);

	/**
	 * The call id that cancels this call; wrappers report the one of the callback they wrap.
	 */
	int getCallId();
}
