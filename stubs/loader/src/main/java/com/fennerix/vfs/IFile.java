// Stand-in for the file access of the program that loads the plug-in: a file or folder it hands
// out.
package com.fennerix.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IFile {
	private final File file;

	public IFile(File file) {
		this.file = file;
	}

	/**
	 * The file of this name in this folder, or null when there is none.
	 */
	public IFile getFile(String name) {
		File f = new File(file, name);
		return f.isFile() ? new IFile(f) : null;
	}

	public InputStream read() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
