/*
 * Wraps javax.crypto AES: it turns a Base64 text into a key and runs a single doFinal pass to
 * encrypt or decrypt a whole byte array. Each call creates its own Cipher, so no cipher state is
 * shared between calls.
 */
package com.brarizo.shared;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class CryptAes {
	//鍵Keyを文字列Stringから作る
	public static Key converKey(String base64encodedKey) throws IOException {
		byte[] key = Base64.decode(base64encodedKey);
		// Cipher.init later throws InvalidKeyException unless the decoded key is 16, 24 or 32
		// bytes long.
		return new SecretKeySpec(key, "AES");
	}


	public static byte[] encode(byte[] src, Key skey) 
	throws NoSuchPaddingException, NoSuchAlgorithmException,
    IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		//Cipher を生成しAESのモード設定
		Cipher cipher = Cipher.getInstance("AES");

		//暗号化
		cipher.init(Cipher.ENCRYPT_MODE, skey);
		return cipher.doFinal(src);
	}

	// 復号処理
	public static byte[] decode(byte[] src, Key skey) 
	throws NoSuchPaddingException, NoSuchAlgorithmException,
    IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		// 復号処理↓
		Cipher cipher;
		// Bare "AES" takes the provider's default mode and padding, and data must be decrypted
		// with the same ones it was encrypted with.
		cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		return cipher.doFinal(src);
	}
	
	// 復号処理(暗号化指定)
	public static byte[] decode(byte[] src, Key skey, String transformation) 
	throws NoSuchPaddingException, NoSuchAlgorithmException,
    IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		// 復号処理↓
		Cipher cipher;
		cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, skey);
		return cipher.doFinal(src);
	}
}
