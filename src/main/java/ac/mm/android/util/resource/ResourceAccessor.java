package ac.mm.android.util.resource;

/**
 * Reads and writes whole resources. The plain write replaces content, the append flag chooses
 * appending instead, and start with length selects a slice of data.
 */
public interface ResourceAccessor {

	/**
	 * Streams the content to callback chunk by chunk instead of returning one array.
	 */
	public int read(Resource resource, IOCallback callback);

	/**
	 * read bytes of a resource.
	 * 
	 * @return all content of a resource.
	 */
	public byte[] read(Resource resource);

	/**
	 * write bytes into a resource.
	 * 
	 * <p>
	 * write data to a resource, non-append.
	 */
	public void write(Resource resource, byte[] data);

	/**
	 * write bytes into a resource.
	 * 
	 * <p>
	 * write data to a resource, and user can indicate the mode append or non-append.
	 * 
	 * @param append
	 *            if {@code true}, then data will be written to the end; if {@code false}, then data will be written to the beginning of the file, replace existence content.
	 */
	public void write(Resource resource, byte[] data, boolean append);

	/**
	 * write bytes into a resource.
	 * 
	 * <p>
	 * write data to a resource, and user can specify which part will be written and where to write, also can specify append or non-append mode.
	 * 
	 * @param append
	 *            if {@code true}, then data will be written to the end; if {@code false}, then data will be written to the beginning of the file, replace existence content.
	 */
	public void write(Resource resource, byte[] data, int start, int length, boolean append);
	
}
