/*
 * Reads whole resources into byte arrays, or streams them through a callback, via IOUtils with a
 * configurable buffer size. Writes byte ranges into a resource's file. The write path resolves the
 * file, creates its parent directories, checks free space, opens the file in append or truncate
 * mode, takes an exclusive tryLock, writes, forces the data to disk, then releases and closes.
 * Failures surface as the unchecked ResourceException, except that a null resource or null data
 * gives NullPointerException.
 */
package ac.mm.android.util.resource.impl;

import ac.mm.android.util.resource.IOCallback;
import ac.mm.android.util.resource.Resource;
import ac.mm.android.util.resource.ResourceAccessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class ResourceAccessorImpl implements ResourceAccessor {

	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	private int bufferSize;

	/**
	 * Used only by read(Resource); read(Resource, IOCallback) uses its argument instead.
	 */
	private IOCallback callback;

	public ResourceAccessorImpl() {
		this(DEFAULT_BUFFER_SIZE);
	}

	public ResourceAccessorImpl(int bufferSize) {
		this(bufferSize, null);
	}

	public ResourceAccessorImpl(int bufferSize, IOCallback callback) {
		this.bufferSize = bufferSize;
		this.callback = callback;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setCallback(IOCallback callback) {
		this.callback = callback;
	}

	@Override
	public byte[] read(Resource resource) {
		InputStream in;
		try {
			in = resource.getInputStream();
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		try {
			return IOUtils.toBytes(in, bufferSize, callback);
		} finally {
			// The stream is always closed, including a caller-supplied stream returned by
			// ResourceImpl, so that resource cannot be read a second time.
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public int read(Resource resource, IOCallback callback) {
		InputStream in;
		try {
			in = resource.getInputStream();
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		try {
			return IOUtils.read(in, bufferSize, callback);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public void write(Resource resource, byte[] data) {
		write(resource, data, false);
	}
	
	@Override
	public void write(Resource resource, byte[] data, boolean append) {
		write(resource, data, 0, data.length, append);
	}
	
	@Override
	public void write(Resource resource, byte[] data, int start, int length, boolean append) {
		if (resource == null) {
			throw new NullPointerException("The resource parameter must be specified.");
		}
		if (data == null) {
			throw new NullPointerException("The data parameter must be specified.");
		}

		File file;
		try {
			file = resource.getFile();
		} catch (IOException e) {
			throw new ResourceException(e);
		}

		// The parent may be null for a file named without a directory; makeDirectory then throws
		// ResourceException.
		if (!DirectoryAccessor.makeDirectory(file.getParentFile())) {
			throw new ResourceException("make directory fail.");
		}

		// 检查可用空间是否足够
		long freeSpace = IOUtils.getFreeSpace(file.getParentFile());
		// Only the bytes being written are counted. For example, writing 2048 bytes needs at least
		// 2048 free bytes, whatever the file already holds.
		long needSpace = length;
		if (freeSpace < needSpace) {
			throw new ResourceException("Not Free Space.");
		}

		FileOutputStream outFile;
		try {
			// With append false, the file is truncated before the lock is tried.
			outFile = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
			throw new ResourceException(e);
		}

		FileChannel channel = outFile.getChannel();
		FileLock lock;
		try {
			// Tries an exclusive lock on the whole file without waiting; it returns null when
			// another program holds a lock.
			lock = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			// Another thread of this process holds the file: treated as a failed lock below.
			lock = null;
		} catch (IOException e) {
			IOUtils.closeQuietly(outFile);
			IOUtils.closeQuietly(channel);
			throw new ResourceException(e);
		}

		String filePath;
		try {
			// Used only in error messages; falls back to the absolute path when canonical
			// resolution fails.
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			filePath = file.getAbsolutePath();
		}

		if (lock == null) {
			IOUtils.closeQuietly(outFile);
			IOUtils.closeQuietly(channel);
			throw new ResourceException(String.format("Failed to lock file [%s].", filePath));
		}
		try {
			channel.write(ByteBuffer.wrap(data, start, length));
			// force(true) pushes both content and metadata to storage before the lock is released.
			channel.force(true);
		} catch (IOException e) {
			throw new ResourceException(String.format("Failed to write data ([%d] bytes) into file [%s], when write data into file channel.",
					data.length, filePath));
		} finally {
			try {
				// A failed release is ignored so the stream and channel are still closed.
				lock.release();
			} catch (IOException e) {
			}
			IOUtils.closeQuietly(outFile);
			IOUtils.closeQuietly(channel);
		}
	}
	
}
