package com.cytavex.tools.requests.listeners;

/**
 * Told of the bytes received so far.
 */
public interface IRequestProgressListener {

	/**
	 * @return the number of bytes to receive before the next call, or -1 for no preference
	 */
	int onProgressChanged(int id, long progress, long max);
}
