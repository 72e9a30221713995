package app.help;

/**
 * A short array split into 2048-element pages (4 KB each); element i is
 * pages[i >> 11][i & 0x7FF].
 */
final class PagedShortArray {
	short[][] pages;

	/**
	 * Allocates whole pages for at least n elements.
	 */
	PagedShortArray(int n) {
		pages = new short[(n + 2047) >> 11][2048];
	}
}
