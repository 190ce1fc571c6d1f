/*
 * Resource backed either by a file or by a caller-supplied input stream. getInputStream returns
 * that same stream on every call, or else opens a new FileInputStream each time. The other file
 * methods use the file directly, so on a stream-only instance they throw NullPointerException,
 * while getFile throws IOException instead.
 */
package ac.mm.android.util.resource.impl;

import ac.mm.android.util.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceImpl implements Resource {

	private File file;

	private InputStream inputStream;

	public ResourceImpl(String path) {
		this.file = new File(path);
	}

	public ResourceImpl(File file) {
		this.file = file;
	}

	public ResourceImpl(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public File getFile() throws IOException {
		if (file == null) {
			throw new IOException("file == null");
		}
		return file;
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public Long length() {
		return file.length();
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return inputStream == null ? new FileInputStream(file) : inputStream;
	}

	/**
	 * Obtain the MIME type from a file name. If MIME type is unknown, return "*\/*".
	 */
	@Override
	public String getFileMIMEType() throws IOException {
		if (!file.exists()) {
			throw new IOException("file == null");
		}
		
		String mimeType = "*";
		String extension = getFileExtension(file.getName());

		if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid") 
        		|| extension.equals("xmf") || extension.equals("ogg") 
        		|| extension.equals("wav")) {           
            mimeType = "audio";
        } else if (extension.equals("3gp") || extension.equals("mp4")) {
        	mimeType = "video";
        } else if (extension.equals("jpg") || extension.equals("gif") 
        		|| extension.equals("png") || extension.equals("bmp")) {
        	mimeType = "image";
        } else if (extension.equals("apk")) {
        	mimeType = "application/vnd.android.package-archive";
        }
    	if(!extension.equals("apk")){
    		mimeType +="/*";
    	}
		return mimeType;
	}
	
	public String getFileExtension(String fileName) throws IOException {
		if (fileName == null || fileName.trim().length() == 0) {
			throw new IOException("file name is null");
		}
		// Without a dot, lastIndexOf gives -1, so the whole name comes back lowercased: "README"
		// gives "readme", and "a.tar.gz" gives "gz".
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
	}
	
	
}
