/*
 * Hands out array elements in index order through a single cursor and throws
 * NoSuchElementException past the last one.
 */
package app.help;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration over a string array; a null array enumerates nothing.
 */
final class StringArrayEnumeration implements Enumeration {
	private String[]	source;
	private int		i;

	public StringArrayEnumeration(String[] src) {
		source = (null != src ? src : new String[0]);
	}

	public final boolean hasMoreElements() {
		return i < source.length;
	}

	public final Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		// The array is not copied, so later changes the caller makes to it show up in the elements
		// not yet returned.
		return source[i++];
	}
}
