/*
 * Checks an RSA signature over a string: verify rejects empty inputs, parses the Base64 X.509
 * public key, then checks the Base64 signature with SHA1withRSA.
 */
package unnamed;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {

	public static boolean verify(final String applicationPublicKey, final String data,
			final String signature) {

		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(applicationPublicKey)
				|| TextUtils.isEmpty(signature)) {
			// Any null or empty argument gives false without touching the key or the signature.
			return false;
		}

		// A malformed key spec throws IllegalArgumentException out of verify instead of returning
		// false.
		final PublicKey key = parsePublicKey(applicationPublicKey);
		return verifySignature(key, data, signature);
	}

	private static PublicKey parsePublicKey(final String pubKeyBase64) {
		try {
			final byte[] pubKeyBytes = EncodingUtil.base64Decode(pubKeyBase64);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(pubKeyBytes);
			// X509EncodedKeySpec expects the decoded bytes to be a DER-encoded X.509
			// SubjectPublicKeyInfo.
			return keyFactory.generatePublic(encodedKeySpec);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (final InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean verifySignature(final PublicKey key, final String data,
			final String base64Signature) {

		try {
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes()); // Default charset
			// A SignatureException, for example from a malformed signature, yields false, as do a
			// missing algorithm and an unusable key.
			final byte[] signatureBytes = EncodingUtil.base64Decode(base64Signature);
			return verifier.verify(signatureBytes);
		} catch (final NoSuchAlgorithmException e) {
			return false;
		} catch (final InvalidKeyException e) {
			return false;
		} catch (final SignatureException e) {
			return false;
		}
	}
}
