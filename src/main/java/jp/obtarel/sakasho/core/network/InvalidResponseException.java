package jp.obtarel.sakasho.core.network;

/**
 * Thrown by the native cookResponse when a response body does not decode.
 */
public class InvalidResponseException extends Exception {

	public InvalidResponseException(String message) {
		super(message);
	}

}
