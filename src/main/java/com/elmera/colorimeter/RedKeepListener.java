/*
 * Handles Yes on the red reference dialog by passing the dialog's held values to saveRedReference.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class RedKeepListener implements DialogInterface.OnClickListener {
	final RedReferenceDialog dialog;
	
	RedKeepListener(RedReferenceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.saveRedReference(this.dialog.values);
	}
}
