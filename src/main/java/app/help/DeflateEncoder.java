/*
 * Buffers the LZ77 symbols of one DEFLATE block, both literals and length/distance matches, and
 * counts their frequencies as they arrive. It then writes the block to out as stored,
 * fixed-Huffman or dynamic-Huffman, whichever estimate is smallest. Callers add symbols until
 * addLiteral or addMatch returns true, then must call writeBlock, since the arrays hold 16384
 * symbols. Every write path ends in reset, so counts and trees start empty for the next block.
 */
package app.help;

final class DeflateEncoder {
	/**
	 * Order in which DEFLATE sends the code-length code lengths; writeBlock drops zeros from the
	 * end of this order, and DeflateDecoder reads them in it.
	 */
	static final int[] codeLengthOrder = {
			16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
			11, 4, 12, 3, 13, 2, 14, 1, 15 };
	private static final byte[] reverseNibble = {
			0, 8, 4, 12, 2, 10, 6, 14, 1, 9,
			5, 13, 3, 11, 7, 15 };
	DeflateOutput out;
	private HuffmanTree literalTree;
	private HuffmanTree distanceTree;
	private HuffmanTree codeLengthTree;
	private PagedShortArray distances;
	/**
	 * Per-symbol byte: the literal itself, or the match length minus 3 so that lengths 3 to 258
	 * fit. distances holds the matching distance, or zero for a literal.
	 */
	private PagedByteArray buffer;
	private int symbolCount;
	/**
	 * Extra bits of the buffered matches; they lie outside the Huffman codes, so they are added to
	 * both cost estimates.
	 */
	private int extraCost;
	private static short fixedLiteralCodes[] = new short[286];
	private static byte fixedLiteralLengths[] = new byte[286];
	private static short fixedDistanceCodes[];
	private static byte fixedDistanceLengths[];

	static {
		int i;
		for (i = 0; i < 144; i++) {
			// Each code is shifted so that, with its length, it fills the top of 16 bits before
			// reverseBits; a 9-bit code, for example, is shifted by 7.
			fixedLiteralCodes[i] = reverseBits(0x30 + i << 8);
			fixedLiteralLengths[i] = 8;
		}

		for (; i < 256; i++) {
			fixedLiteralCodes[i] = reverseBits(0x100 + i << 7);
			fixedLiteralLengths[i] = 9;
		}

		for (; i < 280; i++) {
			fixedLiteralCodes[i] = reverseBits(i - 256 << 9);
			fixedLiteralLengths[i] = 7;
		}

		for (; i < 286; i++) {
			fixedLiteralCodes[i] = reverseBits(i - 88 << 8);
			fixedLiteralLengths[i] = 8;
		}

		fixedDistanceCodes = new short[30];
		fixedDistanceLengths = new byte[30];
		for (i = 0; i < 30; i++) {
			fixedDistanceCodes[i] = reverseBits(i << 11);
			fixedDistanceLengths[i] = 5;
		}
	}

	/**
	 * Maps each 4-bit group of i through reverseNibble and swaps the group positions, lowest to
	 * highest; i must be below 65536 or the last lookup goes out of range.
	 */
	static short reverseBits(int i) {
		return (short) (
				(reverseNibble[i & 0xf] << 12) |
				(reverseNibble[(i >> 4) & 0xf] << 8) |
				(reverseNibble[(i >> 8) & 0xf] << 4) |
				(reverseNibble[i >> 12])
				);
	}

	public DeflateEncoder(DeflateOutput out) {
		this.out = out;
		literalTree = new HuffmanTree(this, 286, 257, 15);
		distanceTree = new HuffmanTree(this, 30, 1, 15);
		codeLengthTree = new HuffmanTree(this, 19, 4, 7);
		distances = new PagedShortArray(16384);
		buffer = new PagedByteArray(16384);
	}

	public final void reset() {
		symbolCount = 0;
		extraCost = 0;
		literalTree.reset();
		distanceTree.reset();
		codeLengthTree.reset();
	}

	/**
	 * Maps a length minus 3 to its symbol: below 8 it is 257 plus i, and each halving adds 4. For
	 * example, 10 halves once to 5, giving 261 + 5 = 266.
	 */
	private static int lengthCode(int i) {
		if (i == 255) {
			return 285;
		}
		int j = 257;
		for (; i >= 8; i >>= 1) {
			j += 4;
		}
		return j + i;
	}

	/**
	 * Maps a distance minus 1 the same way, adding 2 per halving; for example, 6 halves once to 3,
	 * giving 2 + 3 = 5.
	 */
	private static int distanceCode(int i) {
		int j = 0;
		for (; i >= 4; i >>= 1) {
			j += 2;
		}
		return j + i;
	}

	private void writeSymbols() {
		for (int i = 0; i < symbolCount; i++) {
			int value = buffer.pages[i >> 12][i & 0xFFF] & 255;
			int distance;
			// a zero distance marks a plain literal byte
			if ((distance = distances.pages[i >> 11][i & 0x7FF]) == 0) {
				literalTree.writeSymbol(value);
				continue;
			}
			distance--;
			int code = lengthCode(value);
			literalTree.writeSymbol(code);
			int extraBits;
			// Symbols 265 to 284 carry 1 to 5 extra bits, so 269 gives 2; symbol 285 and those
			// below 265 carry none.
			if ((extraBits = (code - 261) / 4) > 0 && extraBits <= 5) {
				out.writeBits(value & (1 << extraBits) - 1, extraBits);
			}
			code = distanceCode(distance);
			distanceTree.writeSymbol(code);
			if ((extraBits = code / 2 - 1) > 0) {
				out.writeBits(distance & (1 << extraBits) - 1, extraBits);
			}
		}

		literalTree.writeSymbol(256);
	}

