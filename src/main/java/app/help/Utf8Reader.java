package app.help;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

/**
 * Reader decoding UTF-8 sequences of one to three bytes from an input stream.
 * Throws EOFException at the end of the stream.
 */
public final class Utf8Reader extends Reader {
	private InputStream	input;

	public Utf8Reader(InputStream in) {
		if (in == null) {
			throw new NullPointerException("input stream must not be null");
		}
		input = in;
	}

	/** Reads a single character. */
	public final int read() throws IOException
	{
		// End of stream throws instead of returning -1; read(char[], int, int) turns that into a
		// count or -1.
		int a = input.read();
		if (a < 0)
		{
			throw new EOFException(); // no more bytes
		}
		// The high nibble picks the sequence length: 0-7 one byte, 12-13 two bytes, 14 three
		// bytes.
		switch (a >> 4)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// 0xxxxxxx (means: &0x80 == 0)
				return (char) a;
			case 12:
			case 13:
			{
				// 110x xxxx   10xx xxxx
				int b = input.read();
				if (b < 0)
				{
					throw new UTFDataFormatException("partial character at end");
				}
				if ((b & 0xC0) != 0x80) // b pattern is 10xxxxxx
				{
					throw new UTFDataFormatException("mailformed input around byte");
				}
				// Example: 0xD0 0x9F gives (0x10 << 6) | 0x1F = 0x41F.
				return (char) (((a & 0x1F) << 6) | (b & 0x3F)); // create 5+6 bits
			}
			case 14:
			{
				// 1110 xxxx  10xx xxxx  10xx xxxx
				int b = input.read();
				int c;
				// c is read only when b was present.
				if (b < 0 || (c = input.read()) < 0)
				{
					// the sequence is cut off
					throw new UTFDataFormatException("partial character at end");
				}
				if ((b & 0xC0) != 0x80
						// b pattern is 10xxxxxx
						|| (c & 0xC0) != 0x80)
				{
					// c pattern is 10xxxxxx
					throw new UTFDataFormatException("mailformed input around byte");
				}
				// Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
				return (char) (((a & 0x0F) << 12) | ((b & 0x3F) << 6) | (c & 0x3F)); // create
				// 4+6+6
				// bits
			}
			default:
				// 10xx xxxx  -- is invalid from start
				// 1111 xxxx  -- longer sequences are not supported
				throw new UTFDataFormatException("mailformed input around byte");
		}
	}

	/** Reads characters into <code>cbuf</code>. */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		// The count read is the distance of index from off.
		int index = off;
		try
		{
			int endAt = off + len;
			while (index < endAt)
			{
				cbuf[index] = (char) read();
				index++;
			}
		} catch (EOFException x)
		{
			// End of stream after some characters returns the partial count, and the next call
			// returns -1.
			if (index == off)
			{
				// EOF'ed out immediately -- nothing is read
				return -1;
			}
		}
		return index - off;
	}

	/** Mark the stream. */
	public final void mark(int readLimit) {
		input.mark(readLimit);
	}

	/** Reset the stream. */
	public final void reset() throws IOException {
		input.reset();
	}

	/** Close the stream. */
	public final void close() throws IOException {
		input.close();
	}
}
