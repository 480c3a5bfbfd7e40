/*
 * Handles No on the white reference dialog: it gives the camera back the measurement taken before
 * the capture, then shows a cancellation toast.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class WhiteCancelListener implements DialogInterface.OnClickListener {
	final WhiteReferenceDialog dialog;

	WhiteCancelListener(WhiteReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.camera.restoreMeasurement(this.dialog.measurement);
		this.dialog.activity.showToast(R.string.ref_white_cancelled);
	}
	
}
