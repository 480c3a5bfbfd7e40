/*
 * Handles Yes on the green reference dialog by passing the dialog's held values to
 * saveGreenReference.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class GreenKeepListener implements DialogInterface.OnClickListener {
	final GreenReferenceDialog dialog;
	
	GreenKeepListener(GreenReferenceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.saveGreenReference(this.dialog.values);
	}
}
