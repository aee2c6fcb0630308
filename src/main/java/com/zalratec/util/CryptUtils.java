/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using the same key bytes
 * for both the key and the IV. encrypt turns the cipher bytes into unwrapped Base64 and then
 * URL-encodes that text. decrypt reverses the steps: URL-decode, Base64-decode, then decipher.
 */
package com.zalratec.util;

import android.text.TextUtils;
import android.util.Base64;

import com.utils.log.Log.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 加解密
 */
public class CryptUtils {

	public static String decrypt(String encryptedText) {
		String decrypt = encryptedText;

		// Null or empty input is returned unchanged, without any decryption.
		if (!TextUtils.isEmpty(encryptedText)) {
			try {
				byte[] bytes = Base64.decode(
						URLDecoder.decode(encryptedText, "UTF-8"),
						Base64.NO_WRAP);
				String key = "";
				DESKeySpec dks = new DESKeySpec(key.getBytes());
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance("DES");
				SecretKey secretKey = keyFactory.generateSecret(dks);
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				IvParameterSpec iv = new IvParameterSpec(key.getBytes());
				cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
				// new String uses the platform default charset, matching the getBytes() call in
				// encrypt.
				decrypt = new String(cipher.doFinal(bytes));
			} catch (Exception e) {
				// Any failure (bad URL encoding, bad Base64, bad padding or key) is logged and
				// makes the result null.
				Logger.logException("CryptUtils", e);
				decrypt = null;
			}
		}

		return decrypt;
	}

	public static String encrypt(String sourceText) {
		String encrypted = null;

		// A null sourceText throws inside this try, so it is logged and null is returned, like any
		// other failure.
		try {
			byte[] bytes = sourceText.getBytes();
			String key = "";
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(key.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			encrypted = Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
			encrypted = URLEncoder.encode(encrypted, "UTF-8");
		} catch (Exception e) {
			Logger.logException("CryptUtils", e);
		}

		return encrypted;
	}
}
