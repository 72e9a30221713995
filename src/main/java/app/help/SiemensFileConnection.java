package app.help;

import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * ManagedFileConnection over the native Siemens {@code com.siemens.mp.io.File} API.
 */
public final class SiemensFileConnection implements ManagedFileConnection {
	private InputStream	inputStream;
	private OutputStream	outputStream;
	/**
	 * One native File object serves both streams, and they share its handle.
	 */
	private File			nativeFile	= new File();
	/**
	 * -1 means no native handle is open. The first stream opens it and the last one to close
	 * releases it.
	 */
	private int			handle		= -1;
	/**
	 * Offset of the native file pointer as last left by either stream; the streams compare it
	 * with their own offset to decide whether to seek.
	 */
	private int			position;
	/**
	 * close() sets this to 0, after which both stream opens throw.
	 */
	private int			mode		= Connector.READ_WRITE;
	private String		url;
	private String		path;
	private String		name;

	/**
	 * @param url the url
	 * @throws IOException if an error occurred
	 */
	public SiemensFileConnection(String url) throws IOException {
		parseUrl(url);
	}

	public InputStream openInputStream() throws IOException {
		// Only one input stream at a time; the stream's close clears the slot again.
		if (null != inputStream)
			throw new IOException("stream already opened");
		if (0 == (mode & Connector.READ))
			throw new IOException("stream is not for reading");
		if (!exists())
			throw new IOException("file not exists");
		if (File.isDirectory(path))
			throw new IOException("attempt to open directory");
		inputStream = new FileConnectionInputStream(this);
		return inputStream;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		if (null != outputStream)
			throw new IOException("stream already opened");
		if (0 == (mode & Connector.WRITE))
			throw new IOException("stream is not for writing");
		// Writing to a missing file creates it first.
		if (!exists())
			createFile();
		else if (File.isDirectory(path))
			throw new IOException("attempt to open directory");
		outputStream = new FileConnectionOutputStream(this);
		return outputStream;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * @return the file size. -1 if no file.
	 * @throws IOException if the path is a directory
	 */
	public long getSize() throws IOException {
		if (!exists())
			return -1;
		if (File.isDirectory(path))
			throw new IOException("attempt to open directory");
		// An open handle is reused. Otherwise a temporary native handle is opened just for the
		// length, and an I/O error leaves the result at -1.
		if (handle >= 0)
			return nativeFile.length(handle);
		long l = -1;
		File file = new File();
		try {
			int i = file.open(path);
			try {
				l = file.length(i);
			} finally {
				file.close(i);
			}
		} catch (IOException e) {}
		return l;
	}

	/**
	 * @return true if no output stream is open and the connection allows writing.
	 */
	public boolean canWrite() {
		// Returns false once the connection is closed (mode 0) or while an output stream is open.
		if (null == outputStream && (mode & Connector.WRITE) > 0)
			return true;
		else
			return false;
	}

	public void makeWritable() {
		// does nothing on this platform
	}

	/**
	 * Lists the directory named by the path. Leading entries that are
	 * directories get a trailing "/".
	 * 
	 * @return An Enumeration of Strings with the contents of this directory.
	 */
	public Enumeration listEntries() throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(path);
		String[] list = File.list(path);
		// i advances only on directories. sb is reset to the parent path after each probe so names
		// don't pile up: "C:/" + "Music" is tested as "C:/Music".
		for (int i = 0; i < list.length;)
			if (File.isDirectory(sb.append(list[i]).toString())) {
				list[i] = new StringBuffer().append(list[i]).append('/').toString();
				i++;
				sb.setLength(path.length());
			} else
				break;
		return new StringArrayEnumeration(list);
	}

	/**
	 * Creates an empty file with the pathname specified by this object.
	 *
	 * @throws IOException if it already exists, the path names a directory or a stream is open.
	 */
	public void create() throws IOException {
		createFile();
	}

	private void createFile() throws IOException {
		if (exists())
			throw new IOException("file or directory already exists");
		// A trailing slash names a directory, which this method cannot create.
		if (path.endsWith("/"))
			throw new IOException("could not create directory");
		if (null != inputStream || null != outputStream)
			throw new IOException("can not create file: stream is opened");
		File aSiemensFile = new File();
		// The file is created by opening the path and truncating it to 0 bytes.
		int h = aSiemensFile.open(path);
		try {
			File.truncate(h, 0);
		} finally {
			aSiemensFile.close(h);
		}
	}

