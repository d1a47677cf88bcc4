/*
 * Chooses one SslClientFactory for the process and keeps it: the modern factory on releases after
 * Lollipop, and LegacySslClientFactory otherwise. Subclasses turn BKS trust store bytes into an
 * HttpClient.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.obtarel.sakasho.core.SakashoSystem;

public abstract class SslClientFactory {
	private static final String TAG = SslClientFactory.class.getSimpleName();

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static SslClientFactory instance;

	public static SslClientFactory getInstance() {
		if (instance == null) {
			// The comparison is strict, so API 21 itself gets the legacy factory, and API 22 and
			// later get the modern one.
			if (Build.VERSION_CODES.LOLLIPOP < Build.VERSION.SDK_INT) {
				SakashoSystem.getLogger();
				instance = new ModernSslClientFactory();
			} else {
				SakashoSystem.getLogger();
				instance = new LegacySslClientFactory();
			}
		}
		return instance;
	}

	/**
	 * Shared by the subclasses to open the BKS trust store bytes passed to createHttpClient.
	 */
	protected static final char[] keystorePassword = "okunokami".toCharArray();

	public abstract HttpClient createHttpClient(Context context, byte[] bksBytes)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException;
}
