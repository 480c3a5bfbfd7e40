package com.elmera.colorimeter;

import android.content.DialogInterface;

/**
 * Answering yes saves the flagged blue capture unchanged; nothing is remeasured.
 */
class BlueRetryListener implements DialogInterface.OnClickListener {
	final BlueReferenceDialog dialog;
	
	BlueRetryListener(BlueReferenceDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		this.dialog.activity.saveBlueReference(this.dialog.values);
	}
			
}
