package br.com.zalrevio.grampsecurity.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	/**
	 * Lowercase hex MD5 of the password, as the service stores it.
	 */
	public static String passwordMd5(String password) {
		return md5(password);
	}

	/**
	 * The token the service checks: MD5 of seed, user id and datetime written one after the
	 * other. The same datetime must be sent with the request.
	 */
	public static String tokenMd5(String seed, Integer userId, String datetime) {
		// Plain concatenation with no separator; a null userId becomes the text "null".
		return md5(seed + userId + datetime);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Two lowercase hex digits per byte, zero-padded: 32 characters in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
