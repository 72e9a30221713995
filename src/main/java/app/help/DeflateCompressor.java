package app.help;

/**
 * Packs bytes into a raw DEFLATE stream (RFC 1951, no zlib header): LZ77 over a 32 KB window
 * with hash chains feeds DeflateEncoder, which picks a stored, fixed or dynamic block. Level 0
 * writes stored blocks only; from 1 to 9 the chains are searched deeper, and from 4 on a match
 * is put off by one byte when the next position has a longer one.
 */
final class DeflateCompressor {
	/** Largest distance; DeflateEncoder keeps distances in signed shorts. */
	private static final int MAX_DISTANCE = 32767;
	/** Raw bytes per block at most; a stored block may hold 65535. */
	private static final int BLOCK_SIZE = 32768;
	private static final int HASH_BITS = 12;
	/** Chain links tried per search, by level. */
	private static final int[] maxChain = { 0, 4, 8, 16, 32, 64, 128, 256, 512, 1024 };
	/** A match this long ends the search, by level. */
	private static final int[] niceLength = { 0, 16, 32, 64, 32, 64, 128, 258, 258, 258 };

	private byte[] data;
	private int end;
	private int level;
	private DeflateOutput out;
	private DeflateEncoder encoder;
	/** Raw bytes of the current block, copied in when the block is written. */
	private PagedByteArray block;
	private int blockStart;
	/** Latest position + 1 for each hash, 0 for none. */
	private int[] head;
	/** For position p, at p & 0x7FFF: distance back to the previous one with its hash, 0 for none. */
	private char[] prev;
	private int matchDistance;

	private DeflateCompressor(byte[] data, int off, int len, int level) {
		this.data = data;
		this.end = off + len;
		this.level = level;
		blockStart = off;
		// Each block costs at most 42 bits more than its raw bytes (DeflateEncoder's cost is exact
		// and it sends the block stored otherwise), and every block but the last holds at least
		// 16384 raw bytes.
		out = new DeflateOutput(len + 6 * (len / 16384 + 2) + 8);
		encoder = new DeflateEncoder(out);
		block = new PagedByteArray(Math.min(len, BLOCK_SIZE));
		if (level > 0) {
			head = new int[1 << HASH_BITS];
			prev = new char[MAX_DISTANCE + 1];
		}
	}

	/**
	 * Returns data[off..off+len) packed as raw DEFLATE; level 0 (stored only) to 9 (hardest).
	 */
	static byte[] compress(byte[] data, int off, int len, int level) {
		DeflateCompressor c = new DeflateCompressor(data, off, len, level);
		if (level == 0) {
			for (int pos = off; pos + BLOCK_SIZE < c.end; pos += BLOCK_SIZE) {
				c.writeBlock(pos + BLOCK_SIZE, false);
			}
		} else {
			c.deflate(off);
		}
		c.writeBlock(c.end, true);
		c.out.alignToByte();
		return c.out.toByteArray();
	}

	private void deflate(int pos) {
		boolean lazy = level >= 4;
		while (pos < end) {
			int len = findMatch(pos);
			int distance = matchDistance;
			insert(pos);
			if (lazy && len >= 3 && len < niceLength[level] && findMatch(pos + 1) > len) {
				len = 0;
			}
			int n = len >= 3 ? len : 1;
			if (pos + n - blockStart > BLOCK_SIZE) {
				writeBlock(pos, false);
			}
			boolean full = n == 1 ? encoder.addLiteral(data[pos] & 0xFF) : encoder.addMatch(distance, len);
			for (int k = 1; k < n; k++) {
				insert(pos + k);
			}
			pos += n;
			if (full && pos < end) {
				writeBlock(pos, false);
			}
		}
	}

	/**
	 * Writes data[blockStart..pos) as one block; the encoder may send it stored.
	 */
	private void writeBlock(int pos, boolean last) {
		int n = pos - blockStart;
		for (int k = 0; k < n; k += 4096) {
			System.arraycopy(data, blockStart + k, block.pages[k >> 12], 0, Math.min(4096, n - k));
		}
		if (level == 0) {
			encoder.writeStoredBlock(block, 0, n, last);
		} else {
			encoder.writeBlock(block, 0, n, last);
		}
		blockStart = pos;
	}

	private int hash(int pos) {
		int h = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
		return (h * 0x9E3779B1) >>> (32 - HASH_BITS);
	}

	private void insert(int pos) {
		if (pos + 3 <= end) {
			int h = hash(pos);
			int d = pos + 1 - head[h];
			prev[pos & MAX_DISTANCE] = (char) (head[h] != 0 && d <= MAX_DISTANCE ? d : 0);
			head[h] = pos + 1;
		}
	}

	/**
	 * Returns the longest earlier match at pos (0 when shorter than 3) and sets matchDistance.
	 */
	private int findMatch(int pos) {
		int maxLen = Math.min(258, end - pos);
		if (maxLen < 3) {
			return 0;
		}
		int best = 2;
		int cand = head[hash(pos)] - 1;
		for (int chain = maxChain[level]; cand >= 0 && pos - cand <= MAX_DISTANCE && chain > 0; chain--) {
			if (data[cand + best] == data[pos + best]) {
				int l = 0;
				while (l < maxLen && data[cand + l] == data[pos + l]) {
					l++;
				}
				if (l > best) {
					best = l;
					matchDistance = pos - cand;
					if (l >= niceLength[level] || l == maxLen) {
						break;
					}
				}
			}
			int d = prev[cand & MAX_DISTANCE];
			if (d == 0) {
				break;
			}
			cand -= d;
		}
		return best >= 3 ? best : 0;
	}
}
