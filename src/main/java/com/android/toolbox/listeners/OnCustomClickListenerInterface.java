/*
 * Callback that receives the clicked view and its row position from OnCustomClickListener.
 */
package com.android.toolbox.listeners;

import android.view.View;

/**
 * Told of a click on a list row, with the row's position.
 */
public interface OnCustomClickListenerInterface {

	void OnCustomClick(View aView, int position);
}
