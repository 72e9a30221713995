package app.help;

/**
 * Bit writer for DEFLATE: bits go out least significant first and each completed byte is
 * stored at once, so after alignToByte() no bits are pending and end is the exact byte position.
 */
class DeflateOutput extends OutputBuffer {
	/** Pending bits, the oldest in bit 0. */
	private int bitBuffer;
	/** Number of pending bits, always below 8 between calls. */
	private int bitCount;

	DeflateOutput(int capacity) {
		super(capacity);
	}

	/**
	 * Writes the low count bits of value (count at most 24).
	 */
	void writeBits(int value, int count) {
		bitBuffer |= (value & ((1 << count) - 1)) << bitCount;
		bitCount += count;
		while (bitCount >= 8) {
			writeByte(bitBuffer);
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
	}

	/**
	 * Pads the pending bits with zeros up to a whole byte.
	 */
	void alignToByte() {
		if (bitCount > 0) {
			writeByte(bitBuffer);
		}
		bitBuffer = 0;
		bitCount = 0;
	}

	/**
	 * Writes the low 16 bits of v, low byte first.
	 */
	void writeShort(int v) {
		writeBits(v & 0xFFFF, 16);
	}
}
