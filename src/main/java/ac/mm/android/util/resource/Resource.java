package ac.mm.android.util.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or stream whose content is reached through getFile or getInputStream. MIME type and
 * extension are derived from the file name, and length is returned as a boxed Long.
 */
public interface Resource {

	/**
	 * <p>
	 * for a resource, anything's io should base on the java file
	 * 
	 * @return the java file of a resource
	 * @throws IOException
	 *             when error occurs when this method run, this exception will throw out
	 */
	public File getFile() throws IOException;

	/**
	 * <p>
	 * for a resource, anything's io should base on the InputStream
	 * 
	 * @return the InputStream of a resource
	 * @throws FileNotFoundException
	 *             when error occurs when this method run, this exception will throw out
	 */
	public InputStream getInputStream() throws FileNotFoundException;

	/**
	 * @return is exists or not about this resource
	 */
	public boolean exists();

	/**
	 * Delete the underlying resource.
	 * 
	 * @return Whether the deletion was successful.
	 */
	public boolean delete();

	/**
	 * Return the length of the underlying resource.
	 * 
	 * @return The length in bytes.
	 */
	public Long length();

	/**
	 * @return the resource's MIME TYPE
	 * @throws IOException
	 *             return IOException, if some error occurs while method running
	 */
	public String getFileMIMEType() throws IOException;
	
	/**
	 * @return return the real file extension of a file name
	 * @throws IOException
	 */
	public String getFileExtension(String fileName) throws IOException;
	
}
