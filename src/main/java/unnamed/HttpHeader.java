/*
 * Mutable name-value pair that carries one response header to listeners.
 */
package unnamed;

public final class HttpHeader {
	public String name;
	public String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
