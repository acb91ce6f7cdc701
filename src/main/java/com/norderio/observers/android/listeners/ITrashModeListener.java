package com.norderio.observers.android.listeners;

/**
 * Listener told when the fragment's trash mode changes.
 */
public interface ITrashModeListener extends IAbstractFragmentListener {

	/**
	 * Trash mode has changed
	 */
	public void onTrashModeChanged();
}