	/**
	 * Copies the input range unchanged into out.data at out.end, after LEN and NLEN; the input
	 * uses the same 4096-byte pages as the output.
	 */
	public final void writeStoredBlock(PagedByteArray input, int offset, int length, boolean last) {
		// Stored header with the final flag and type zero. LEN and NLEN are 16-bit fields, so
		// length must not exceed 65535.
		out.writeBits(0 + (last ? 1 : 0), 3);
		out.alignToByte();
		out.writeShort(length);
		out.writeShort(~length);
		PagedByteArray dest = out.data;
		int srcPos = offset;
		int destPos = out.end;
		int l;
		// copy the raw bytes page by page, never crossing a 4096-byte page boundary
		for (int k = length; k > 0; k -= l) {
			l = Math.min(k, Math.min(4096 - (srcPos & 0xFFF), 4096 - (destPos & 0xFFF)));
			System.arraycopy(input.pages[srcPos >> 12], srcPos & 0xFFF, dest.pages[destPos >> 12], destPos & 0xFFF, l);
			srcPos += l;
			destPos += l;
		}

		out.end += length;
		reset();
	}

	public final void writeBlock(PagedByteArray input, int offset, int length, boolean last) {
		literalTree.freqs[256]++;
		literalTree.buildTree();
		distanceTree.buildTree();
		literalTree.calcCodeLengthFreqs(codeLengthTree);
		distanceTree.calcCodeLengthFreqs(codeLengthTree);
		codeLengthTree.buildTree();
		// At least 4 code-length lengths are sent; codeLengthCount ends one past the last nonzero
		// one in sending order.
		int codeLengthCount = 4;
		for (int l = 18; l > codeLengthCount; l--) {
			if (codeLengthTree.lengths[codeLengthOrder[l]] > 0) {
				codeLengthCount = l + 1;
			}
		}

		// Bits: 14 for the three count fields written below, 3 per code-length length sent, plus
		// the encoded trees and the extra bits. Block header bits are left out of every estimate.
		int cost = 14 + codeLengthCount * 3 + codeLengthTree.getEncodedLength() + literalTree.getEncodedLength() + distanceTree.getEncodedLength() + extraCost;
		int fixedCost = extraCost;
		for (int i = 0; i < 286; i++) {
			fixedCost += literalTree.freqs[i] * fixedLiteralLengths[i];
		}

		for (int i = 0; i < 30; i++) {
			fixedCost += distanceTree.freqs[i] * fixedDistanceLengths[i];
		}

		if (cost >= fixedCost) {
			cost = fixedCost;
		}
		// A negative offset rules out storing. Otherwise the stored size, length plus 4 bytes for
		// LEN and NLEN, is compared with the Huffman cost in whole bytes.
		if (offset >= 0 && length + 4 < cost >> 3) {
			writeStoredBlock(input, offset, length, last);
		} else if (cost == fixedCost) {
			// Final flag in bit 0 and block type 1 (fixed codes) in the next two bits; the dynamic
			// branch uses type 2.
			out.writeBits(2 + (last ? 1 : 0), 3);
			literalTree.setStaticCodes(fixedLiteralCodes, fixedLiteralLengths);
			distanceTree.setStaticCodes(fixedDistanceCodes, fixedDistanceLengths);
			writeSymbols();
			reset();
		} else {
			out.writeBits(4 + (last ? 1 : 0), 3);
			codeLengthTree.buildCodes();
			literalTree.buildCodes();
			distanceTree.buildCodes();
			out.writeBits(literalTree.numCodes - 257, 5);
			out.writeBits(distanceTree.numCodes - 1, 5);
			out.writeBits(codeLengthCount - 4, 4);
			for (int i = 0; i < codeLengthCount; i++) {
				out.writeBits(codeLengthTree.lengths[codeLengthOrder[i]], 3);
			}

			literalTree.writeTree(codeLengthTree);
			distanceTree.writeTree(codeLengthTree);
			writeSymbols();
			reset();
		}
	}

	public final boolean isFull() {
		if (symbolCount == 16384) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean addLiteral(int literal) {
		distances.pages[symbolCount >>> 11][symbolCount & 0x7FF] = 0;
		buffer.pages[symbolCount >>> 12][symbolCount++ & 0xFFF] = (byte) literal;
		literalTree.freqs[literal]++;
		if (symbolCount == 16384) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes a match length of 3 to 258 and a distance of at least 1, counts both symbols and adds
	 * their extra bits to extraCost; returns true once the buffer is full.
	 */
	public final boolean addMatch(int distance, int length) {
		distances.pages[symbolCount >> 11][symbolCount & 0x7FF] = (short) distance;
		buffer.pages[symbolCount >> 12][symbolCount++ & 0xFFF] = (byte) (length - 3);
		int lengthSymbol = lengthCode(length - 3);
		literalTree.freqs[lengthSymbol]++;
		if (lengthSymbol >= 265 && lengthSymbol < 285) {
			extraCost += (lengthSymbol - 261) / 4;
		}
		int distanceSymbol = distanceCode(distance - 1);
		distanceTree.freqs[distanceSymbol]++;
		if (distanceSymbol >= 4) {
			extraCost += distanceSymbol / 2 - 1;
		}
		if (symbolCount == 16384) {
			return true;
		} else {
			return false;
		}
	}
}
