/*
 * Stand-in for a Siemens phone's own answer to Connector.open("file://..."), written from this
 * project's callers, not from the maker's code. Files live on this machine under the folder named by
 * the Java system property siemens.root (default ${user.home}/.microemulator/siemens); a drive
 * letter in either case is its subfolder named by the lower-case letter: "a:/x/y.class" and
 * "A:/x/y.class" are <siemens.root>/a/x/y.class.
 * The emulator loads it as an extension: --impl com.siemens.mp.io.FileScheme
 */
package com.siemens.mp.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileScheme implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				// "file:///a:/x" (newer API) and "file://a:/x" (older API) both name the path "a:/x"
				int i = 5;
				while (i < name.length() && name.charAt(i) == '/') {
					i++;
				}
				java.io.File file = toFile(name.substring(i));
				Class c;
				try {
					// A phone with only com.siemens.mp.io.File lacks the newer API: the class is
					// named here, not referred to, so that such a phone never loads it. It comes
					// from the MIDlet's class loader, which loads its own copy of the API's
					// classes: the MIDlet's casts need that copy.
					c = Class.forName("com.siemens.mp.io.file.PhoneFileConnection", true,
							MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
				} catch (ClassNotFoundException e) {
					return new Stream(file);
				}
				try {
					// A method handle, not reflection: after a few calls reflection makes accessor
					// classes that the MIDlet's class loader then fails to load.
					return (Connection) MethodHandles.publicLookup()
							.findConstructor(c, MethodType.methodType(void.class, java.io.File.class)).invoke(file);
				} catch (Throwable e) {
					throw new IOException(e.toString());
				}
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** The folder that holds the drive folders. */
	public static java.io.File root() {
		String root = System.getProperty("siemens.root");
		return new java.io.File(root != null ? root : System.getProperty("user.home") + "/.microemulator/siemens");
	}

	/** Maps "X:/rest" (X a letter of either case) to <root>/x/rest. */
	public static java.io.File toFile(String path) throws IOException {
		if (path.length() < 2 || path.charAt(1) != ':' || !Character.isLetter(path.charAt(0))) {
			throw new IOException("no drive in path: " + path);
		}
		return new java.io.File(root(), Character.toLowerCase(path.charAt(0)) + path.substring(2));
	}

	/** The names in a folder, folders first, each part sorted ignoring case. */
	public static String[] list(java.io.File dir) throws IOException {
		String[] names = dir.list();
		if (names == null) {
			throw new IOException("not a folder: " + dir);
		}
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		String[] sorted = new String[names.length];
		int folders = 0;
		for (int i = 0; i < names.length; i++) {
			if (new java.io.File(dir, names[i]).isDirectory()) {
				sorted[folders++] = names[i];
			}
		}
		for (int i = 0, files = folders; i < names.length; i++) {
			if (!new java.io.File(dir, names[i]).isDirectory()) {
				sorted[files++] = names[i];
			}
		}
		return sorted;
	}

	/** A file's data streams, as the older phone answers Connector.open. */
	public static class Stream implements StreamConnection {
		protected final java.io.File file;

		public Stream(java.io.File file) {
			this.file = file;
		}

		public InputStream openInputStream() throws IOException {
			return new FileInputStream(file);
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		/** Writes from the start of the file over its bytes, creating it if missing; never cuts it short. */
		public OutputStream openOutputStream() throws IOException {
			final RandomAccessFile out = new RandomAccessFile(file, "rw");
			return new OutputStream() {
				public void write(int b) throws IOException {
					out.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public void close() throws IOException {
					out.close();
				}
			};
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
		}
	}
}
