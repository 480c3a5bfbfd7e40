/*
 * Handles No on the red reference dialog: the captured values are dropped and a cancellation toast
 * is shown.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class RedCancelListener implements DialogInterface.OnClickListener {
	final RedReferenceDialog dialog;

	RedCancelListener(RedReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.showToast(R.string.ref_red_cancelled);
	}
	
}
