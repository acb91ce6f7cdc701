/*
 * Checked exception raised when a download will not fit in the free storage; without a message it
 * carries a fixed one.
 */
package com.cytavex.tools.requests.exceptions;

/**
 * The storage holding a download has less free space than the download needs.
 */
public class NotEnoughSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnoughSpaceException() {
		super("There is not enough space to store the download");
	}

	public NotEnoughSpaceException(String message) {
		super(message);
	}
}
