package com.norderio.observers.android.listeners;

/**
 * Listener told when the fragment's grid mode changes.
 */
public interface IGridModeListener extends IAbstractFragmentListener {

	/**
	 * Grid mode has changed
	 */
	public void onGridModeChanged();
}
