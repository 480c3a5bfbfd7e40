/*
 * Handles No on the green reference dialog: the captured values are dropped and a cancellation
 * toast is shown.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class GreenCancelListener implements DialogInterface.OnClickListener {
	final GreenReferenceDialog dialog;

	GreenCancelListener(GreenReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.showToast(R.string.ref_green_cancelled);
	}
	
}
