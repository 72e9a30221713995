package app.help;

import java.io.IOException;

/**
 * Picks the file API the phone has: JSR-75 first, then the Siemens one; null when neither is
 * there.
 */
final class ConnectionFactory {
	static ManagedFileConnection open(String url) throws IOException {
		if (hasClass("javax.microedition.io.file.FileConnection")) {
			return new JsrFileConnection(url);
		}
		if (hasClass("com.siemens.mp.io.File")) {
			return new SiemensFileConnection(url);
		}
		return null;
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
