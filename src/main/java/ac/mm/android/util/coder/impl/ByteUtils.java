/*
 * Static conversions between byte arrays, unsigned integers and hex text, with no state kept
 * between calls.
 */
package ac.mm.android.util.coder.impl;

/**
 * Byte helpers of the TCP link: big-endian lengths and upper-case hex text (2 characters per byte).
 */
public class ByteUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The bytes read as one unsigned big-endian number, e.g. {0x01, 0x02} gives 258.
	 */
	public static int binaryToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Masking with 0xFF stops a negative byte from sign-extending; after four bytes, the
			// earliest bytes are shifted out of the int.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * "0A1b" gives {0x0A, 0x1B}; either case is read.
	 */
	public static byte[] hexStringToBytes(String hex) {
		// An odd-length string drops its last character, so "ABC" yields the single byte 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// For 0xF5 the high nibble 15 picks 'F' and the low nibble 5 picks '5', giving "F5".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

}
