package app.help;

import java.io.IOException;

/**
 * Inflater for raw DEFLATE data (stored, fixed and dynamic Huffman blocks). The caller knows the
 * unpacked size from the archive's directory and passes an output array of exactly that size.
 */
final class DeflateDecoder {
	private static final int[] lengthBase = new int[29];
	private static final int[] lengthExtra = new int[29];
	private static final int[] distanceBase = new int[30];
	private static final int[] distanceExtra = new int[30];

	static {
		// Symbols 257 to 264 carry no extra bits, then every four share one more bit; 285 is
		// length 258 with none. Distances 0 to 3 carry none, then every two share one more bit.
		lengthBase[0] = 3;
		for (int i = 0; i < 28; i++) {
			lengthExtra[i] = i < 8 ? 0 : (i - 4) >> 2;
			lengthBase[i + 1] = lengthBase[i] + (1 << lengthExtra[i]);
		}
		lengthBase[28] = 258;
		distanceBase[0] = 1;
		for (int i = 0; i < 30; i++) {
			distanceExtra[i] = i < 4 ? 0 : (i - 2) >> 1;
			if (i < 29) {
				distanceBase[i + 1] = distanceBase[i] + (1 << distanceExtra[i]);
			}
		}
	}

	private byte[] input;
	private int inPos;
	private int bitBuffer;
	private int bitCount;
	private byte[] output;
	private int outPos;

	/**
	 * Unpacks the DEFLATE stream starting at in[off] into out, which must be exactly as long as
	 * the unpacked data.
	 */
	static void inflate(byte[] in, int off, byte[] out) throws IOException {
		DeflateDecoder d = new DeflateDecoder();
		d.input = in;
		d.inPos = off;
		d.output = out;
		int last;
		do {
			last = d.bits(1);
			int type = d.bits(2);
			if (type == 0) {
				// Fewer than 8 bits are ever pending, so dropping them aligns to the next byte.
				d.bitBuffer = 0;
				d.bitCount = 0;
				int len = (in[d.inPos] & 255) | (in[d.inPos + 1] & 255) << 8;
				System.arraycopy(in, d.inPos + 4, out, d.outPos, len);
				d.inPos += 4 + len;
				d.outPos += len;
			} else if (type == 1) {
				int[] lengths = new int[318];
				for (int i = 0; i < 288; i++) {
					lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
				}
				for (int i = 288; i < 318; i++) {
					lengths[i] = 5;
				}
				d.codes(build(lengths, 0, 288), build(lengths, 288, 30));
			} else if (type == 2) {
				int literals = d.bits(5) + 257;
				int dists = d.bits(5) + 1;
				int n = d.bits(4) + 4;
				int[] lengths = new int[19];
				for (int i = 0; i < n; i++) {
					lengths[DeflateEncoder.codeLengthOrder[i]] = d.bits(3);
				}
				int[] lengthCode = build(lengths, 0, 19);
				lengths = new int[literals + dists];
				for (int i = 0; i < literals + dists;) {
					int sym = d.decode(lengthCode);
					if (sym < 16) {
						lengths[i++] = sym;
						continue;
					}
					// 16 repeats the previous length 3 to 6 times, 17 and 18 put zeros.
					int value = sym == 16 ? lengths[i - 1] : 0;
					int repeat = sym == 16 ? 3 + d.bits(2) : sym == 17 ? 3 + d.bits(3) : 11 + d.bits(7);
					while (repeat-- > 0) {
						lengths[i++] = value;
					}
				}
				d.codes(build(lengths, 0, literals), build(lengths, literals, dists));
			} else {
				throw new IOException("Ошибка в сжатых данных");
			}
		} while (last == 0);
	}

	private int bits(int n) {
		while (bitCount < n) {
			bitBuffer |= (input[inPos++] & 255) << bitCount;
			bitCount += 8;
		}
		int v = bitBuffer & ((1 << n) - 1);
		bitBuffer >>>= n;
		bitCount -= n;
		return v;
	}

	/**
	 * A canonical code as counts per length (elements 0 to 15) followed by the symbols in code
	 * order.
	 */
	private static int[] build(int[] lengths, int off, int n) {
		int[] h = new int[16 + n];
		for (int i = 0; i < n; i++) {
			h[lengths[off + i]]++;
		}
		int[] next = new int[16];
		for (int len = 1; len < 15; len++) {
			next[len + 1] = next[len] + h[len];
		}
		for (int i = 0; i < n; i++) {
			if (lengths[off + i] != 0) {
				h[16 + next[lengths[off + i]]++] = i;
			}
		}
		return h;
	}

	/** Reads one symbol bit by bit, first bit highest, as canonical codes are sent. */
	private int decode(int[] h) throws IOException {
		int code = 0;
		int first = 0;
		int index = 16;
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int count = h[len];
			if (code - first < count) {
				return h[index + code - first];
			}
			index += count;
			first = (first + count) << 1;
			code <<= 1;
		}
		throw new IOException("Ошибка в сжатых данных");
	}

	private void codes(int[] literalCode, int[] distanceCode) throws IOException {
		int sym;
		while ((sym = decode(literalCode)) != 256) {
			if (sym < 256) {
				output[outPos++] = (byte) sym;
				continue;
			}
			sym -= 257;
			int len = lengthBase[sym] + bits(lengthExtra[sym]);
			sym = decode(distanceCode);
			int from = outPos - distanceBase[sym] - bits(distanceExtra[sym]);
			// Byte by byte, since a match may overlap the bytes it produces.
			while (len-- > 0) {
				output[outPos++] = output[from++];
			}
		}
	}
}
