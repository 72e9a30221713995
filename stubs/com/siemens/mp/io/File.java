/*
 * Stand-in for the older Siemens phone file API com.siemens.mp.io.File, written from this
 * project's callers, not from the maker's code. Paths are "a:/folder/name"; they name real files
 * under the folder set by the Java system property siemens.root (see FileScheme: drive letter X of
 * either case is the subfolder named by the lower-case letter).
 * Results: exists gives 1 or 0; delete, rename, truncate and close give 1; failures throw.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	/** RandomAccessFile of each open handle (its index), null once closed. */
	private static final Vector handles = new Vector();

	/** Names in the folder, without a trailing "/": folders first, then files. */
	public static String[] list(String path) throws IOException {
		return FileScheme.list(FileScheme.toFile(path));
	}

	public static boolean isDirectory(String path) throws IOException {
		return FileScheme.toFile(path).isDirectory();
	}

	public static int exists(String path) {
		try {
			return FileScheme.toFile(path).exists() ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	public static int delete(String path) throws IOException {
		if (!FileScheme.toFile(path).delete()) {
			throw new IOException("cannot delete " + path);
		}
		return 1;
	}

	public static int rename(String from, String to) throws IOException {
		if (!FileScheme.toFile(from).renameTo(FileScheme.toFile(to))) {
			throw new IOException("cannot rename " + from);
		}
		return 1;
	}

	public static int truncate(int handle, int size) throws IOException {
		file(handle).setLength(size);
		return 1;
	}

	/** Opens the file for reading and writing at position 0, creating it if missing. */
	public int open(String path) throws IOException {
		RandomAccessFile f = new RandomAccessFile(FileScheme.toFile(path), "rw");
		synchronized (handles) {
			int h = handles.indexOf(null);
			if (h < 0) {
				h = handles.size();
				handles.addElement(f);
			} else {
				handles.setElementAt(f, h);
			}
			return h;
		}
	}

	public int length(int handle) throws IOException {
		return (int) file(handle).length();
	}

	/** Moves to an absolute position and returns it. */
	public int seek(int handle, int pos) throws IOException {
		file(handle).seek(pos);
		return pos;
	}

	/** Returns the bytes read, -1 at the end. */
	public int read(int handle, byte[] b, int off, int len) throws IOException {
		return file(handle).read(b, off, len);
	}

	public int write(int handle, byte[] b, int off, int len) throws IOException {
		file(handle).write(b, off, len);
		return len;
	}

	public int close(int handle) throws IOException {
		file(handle).close();
		handles.setElementAt(null, handle);
		return 1;
	}

	private static RandomAccessFile file(int handle) throws IOException {
		if (handle < 0 || handle >= handles.size() || handles.elementAt(handle) == null) {
			throw new IOException("bad handle " + handle);
		}
		return (RandomAccessFile) handles.elementAt(handle);
	}
}
