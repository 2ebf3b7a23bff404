/*
 * Hashes text with MD5 into 32 lower-case hex characters.
 */
package com.utils;

import java.security.MessageDigest;

public class MD5Util {
	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String MD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null string also lands here and yields "".
			return "";
		}
	}
}
