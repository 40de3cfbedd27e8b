/*
 * Stand-in for the helpers of the Mocean (MAST) ad SDK, which no package registry serves.
 */
package com.MASTAdView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the ad SDK.
 */
public class Utils {

	/**
	 * The MD5 of the text's UTF-8 bytes as lowercase hex.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
