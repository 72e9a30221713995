/*
 * Stand-in for the newer Siemens phone file API (com.siemens.mp.io.file), written from this
 * project's callers, not from the maker's code. The roots are the drive folders present under the
 * folder named by the Java system property siemens.root (see com.siemens.mp.io.FileScheme).
 */
package com.siemens.mp.io.file;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import com.siemens.mp.io.FileScheme;

public class FileSystemRegistry {
	/** "a:/", "c:/" ... for each one-letter folder under the root, in order. */
	public static Enumeration listRoots() {
		Vector roots = new Vector();
		String[] names = FileScheme.root().list();
		if (names != null) {
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				if (names[i].length() == 1 && Character.isLowerCase(names[i].charAt(0))
						&& new java.io.File(FileScheme.root(), names[i]).isDirectory()) {
					roots.addElement(names[i] + ":/");
				}
			}
		}
		return roots.elements();
	}
}
