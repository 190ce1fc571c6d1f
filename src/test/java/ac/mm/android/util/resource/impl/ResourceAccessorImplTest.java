/*
 * Exercises ResourceAccessorImpl on a temporary folder. It writes a slice into a file whose
 * directories do not exist yet, appends to it, reads it back, copies it through a stream,
 * overwrites the copy and deletes the file. A second test checks that a write is refused when the
 * target reports too little free space.
 */
package ac.mm.android.util.resource.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceAccessorImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesSliceAppendsReadsCopiesAndDeletes() throws Exception {
		File dir = new File(tmp.getRoot(), "a/b");
		ResourceAccessorImpl accessor = new ResourceAccessorImpl(4);
		ResourceImpl file = new ResourceImpl(new File(dir, "x.txt"));
		// Writes only the 5 bytes from offset 6, "world"; the appended "!" then makes 6 bytes.
		accessor.write(file, "hello world".getBytes(), 6, 5, false);
		accessor.write(file, "!".getBytes(), true);
		assertEquals("world!", new String(accessor.read(file)));
		assertEquals(Long.valueOf(6), file.length());

		ResourceImpl copy = new ResourceImpl(new File(dir, "y.PNG"));
		// The copy reads the file through a FileInputStream-backed resource rather than the File
		// itself.
		accessor.write(copy, accessor.read(new ResourceImpl(new FileInputStream(file.getFile()))));
		// The callback form returns how many bytes it passed on, 6 here, instead of the bytes
		// themselves.
		assertEquals(6, accessor.read(copy, (data, offset, length) -> true));
		assertEquals("image/*", copy.getFileMIMEType());
		// The write without an append flag replaces the old 6 bytes with the single "w".
		accessor.write(copy, "w".getBytes());
		assertEquals("w", new String(accessor.read(copy)));

		assertTrue(file.delete());
		assertFalse(file.exists());
	}

	@Test
	public void sliceNeedingMoreThanFreeSpaceIsRefused() {
		// /proc reports no free space; the 2 bytes from offset 3 must not fit.
		try {
			new ResourceAccessorImpl().write(new ResourceImpl("/proc/rest_test"), "hello".getBytes(), 3, 2, false);
			fail();
		} catch (ResourceException e) {
			assertEquals("Not Free Space.", e.getMessage());
		}
	}
}
