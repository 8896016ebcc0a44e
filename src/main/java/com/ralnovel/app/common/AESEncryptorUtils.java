/*
 * Encrypts and decrypts text with AES in CBC mode, using a key derived from a seed the caller
 * gives. encrypt puts a fresh random IV in front of the ciphertext and hex-encodes both; decrypt
 * splits the IV off again. The same seed must therefore be used on both sides, and the same text
 * encrypts differently each time.
 */
package com.ralnovel.app.common;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密：密钥取种子SHA-256摘要的前16字节，密文为十六进制的（随机IV + 密文）
 */
public class AESEncryptorUtils {

	private final static String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final static int IV_LENGTH = 16;

	/**
	 * 加密明文，返回十六进制文本
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// Layout is IV then ciphertext. For example, a 5-byte text pads to one 16-byte block,
		// giving 32 bytes in all, or 64 hex characters.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return toHex(result);
	}

	/**
	 * 解密encrypt得到的十六进制文本；空文本（未记住的密码）解密为空
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		if (encrypted.length() == 0)
			return "";
		byte[] data = toByte(encrypted);
		// Real output always holds the IV plus at least one block, so 16 bytes or fewer cannot
		// have come from encrypt.
		if (data.length <= IV_LENGTH)
			throw new IllegalArgumentException("encrypted text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed),
				new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
		// A wrong seed usually fails here with a padding error.
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, "UTF-8");
	}

	// 由种子确定地生成128位密钥
	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// The first 16 digest bytes form an AES-128 key, so the same seed always yields the same
		// key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// Masking with 0xff stops negative bytes from printing sign-extended. For example,
			// byte -1 becomes ff.
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}

	private static byte[] toByte(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd hex length");
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
