/*
 * Reads a Siemens native file through the handle and file pointer kept in its
 * SiemensFileConnection, which an output stream on the same connection may also move. The stream
 * keeps its own offset and checks it against the connection's shared position before each read or
 * skip, seeking when they differ, then stores the new offset in both. The constructor opens the
 * handle if the connection has none, and the last of the two streams to close releases it.
 */
package app.help;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream implementation for SiemensFileConnection.
 * IMPORTANT: all methods haven't synchronization.
 */
final class FileConnectionInputStream extends InputStream {
	private SiemensFileConnection file;
	private byte[] b;
	private int position;
	private int markPosition;

	public FileConnectionInputStream(SiemensFileConnection parent) throws IOException {
		file = parent;
		b = new byte[4];
		// open if closed
		if (SiemensFileConnection.getHandle(file) < 0)
			if (SiemensFileConnection.setHandle(file, SiemensFileConnection.getFile(file).open(file.getPath())) < 0)
				throw new IOException("could not open file");
	}

	public final int read() throws IOException {
		// Reads through the four-byte buffer using only its first byte; any count other than
		// exactly one, including zero, is reported as end of stream.
		return read(b, 0, 1) != 1 ? -1 : b[0] & 0xFF;
	}

	public final int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public final int read(byte b[], int off, int len) throws IOException {
		if (position != SiemensFileConnection.getPosition(file)) {
			SiemensFileConnection.getFile(file).seek(SiemensFileConnection.getHandle(file), position);
		}
		int rslt = SiemensFileConnection.getFile(file).read(SiemensFileConnection.getHandle(file), b, off, len);
		if (rslt < 0) {
			rslt = -1;
		} else {
			position = SiemensFileConnection.setPosition(file, position + rslt);
		}
		return rslt;
	}

	/**
	 * Current position changes and the next read starts from the new position.
	 */
	public final long skip(long n) throws IOException {
		if (position != SiemensFileConnection.getPosition(file)) {
			SiemensFileConnection.getFile(file).seek(SiemensFileConnection.getHandle(file), position);
		}
		// seek takes and returns an absolute offset; the skipped count is what lies past position.
		int l = SiemensFileConnection.getFile(file).seek(SiemensFileConnection.getHandle(file), position + (int) n);
		if (l < 0) {
			return -1;
		}
		// For position 10 and n 5, seek returns 15, so 5 is reported as skipped.
		l -= position;
		position = SiemensFileConnection.setPosition(file, position + l);
		return l;
	}

	public final int available() throws IOException {
		return SiemensFileConnection.getFile(file).length(SiemensFileConnection.getHandle(file)) - position;
	}

	public final void close() throws IOException {
		SiemensFileConnection.clearInputStream(file);
		// close the handle only if no output stream uses it
		if (SiemensFileConnection.getOutputStream(file) == null) {
			SiemensFileConnection.getFile(file).close(SiemensFileConnection.getHandle(file));
			SiemensFileConnection.setHandle(file, -1);
		}
		file = null;
		b = null;
	}

	public final void mark(int readlimit) {
		markPosition = position;
	}

	public final void reset() {
		// Only the offset changes; the next read finds that it differs from the shared position
		// and seeks back to the mark, so the read limit passed to mark never applies.
		position = markPosition;
	}

	public final boolean markSupported() {
		return true;
	}
}
