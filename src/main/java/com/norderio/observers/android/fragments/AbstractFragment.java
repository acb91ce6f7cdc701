/*
 * Base class for the app's fragments. It keeps grid, trash and offline modes in static fields, so
 * every fragment instance reads and writes the same values. Fragments that implement
 * IAbstractFragmentListener join a static listener set in onCreate and leave it in onDestroy.
 * setGridMode and setTrashMode write the shared flag, then notifySubscriber calls
 * onGridModeChanged or onTrashModeChanged on each member that implements the matching interface.
 * onAttach requires the host to be a MainActivity and keeps it for subclasses.
 */
package com.norderio.observers.android.fragments;

import android.app.Activity;
import android.httpimage.HttpImageManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.toolbox.Log;
import com.norderio.observers.android.activities.MainActivity;
import com.norderio.observers.android.listeners.IAbstractFragmentListener;
import com.norderio.observers.android.listeners.IGridModeListener;
import com.norderio.observers.android.listeners.ITrashModeListener;

import java.util.HashSet;

public abstract class AbstractFragment extends SherlockDialogFragment {
	private static final String												TAG							= AbstractFragment.class.getSimpleName();

	/**
	 * Shared by all instances; grid mode is on by default.
	 */
	protected static boolean																	sGridMode					= true;

	protected static boolean 													sTrashMode 					= false;

	protected static boolean 													sIsOffline					= true;
	
	/**
	 * Static, so it outlives any single fragment; being a HashSet, a listener added twice is held
	 * once.
	 */
	private static HashSet<IAbstractFragmentListener>	sListeners					= new HashSet<IAbstractFragmentListener>();
	
	private enum EVENT {
		TRASHMODE_CHANGED,
		GRIDMODE_CHANGED
	}

	protected MainActivity														mListeningActivity	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate of " + getClass().getSimpleName());
		
		// Only fragments implementing the listener interface register, which matches the removal
		// in onDestroy.
		if(this instanceof IAbstractFragmentListener){
			addListener((IAbstractFragmentListener)this);
			debug();
		}

		// Activate option in action bar
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This ensures that the container activity is a MainActivity,
		// which is required
		try {
			// A host of the wrong type is rethrown as a ClassCastException whose message names the
			// host and the required class.
			mListeningActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement or inherit "
					+ MainActivity.class.getSimpleName());
		}
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy of " + getClass().getSimpleName());
		
		if(this instanceof IAbstractFragmentListener){
			// Resets the shared trash mode for every fragment before leaving. Since removal comes
			// after, this fragment is notified as well.
			setTrashMode(false);
			removeListener((IAbstractFragmentListener) this);
		}
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Resumes the shared image manager's loading whenever any fragment resumes.
		HttpImageManager.getInstance().resume();
		super.onResume();
	}

	public abstract void update();
	
	private void debug(){
		for(IAbstractFragmentListener l : sListeners){
			Log.e(TAG, "debug | " + l.getClass().getSimpleName() + " is a listener");
		}
	}

	public boolean isInGridMode() {
		return sGridMode;
	}

	public void setGridMode(boolean modeGrid) {
		sGridMode = modeGrid;
		notifySubscriber(EVENT.GRIDMODE_CHANGED);
	}

	public boolean isTrashMode() {
		return sTrashMode;
	}

	public void setTrashMode(boolean trashMode) {
		sTrashMode = trashMode;
		notifySubscriber(EVENT.TRASHMODE_CHANGED);
	}

	public boolean goBack(){
		return false;
	}
	
	public boolean isOffline(){
		return sIsOffline;
	}
	
	/**
	 * Static, so the shared offline flag can be set without a fragment instance.
	 */
	public static void setIsOffline(boolean isOffline){
		sIsOffline = isOffline;
	}
	
	public void addListener(IAbstractFragmentListener listener){
		Log.e(TAG, "addListener");
		sListeners.add(listener);
	}
	
	public void removeListener(IAbstractFragmentListener listener){
		Log.e(TAG, "removeListener");
		sListeners.remove(listener);
	}
	
	// Dispatches the event to every registered listener that handles it
	public void notifySubscriber(EVENT  event, Object...object){
		// A subscriber implementing both interfaces is checked against both, but each event
		// reaches only its matching callback; for example, GRIDMODE_CHANGED calls only
		// onGridModeChanged.
		for(IAbstractFragmentListener subscriber :  sListeners){
			if(subscriber instanceof ITrashModeListener){
				ITrashModeListener trashListener = (ITrashModeListener) subscriber;
				switch(event){
				case TRASHMODE_CHANGED:
					trashListener.onTrashModeChanged();
					break;
				}
			}
			if (subscriber instanceof IGridModeListener) {
				IGridModeListener gridListener = (IGridModeListener) subscriber;
				switch (event) {
				case GRIDMODE_CHANGED:
					gridListener.onGridModeChanged();
					break;
				}
			}
		}
	}

}
