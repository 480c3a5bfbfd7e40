/*
 * Handles the No button of the blue reference dialog: the captured values are dropped and only a
 * cancellation toast is shown.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class BlueCancelListener implements DialogInterface.OnClickListener {
	final BlueReferenceDialog dialog;
	
	BlueCancelListener(BlueReferenceDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.showToast(R.string.ref_blue_cancelled);
	}
}
