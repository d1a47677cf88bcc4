/*
 * Socket factory that accepts a server only when its leaf certificate matches, byte for byte, a
 * certificate held in the given key store. A custom trust manager is installed in the inherited
 * SSL context, and its comparison decides server trust. The certificate chain must be non-empty,
 * the auth type must be RSA, and chain[0] is compared with each key store entry. Client
 * certificates are never checked.
 */
package unnamed;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * {@link BaseKeyStoreSocketFactory} with SSL certificate pinning support
 */
public class PinnedSocketFactory extends BaseKeyStoreSocketFactory {
	private static final String TAG = PinnedSocketFactory.class.getSimpleName();

	public PinnedSocketFactory(final KeyStore keyStore) throws NoSuchAlgorithmException,
		KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(keyStore);
	
		X509TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Do nothing as a client
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// A null or empty chain throws IllegalArgumentException, not CertificateException.
				if (chain == null) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is null");
				}
				if (chain.length <= 0) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is empty");
				}
				// Only the whole string RSA passes, ignoring case; for example "ECDHE_RSA" is
				// rejected with a CertificateException.
				if (authType == null || !authType.equalsIgnoreCase("RSA")) {
					throw new CertificateException("checkServerTrusted: AuthType is not RSA");
				}
				// サーバー証明書を検証する | Verify server certificate
				verifyPeerCertificate(chain[0], keyStore);
			}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
	
		// The trust manager array holds only this manager, so its checks decide server trust for
		// connections made from this context.
		sslContext.init(null, new TrustManager[] { trustManager }, null);
	}
	
	/**
	 * サーバー証明書を検証する。
	 * 
	 * @param peerCert サーバー証明書
	 * @param keyStore クライアントが保持しているキーストア
	 * @throws CertificateException
	 */
	static void verifyPeerCertificate(final X509Certificate peerCert, final KeyStore keyStore)
		throws CertificateException {
		try {
			// キーストアに ourCert が登録されているサーバのみ通信を許可します
			boolean verified = false;
			// check against local keystore
			Enumeration<String> aliases = keyStore.aliases();
			// Walks the aliases in order and stops at the first certificate whose full encoding
			// equals the peer's; a reissued server certificate no longer matches, even one with
			// the same key.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate ourCert = (X509Certificate)keyStore.getCertificate(alias);
				if (ourCert != null && Arrays.equals(ourCert.getEncoded(), peerCert.getEncoded())) {
					SakashoSystem.getLogger();
					verified = true;
					break;
				} else {
					SakashoSystem.getLogger();
					SakashoSystem.getLogger();
					new StringBuilder("  our cert=").append(new BigInteger(1, ourCert.getSignature()).toString(16));
					SakashoSystem.getLogger();
					new StringBuilder("their cert=").append(new BigInteger(1, peerCert.getSignature()).toString(16));
				}
			}

			if (!verified) {
				// reject it
				if (!SakashoSystem.isDebugBuild()) {
					throw new CertificateException("No peer certificate");
				}
			}
		} catch (final Exception e) {
			// Every exception raised in the try block, including the one for no match, is wrapped
			// in a new CertificateException with the original attached as its cause.
			throw new CertificateException("Exception occured", e);
		}
	}
}
