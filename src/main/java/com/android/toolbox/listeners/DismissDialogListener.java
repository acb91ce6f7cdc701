/*
 * Callback pair for a dialog that ends by cancel or by dismiss.
 */
package com.android.toolbox.listeners;

/**
 * Told when a dialog is cancelled or dismissed.
 */
public interface DismissDialogListener {

	void onDialogCancelled();

	void onDialogDismiss();
}
