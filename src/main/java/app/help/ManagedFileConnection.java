/*
 * Declares the file operations shared by the JSR-75 adapter and the native Siemens adapter.
 * Callers such as the browser can list roots and directories, query and change files, and open
 * streams without knowing which platform API sits below. Close comes from StreamConnection.
 */
package app.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/**
 * General file access -- consistent J2ME interface to different
 * platform implementations.
 */
public interface ManagedFileConnection extends StreamConnection {
	/**
	 * These two stream openers repeat declarations already inherited from StreamConnection, which
	 * also supplies the data-stream variants.
	 */
	public InputStream openInputStream() throws IOException;

	public OutputStream openOutputStream() throws IOException;

	// javax.microedition.io.file.FileConnection.fileSize()
	public long getSize() throws IOException;

	// javax.microedition.io.file.FileConnection.canWrite()
	public boolean canWrite();

	// javax.microedition.io.file.FileConnection.setWritable(true)
	public void makeWritable() throws IOException;

	// javax.microedition.io.file.FileConnection.list(String pattern = "*", boolean includeHidden)
	public Enumeration listEntries() throws IOException;

	// javax.microedition.io.file.FileConnection.create()
	public void create() throws IOException;

	// javax.microedition.io.file.FileConnection.exists()
	public boolean exists() throws IOException;

	// javax.microedition.io.file.FileConnection.delete()
	public void delete() throws IOException;

	// javax.microedition.io.file.FileConnection.rename(String aNewName)
	public void rename(String aNewName) throws IOException;

	// javax.microedition.io.file.FileConnection.getName()
	public String getName();

	// javax.microedition.io.file.FileSystemRegistry.listRoots()
	public Enumeration listRoots();
}
