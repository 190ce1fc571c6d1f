/*
 * binaryToInt reads bytes as unsigned big-endian, so 0x01, 0xF4 gives 256 + 244 = 500; hex parsing
 * accepts either case, and output is upper case.
 */
package ac.mm.android.util.coder.impl;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void frameLengthIsUnsignedBigEndianAndHexRoundTrips() {
		assertEquals(500, ByteUtils.binaryToInt(new byte[] { 0x01, (byte) 0xF4 }));
		assertEquals("上车", new String(ByteUtils.hexStringToBytes("e4b88aE8BDA6"), StandardCharsets.UTF_8));
		assertEquals("E4B88AE8BDA6", ByteUtils.toHexString("上车".getBytes(StandardCharsets.UTF_8)));
	}
}
