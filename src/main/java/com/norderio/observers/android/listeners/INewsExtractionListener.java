/*
 * Reports success or failure of extracting one news item, by id.
 */
package com.norderio.observers.android.listeners;

public interface INewsExtractionListener {

	public void onNewsExtractionDone(long id);
	public void onNewsExtractionError(long id);
}
