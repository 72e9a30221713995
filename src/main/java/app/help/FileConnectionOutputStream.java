/*
 * Writes a Siemens native file through the handle and shared pointer of its SiemensFileConnection.
 * Before each write it seeks to its own offset whenever the connection's position differs, so it
 * can share the handle with an input stream.
 */
package app.help;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream implementation for SiemensFileConnection.
 * IMPORTANT: all methods haven't synchronization.
 */
final class FileConnectionOutputStream extends OutputStream {
	private SiemensFileConnection file;
	private byte[] b;
	private int position;

	public FileConnectionOutputStream(SiemensFileConnection parent) throws IOException {
		file = parent;
		b = new byte[4];
		// Writing starts at offset 0 of the existing file, and nothing here truncates it.
		position = 0;
		// open unless the connection already holds a handle
		if (SiemensFileConnection.getHandle(file) < 0)
			if (SiemensFileConnection.setHandle(file, SiemensFileConnection.getFile(file).open(file.getPath())) < 0)
				throw new IOException("could not open file");
	}

	public final void write(int value) throws IOException {
		b[0] = (byte) value;
		write(b, 0, 1);
	}

	public final void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	public final void write(byte b[], int off, int len) throws IOException {
		if (position != SiemensFileConnection.getPosition(file)) {
			SiemensFileConnection.getFile(file).seek(SiemensFileConnection.getHandle(file), position);
		}
		int l = SiemensFileConnection.getFile(file).write(SiemensFileConnection.getHandle(file), b, off, len);
		if (l >= 0) {
			position = SiemensFileConnection.setPosition(file, position + l);
		}
		// A short write still advances the offset by the bytes written before it fails: with len
		// 10 and 4 written, position grows by 4 and IOException is thrown.
		if (l != len) {
			throw new IOException("could not write data");
		}
	}

	public final void close() throws IOException {
		SiemensFileConnection.clearOutputStream(file);
		// close the handle only if no input stream uses it
		if (SiemensFileConnection.getInputStream(file) == null) {
			SiemensFileConnection.getFile(file).close(SiemensFileConnection.getHandle(file));
			SiemensFileConnection.setHandle(file, -1);
		}
		file = null;
		b = null;
	}
}
