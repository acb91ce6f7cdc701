package com.norderio.observers.android.listeners;

/**
 * Called when the user taps a dashboard item, given its id.
 */
public interface DashboardItemTapListener {

	/**
	 * A dashboard item has been taped
	 */
	public void onDashboardItemTaped(long id);

}
