package jp.obtarel.sakasho.core.network;

/**
 * Thrown by the native library when a response body cannot be decoded.
 */
public class InvalidResponseException extends Exception {
	public InvalidResponseException(String message) {
		super(message);
	}
}
