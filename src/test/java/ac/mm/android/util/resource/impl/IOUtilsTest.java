/*
 * Checks that IOUtils.toBytes reads a stream to its end in chunks no larger than the given size,
 * passing each chunk to the callback, and that IOUtils.read returns the total count.
 */
package ac.mm.android.util.resource.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IOUtilsTest {

	@Test
	public void readsToEndHandingEachChunkToCallback() {
		byte[] data = "12345678".getBytes();
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		// With chunk size 3, the 8 bytes can only come as chunks like 3, 3 and 2, which the
		// callback reassembles.
		byte[] read = IOUtils.toBytes(new ByteArrayInputStream(data), 3, (buf, off, len) -> {
			assertTrue(len <= 3);
			chunks.write(buf, off, len);
			return true;
		});
		assertArrayEquals(data, read);
		assertArrayEquals(data, chunks.toByteArray());
		assertEquals(8, IOUtils.read(new ByteArrayInputStream(data), 5, (buf, off, len) -> true));
	}
}