	/**
	 * Tests for the existence of the file or directory named by the path.
	 * @return true if file or directory for this path exists
	 */
	public boolean exists() throws IOException {
		// The native call returns an int, and only 1 counts as existing.
		if (File.exists(path) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes the file named by this object.
	 * @throws IOException if a stream is opened on this file
	 */
	public void delete() throws IOException {
		if (null != inputStream || null != outputStream)
			throw new IOException("can not delete file: stream is opened");
		File.delete(path);
	}

	/**
	 * Renames the file or directory named by this object within its parent directory.
	 * @param name new name for this file or directory
	 */
	public void rename(String name) throws IOException {
		// The new name is joined to the parent directory: "C:/dir/a.txt" renamed to "b.txt"
		// becomes "C:/dir/b.txt".
		File.rename(path, getParentPath() + name);
	}

	private String getParentPath() {
		int end;
		if (path.length() == 0)
			return "";
		// The search starts one character before the end so a directory's trailing slash is
		// skipped: "C:/dir/" gives "C:/". With no slash, end is -1 and the result is "".
		for (end = path.length() - 2; end >= 0 && path.charAt(end) != '/';)
			end--;
		return path.substring(0, end + 1);
	}

	/**
	 * Parses the url into path and name.
	 * @param url
	 */
	private void parseUrl(String url) throws IOException {
		if (null != inputStream || null != outputStream)
			throw new IOException("could not set connection while streams is opened");
		this.url = url;
		// skip "file:" and the following slashes
		int i = 5;
		while (i < url.length() && url.charAt(i) == '/') {
			i++;
		}
		path = url.substring(i);
		// An existing directory named without a slash gets one appended to both url and path,
		// keeping the trailing-slash folder rule. A probe error leaves the path as given.
		if (path.length() > 0 && false == path.endsWith("/")) {
			try {
				if (File.exists(path) == 1 && File.isDirectory(path)) {
					this.url = new StringBuffer().append(url).append('/').toString();
					path = this.url.substring(i);
				}
			} catch (IOException x) {
			}
		}
		// Paths shorter than 4 characters, such as a bare "C:/", get an empty name.
		if (path.length() < 4) {
			name = "";
		} else if (path.endsWith("/")) {
			for (i = path.length() - 2; i >= 0 && path.charAt(i) != '/';)
				i--;
			name = path.substring(i + 1);
		} else {
			for (i = path.length() - 1; i >= 0 && path.charAt(i) != '/';)
				i--;
			name = path.substring(i + 1);
		}
	}

	/** @return File or directory name without the parent path, or empty string */
	public String getName() {
		return name;
	}

	/** @return Path on file system: the url without the scheme and leading slashes. */
	public String getPath() {
		return path;
	}

	/**
	 * Marks the connection as closed for reading and writing.
	 */
	public void close() {
		// This only blocks new streams; a handle held by open streams stays open until they close.
		mode = 0;
	}

	public Enumeration listRoots() {
		Vector v = new Vector();
		// The roots are a fixed list and are not queried from the device.
		v.addElement("C:/");
		v.addElement("E:/");
		return v.elements();
	}

	/**
	 * These package-level accessors let the stream classes share the handle, position and stream
	 * slots.
	 */
	static int getHandle(SiemensFileConnection connection) {
		return connection.handle;
	}

	static int setHandle(SiemensFileConnection connection, int handle) {
		connection.handle = handle;
		return handle;
	}

	static File getFile(SiemensFileConnection connection) {
		return connection.nativeFile;
	}

	static int getPosition(SiemensFileConnection connection) {
		return connection.position;
	}

	static int setPosition(SiemensFileConnection connection, int position) {
		connection.position = position;
		return position;
	}

	static InputStream clearInputStream(SiemensFileConnection connection) {
		connection.inputStream = null;
		return null;
	}

	static OutputStream getOutputStream(SiemensFileConnection connection) {
		return connection.outputStream;
	}

	static OutputStream clearOutputStream(SiemensFileConnection connection) {
		connection.outputStream = null;
		return null;
	}

	static InputStream getInputStream(SiemensFileConnection connection) {
		return connection.inputStream;
	}
}
