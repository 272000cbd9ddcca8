package obvofen.utils;

import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class Base64Coder {

	/**
	 * Decodes a Base64 string with no line breaks.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.trim());
	}

	/**
	 * Decodes a Base64 string that may be split in lines.
	 */
	public static byte[] decodeLines(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Encodes bytes as a Base64 string with no line breaks.
	 */
	public static String encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in);
	}
}
