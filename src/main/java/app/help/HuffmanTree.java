package app.help;

/**
 * One Huffman code of a DEFLATE block: symbol frequencies, code lengths limited to maxLength,
 * and canonical codes kept bit-reversed (as DeflateEncoder.reverseBits gives them) so that
 * writeBits can send them least significant bit first.
 */
final class HuffmanTree {
	int[] freqs;
	byte[] lengths;
	/** Codes sent in the block header: trailing zero lengths dropped, at least minCodes. */
	int numCodes;
	private short[] codes;
	private DeflateEncoder encoder;
	private int minCodes;
	private int maxLength;
	/** Node weights while building, then node depths; leaves are the symbols themselves. */
	private int[] weight;
	private int[] parent;
	private int[] heap;
	private int heapSize;

	HuffmanTree(DeflateEncoder encoder, int symbols, int minCodes, int maxLength) {
		this.encoder = encoder;
		this.minCodes = minCodes;
		this.maxLength = maxLength;
		freqs = new int[symbols];
		lengths = new byte[symbols];
		codes = new short[symbols];
		weight = new int[2 * symbols];
		parent = new int[2 * symbols];
		heap = new int[symbols];
	}

	void reset() {
		for (int i = 0; i < freqs.length; i++) {
			freqs[i] = 0;
		}
	}

	private void push(int node) {
		int i = heapSize++;
		int w = weight[node];
		while (i > 0) {
			int p = (i - 1) >> 1;
			if (weight[heap[p]] <= w) {
				break;
			}
			heap[i] = heap[p];
			i = p;
		}
		heap[i] = node;
	}

	private int pop() {
		int top = heap[0];
		int node = heap[--heapSize];
		int w = weight[node];
		int i = 0;
		int c;
		while ((c = 2 * i + 1) < heapSize) {
			if (c + 1 < heapSize && weight[heap[c + 1]] < weight[heap[c]]) {
				c++;
			}
			if (w <= weight[heap[c]]) {
				break;
			}
			heap[i] = heap[c];
			i = c;
		}
		heap[i] = node;
		return top;
	}

	/**
	 * Sets lengths from freqs. When a code would be longer than maxLength the weights are
	 * flattened (shifted right) and the tree is built again; equal weights give a balanced tree,
	 * which always fits. Fewer than two used symbols still get two codes of one bit, as zlib does.
	 */
	void buildTree() {
		int n = freqs.length;
		int count = 0;
		int last = -1;
		for (int i = 0; i < n; i++) {
			lengths[i] = 0;
			if (freqs[i] > 0) {
				count++;
				last = i;
			}
		}

		if (count < 2) {
			lengths[0] = 1;
			lengths[last > 0 ? last : 1] = 1;
		} else {
			for (int shift = 0; ; shift++) {
				heapSize = 0;
				for (int i = 0; i < n; i++) {
					if (freqs[i] > 0) {
						weight[i] = ((freqs[i] - 1) >> shift) + 1;
						push(i);
					}
				}

				int node = n;
				while (heapSize > 1) {
					int a = pop();
					int b = pop();
					parent[a] = node;
					parent[b] = node;
					weight[node] = weight[a] + weight[b];
					push(node++);
				}

				// parents are made after their children, so depths fill in from the root down
				weight[node - 1] = 0;
				for (int i = node - 2; i >= n; i--) {
					weight[i] = weight[parent[i]] + 1;
				}

				int max = 0;
				for (int i = 0; i < n; i++) {
					if (freqs[i] > 0) {
						int d = weight[parent[i]] + 1;
						lengths[i] = (byte) d;
						if (d > max) {
							max = d;
						}
					}
				}

				if (max <= maxLength) {
					break;
				}
			}
		}

		numCodes = minCodes;
		for (int i = n - 1; i >= minCodes; i--) {
			if (lengths[i] > 0) {
				numCodes = i + 1;
				break;
			}
		}
	}

	/**
	 * Counts in codeLengthTree the symbols that writeTree will send for these lengths.
	 */
	void calcCodeLengthFreqs(HuffmanTree codeLengthTree) {
		scanTree(codeLengthTree, false);
	}

	/**
	 * Sends the first numCodes lengths in the code-length alphabet: 0 to 15 literally, 16 repeats
	 * the previous length 3 to 6 times, 17 and 18 give 3 to 10 and 11 to 138 zeros.
	 */
	void writeTree(HuffmanTree codeLengthTree) {
		scanTree(codeLengthTree, true);
	}

	private void scanTree(HuffmanTree tree, boolean write) {
		int i = 0;
		while (i < numCodes) {
			int len = lengths[i];
			int run = 1;
			while (i + run < numCodes && lengths[i + run] == len) {
				run++;
			}
			i += run;
			if (len != 0) {
				// 16 can only repeat a length already sent
				putCodeLength(tree, write, len, 0, 0);
				run--;
			}
			while (run > 0) {
				int r;
				if (len == 0 && run >= 11) {
					r = Math.min(run, 138);
					putCodeLength(tree, write, 18, r - 11, 7);
				} else if (len == 0 && run >= 3) {
					r = Math.min(run, 10);
					putCodeLength(tree, write, 17, r - 3, 3);
				} else if (run >= 3) {
					r = Math.min(run, 6);
					putCodeLength(tree, write, 16, r - 3, 2);
				} else {
					r = 1;
					putCodeLength(tree, write, len, 0, 0);
				}
				run -= r;
			}
		}
	}

	private void putCodeLength(HuffmanTree tree, boolean write, int symbol, int extra, int bits) {
		if (!write) {
			tree.freqs[symbol]++;
		} else {
			tree.writeSymbol(symbol);
			if (bits > 0) {
				encoder.out.writeBits(extra, bits);
			}
		}
	}

	/**
	 * Bits needed for all counted symbols. The 19-symbol code-length alphabet also counts the
	 * extra bits of its repeat codes 16, 17 and 18, so the block cost is exact.
	 */
	int getEncodedLength() {
		int total = 0;
		for (int i = 0; i < freqs.length; i++) {
			total += freqs[i] * lengths[i];
		}
		if (freqs.length == 19) {
			total += freqs[16] * 2 + freqs[17] * 3 + freqs[18] * 7;
		}
		return total;
	}

	/**
	 * Copies the given (bit-reversed) codes and their lengths; the arrays themselves stay
	 * untouched by later builds.
	 */
	void setStaticCodes(short[] staticCodes, byte[] staticLengths) {
		System.arraycopy(staticCodes, 0, codes, 0, staticCodes.length);
		System.arraycopy(staticLengths, 0, lengths, 0, staticLengths.length);
	}

	/**
	 * Assigns canonical codes to the lengths (RFC 1951, 3.2.2), stored bit-reversed.
	 */
	void buildCodes() {
		int[] next = new int[16];
		for (int i = 0; i < numCodes; i++) {
			next[lengths[i]]++;
		}
		int code = 0;
		for (int bits = 1; bits < 16; bits++) {
			int c = next[bits];
			next[bits] = code;
			code = (code + c) << 1;
		}
		for (int i = 0; i < numCodes; i++) {
			int len = lengths[i];
			if (len != 0) {
				codes[i] = DeflateEncoder.reverseBits(next[len]++ << (16 - len));
			}
		}
	}

	void writeSymbol(int symbol) {
		encoder.out.writeBits(codes[symbol] & 0xFFFF, lengths[symbol]);
	}
}
