/*
 * Handles Yes on the blue reference dialog by passing the dialog's held values to the activity's
 * saveBlueReference.
 */
package com.elmera.colorimeter;

import android.content.DialogInterface;

class BlueKeepListener implements DialogInterface.OnClickListener {
	final BlueReferenceDialog dialog;
	
	BlueKeepListener(BlueReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.saveBlueReference(this.dialog.values);
	}
			
}
