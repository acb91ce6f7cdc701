/*
 * Dialog fragment whose dialog is a ProgressDialog with an indeterminate spinner and no message,
 * built fresh each time the fragment creates its dialog.
 */
package com.norderio.observers.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinner in a dialog.
 */
public class DialogProgressFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		return dialog;
	}
}
