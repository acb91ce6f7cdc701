/*
 * A checked exception carrying only a message, with no cause attached.
 */
package com.cytavex.tools.requests.exceptions;

/**
 * The file receiving a download could not be created or written.
 */
public class FileIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileIOException(String message) {
		super(message);
	}
}
