/*
 * Creates a directory with any missing parents, returning true when the path already exists or
 * mkdirs succeeds, and throwing ResourceException on null.
 */
package ac.mm.android.util.resource.impl;

import java.io.File;

public class DirectoryAccessor {

	/**
	 * 递归创建文件夹
	 * 
	 * @param directoryFile 将要创建的目录
	 * @return 文件夹是否创建成功  
	 */
	public static boolean makeDirectory(File directoryFile) {
		if (directoryFile == null) {
			throw new ResourceException("The directory file parameter must be specified.");
		}
		return directoryFile.exists() ? true : directoryFile.mkdirs();
	}
	
}
