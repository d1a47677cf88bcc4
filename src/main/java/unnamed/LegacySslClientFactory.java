/*
 * Builds an HttpClient for older Android releases. It loads the supplied BKS bytes as a trust
 * store and registers a pinning socket factory for https on port 443. Plain http on port 80 is
 * registered only in debug builds, so release clients have no http scheme. Each call builds a new
 * client and keeps the latest one in a field.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * API レベル 21 以下の SSL 通信をサポートする
 */
public class LegacySslClientFactory extends SslClientFactory {
	private static final String TAG = LegacySslClientFactory.class.getSimpleName();

	private HttpClient client;

	@Override
	public HttpClient createHttpClient(Context context, byte[] bksBytes)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException {
		ByteArrayInputStream trusted = new ByteArrayInputStream(bksBytes);
		KeyStore trustStore = KeyStore.getInstance("BKS");
		// The bytes must be a BKS keystore that opens with the shared keystore password; a wrong
		// format or password throws from load, and the exception propagates to the caller.
		trustStore.load(trusted, keystorePassword);

		SchemeRegistry socketRegistry = new SchemeRegistry();

		PinnedSocketFactory layeredSocketFactory = new PinnedSocketFactory(trustStore);
		socketRegistry.register(new Scheme("https", layeredSocketFactory, 443));

		if (SakashoSystem.isDebugBuild()) {
			PlainSocketFactory schemeSocketFactory = PlainSocketFactory.getSocketFactory();
			socketRegistry.register(new Scheme("http", schemeSocketFactory, 80));
		}

		// The scheme registry alone decides which protocols and ports this client can connect
		// with.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(socketRegistry);
		// The SDK encodes its paths itself and signs them as they are, so they go out unchanged.
		asyncHttpClient.setURLEncodingEnabled(false);
		client = new CookieHttpClient(asyncHttpClient);
		return client;
	}
}
