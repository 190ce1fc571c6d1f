/*
 * Stream helpers built on one private copy loop, transfer, which reads chunks until end of stream
 * and collects them, passes them to a callback, or both. Streams are never closed here; callers
 * own them.
 */
package ac.mm.android.util.resource.impl;

import ac.mm.android.util.resource.IOCallback;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] toBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The IOException passes through unwrapped here, unlike the callback overloads, which wrap
		// it in ResourceException.
		transfer(in, DEFAULT_BUFFER_SIZE, out, null);
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end, handing each chunk to the callback (may be null).
	 */
	public static byte[] toBytes(InputStream in, int bufferSize, IOCallback callback) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			transfer(in, bufferSize, out, callback);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end, handing each chunk to the callback.
	 * 
	 * @return the number of bytes read
	 */
	public static int read(InputStream in, int bufferSize, IOCallback callback) {
		try {
			// With no collector, only the callback sees the data, and just the byte count comes
			// back.
			return transfer(in, bufferSize, null, callback);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
	}

	private static int transfer(InputStream in, int bufferSize, ByteArrayOutputStream out,
			IOCallback callback) throws IOException {
		// Each chunk holds at most bufferSize bytes.
		byte[] buffer = new byte[bufferSize];
		int total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			if (out != null) {
				out.write(buffer, 0, n);
			}
			if (callback != null) {
				// The callback gets the reused buffer, so it must copy any bytes it wants to keep
				// after this call.
				callback.doInIO(buffer, 0, n);
			}
			total += n;
		}
		return total;
	}

	/**
	 * Bytes this program may still write in the directory.
	 */
	public static long getFreeSpace(File directory) {
		// getUsableSpace returns 0 when the path names no partition.
		return directory.getUsableSpace();
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

}
