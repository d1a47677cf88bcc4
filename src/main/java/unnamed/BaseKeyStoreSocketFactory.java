/*
 * An Apache HttpClient SSLSocketFactory that creates both layered and plain sockets through its
 * own TLS SSLContext rather than through the superclass's context. The key store only satisfies
 * the superclass constructor; keys and trust come from however sslContext is initialised.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets come from its own SSLContext, which subclasses initialise.
 */
public class BaseKeyStoreSocketFactory extends SSLSocketFactory {
	/**
	 * Created when the field is initialised, before any subclass constructor body runs, so a
	 * subclass can call init on it before sockets are made.
	 */
	protected final SSLContext sslContext = SSLContext.getInstance("TLS");

	public BaseKeyStoreSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException,
		KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(keyStore);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Wraps an already connected socket in TLS for the given host and port.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
