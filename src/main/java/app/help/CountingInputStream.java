/*
 * Wraps an input stream and adds the count that each read returns to element 0 of a
 * caller-supplied long array, so the caller can watch the running total while data flows through.
 * Skip, mark, reset and close pass straight to the wrapped stream.
 */
package app.help;

import java.io.IOException;
import java.io.InputStream;

/**
 * Обёртка над входным потоком, считающая прочитанные байты в первом
 * элементе переданного массива.
 */
public final class CountingInputStream extends InputStream {
	private long[]		bytesRead;
	private InputStream	source;

	/**
	 * @param src InputStream
	 * @param dst bytesRead[0] contains read bytes.
	 */
	public CountingInputStream(InputStream src, long[] dst) {
		source = src;
		if (src == null) {
			throw new NullPointerException();
		} else if (dst == null) {
			this.bytesRead = new long[1]; // just create container
		} else {
			this.bytesRead = dst;
			try {
				// The self-assignment probes index 0, so an empty array fails here with
				// IllegalArgumentException instead of on the first counted read.
				dst[0] = dst[0]; // check for access
			} catch (ArrayIndexOutOfBoundsException x) {
				throw new IllegalArgumentException();
			}
		}
	}

	public final int read() throws IOException {
		int b = source.read();
		if (b >= 0) {
			bytesRead[0]++;
		}
		return b;
	}

	public final int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public final int read(byte b[], int off, int len) throws IOException {
		int i = source.read(b, off, len);
		// End of stream (-1) and zero-length reads leave the counter unchanged, and bytes passed
		// over by skip are never counted.
		if (i > 0) {
			bytesRead[0] += i;
		}
		return i;
	}

	public final long skip(long n) throws IOException {
		return source.skip(n);
	}

	public final void reset() throws IOException {
		source.reset();
	}

	public final boolean markSupported() {
		return source.markSupported();
	}

	public final void mark(int readlimit) {
		source.mark(readlimit);
	}

	public final void close() throws IOException {
		source.close();
	}
}
