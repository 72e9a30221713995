/*
 * Stand-in for the newer Siemens phone file API (com.siemens.mp.io.file), written from this
 * project's callers, not from the maker's code: the connection the phone gives for
 * Connector.open("file:///a:/..."), on a real file under the folder named by the Java system
 * property siemens.root (see com.siemens.mp.io.FileScheme, which creates it by name).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import com.siemens.mp.io.FileScheme;

public class PhoneFileConnection extends FileScheme.Stream implements FileConnection {
	public PhoneFileConnection(java.io.File file) {
		super(file);
	}

	public Enumeration list() throws IOException {
		String[] names = FileScheme.list(file);
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < names.length; i++) {
			v.addElement(new java.io.File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
		}
		return v.elements();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean exists() {
		return file.exists();
	}

	public long fileSize() throws IOException {
		return file.length();
	}

	public void create() throws IOException {
		if (!file.createNewFile()) {
			throw new IOException("exists: " + file.getName());
		}
	}

	public void delete() throws IOException {
		if (!file.delete()) {
			throw new IOException("cannot delete " + file.getName());
		}
	}
}
