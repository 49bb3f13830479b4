package ar.com.evlelor.bitsontherunapi;

import java.security.MessageDigest;

public class HashUtils {

	private HashUtils() {}

	/*
	 * Returns the SHA-1 of the UTF-8 bytes of the given text, as 40 lowercase hex digits
	 */
	public static String SHA1(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuffer hex = new StringBuffer();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
