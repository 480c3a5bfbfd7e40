/*
 * When run on the UI thread, builds a non-cancelable prompt about a doubtful blue capture. Yes
 * saves the held values through BlueKeepListener, and No only reports cancellation.
 */
package com.elmera.colorimeter;

import android.app.AlertDialog;

class BlueReferenceDialog implements Runnable {
	final CalibrateActivity activity;
	final double[] values;
	
	BlueReferenceDialog(CalibrateActivity activity, double[] values) {
		this.activity = activity;
		this.values = values;
	}
	
	public void run() {
		new AlertDialog.Builder(activity).setTitle(R.string.capture_ref_blue)
	    .setCancelable(false)
	    .setMessage(R.string.bad_ref_blue)
	    .setPositiveButton(R.string.yes, new BlueKeepListener(this))
    	.setNegativeButton(R.string.no, new BlueCancelListener(this)).show();								
	}						
}
