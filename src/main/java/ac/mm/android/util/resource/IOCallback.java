package ac.mm.android.util.resource;

/**
 * Receives each chunk moved between streams. Only data from offset for length bytes belongs to
 * this call.
 */
public interface IOCallback {

	/**
	 * the call back method, this method will be called, when bytes is transfered between streams.
	 * 
	 * @param data
	 *            the transfering data
	 * @param offset
	 *            the array offset which need to process for this object
	 * @param length
	 *            the length need to process
	 * @return this callback process success or not
	 */
	public boolean doInIO(byte[] data, int offset, int length);

}
