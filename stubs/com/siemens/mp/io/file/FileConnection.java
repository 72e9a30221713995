/*
 * Stand-in for the newer Siemens phone file API (com.siemens.mp.io.file), written from this
 * project's callers, not from the maker's code: only the members they call. The phone answers
 * Connector.open("file:///a:/folder/name") with one (see com.siemens.mp.io.FileScheme, whose Java
 * system property siemens.root names the folder holding the drive folders).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	/** The folder's names, a folder's with a trailing "/": folders first, then files. */
	Enumeration list() throws IOException;

	boolean isDirectory();

	boolean exists();

	long fileSize() throws IOException;

	/** Creates the empty file; throws if it exists. */
	void create() throws IOException;

	void delete() throws IOException;
}
