/*
 * Handles Yes on the white reference dialog by passing the held values to saveWhiteReference,
 * which also stores the camera's gains and matrix.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class WhiteKeepListener implements DialogInterface.OnClickListener {
	final WhiteReferenceDialog dialog;

	WhiteKeepListener(WhiteReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.saveWhiteReference(this.dialog.values);
	}	
}
