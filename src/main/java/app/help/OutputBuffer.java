package app.help;

/**
 * A fixed-capacity byte sink over a PagedByteArray. All pages are allocated up front, so a
 * writer may also copy straight into data.pages at position end and then advance end.
 */
class OutputBuffer {
	PagedByteArray data;
	/** Number of bytes written so far. */
	int end;

	OutputBuffer(int capacity) {
		data = new PagedByteArray(capacity);
	}

	final void writeByte(int b) {
		data.pages[end >> 12][end & 0xFFF] = (byte) b;
		end++;
	}

	/**
	 * Copies the bytes written so far into a new array.
	 */
	final byte[] toByteArray() {
		byte[] result = new byte[end];
		for (int i = 0; i < end; i += 4096) {
			System.arraycopy(data.pages[i >> 12], 0, result, i, Math.min(4096, end - i));
		}
		return result;
	}
}
