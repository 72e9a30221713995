package app.help;

/**
 * A byte array split into 4096-byte pages so that no single large block has to be allocated;
 * element i is pages[i >> 12][i & 0xFFF].
 */
final class PagedByteArray {
	byte[][] pages;

	/**
	 * Allocates whole pages for at least n bytes.
	 */
	PagedByteArray(int n) {
		pages = new byte[(n + 4095) >> 12][4096];
	}
}
