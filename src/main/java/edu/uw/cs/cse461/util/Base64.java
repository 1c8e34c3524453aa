package edu.uw.cs.cse461.util;

import java.util.Arrays;

/**
 * Base64 text for binary data, handing on to java.util.Base64.
 */
public class Base64 {
	public static String encodeBytes(byte[] source, int off, int len) {
		return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(source, off, off + len));
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
