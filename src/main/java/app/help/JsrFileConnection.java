/*
 * Adapts the JSR-75 FileConnection to ManagedFileConnection by passing each call to one connection
 * opened read-write from the URL. A URL holding only the scheme and slashes, such as the root
 * listing URL, opens nothing. The field then stays null, close skips it, and listRoots still works
 * because it asks the static FileSystemRegistry; the remaining methods need a URL with a path.
 */
package app.help;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * ManagedFileConnection over the JSR-75 FileConnection.
 */
public final class JsrFileConnection implements ManagedFileConnection {
	private FileConnection	file;

	public JsrFileConnection(String url) throws IOException {
		// skip "file:" and the following slashes; open only when a path follows
		int i = 5;
		while (i < url.length() && url.charAt(i) == '/') {
			i++;
		}
		if (i < url.length()) {
			// The false argument tells Connector the caller wants no timeout exceptions.
			file = (FileConnection) Connector.open(url, Connector.READ_WRITE, false);
		}
	}

	public InputStream openInputStream() throws IOException {
		return file.openInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return file.openDataInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return file.openOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return file.openDataOutputStream();
	}

	// javax.microedition.io.file.FileConnection.fileSize()
	public long getSize() throws IOException {
		return file.fileSize();
	}

	// javax.microedition.io.file.FileConnection.canWrite()
	public boolean canWrite() {
		return file.canWrite();
	}

	// javax.microedition.io.file.FileConnection.setWritable(true)
	public void makeWritable() throws IOException {
		file.setWritable(true);
	}

	// javax.microedition.io.file.FileConnection.list(String pattern = "*", boolean includeHidden)
	public Enumeration listEntries() throws IOException {
		// JSR-75 lists directory names with a trailing "/", which is how listings tell folders
		// from files.
		return file.list("*", true);
	}

	// javax.microedition.io.file.FileConnection.create()
	public void create() throws IOException {
		file.create();
	}

	// javax.microedition.io.file.FileConnection.exists()
	public boolean exists() {
		return file.exists();
	}

	// javax.microedition.io.file.FileConnection.delete()
	public void delete() throws IOException {
		file.delete();
	}

	// javax.microedition.io.file.FileConnection.rename(String aNewName)
	public void rename(String aNewName) throws IOException {
		file.rename(aNewName);
	}

	// javax.microedition.io.file.FileConnection.getName()
	public String getName() {
		return file.getName();
	}

	// javax.microedition.io.StreamConnection.close()
	public void close() throws IOException {
		if (file != null) {
			file.close();
		}
	}

	// javax.microedition.io.file.FileSystemRegistry.listRoots()
	public Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}
}
