package com.norderio.observers.android.listeners;

import java.util.List;

/**
 * Callbacks for a remote news fetch, with the received ids or an error.
 */
public interface INewsListeners {

	/**
	 * News have been fetched remotely.
	 */
	public void onNewsReceived(List<Long> ids);

	/**
	 * An error occurred during the fetch. Error is described using "details".
	 */
	public void onNewsError(String details);
}
