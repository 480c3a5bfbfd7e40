/*
 * When run on the UI thread, shows a non-cancelable prompt about a doubtful green capture. Yes
 * saves the held values through GreenKeepListener, and No only reports cancellation.
 */
package com.elmera.colorimeter;

import android.app.AlertDialog;

class GreenReferenceDialog implements Runnable {
	final CalibrateActivity activity;
	final double[] values;
	
	GreenReferenceDialog(CalibrateActivity activity, double[] values) {
		this.activity = activity;
		this.values = values;
	}
	
	public void run() {
		new AlertDialog.Builder(activity).setTitle(R.string.capture_ref_green)
	    .setCancelable(false)
	    .setMessage(R.string.bad_ref_green)
	    .setPositiveButton(R.string.yes, new GreenKeepListener(this))
    	.setNegativeButton(R.string.no, new GreenCancelListener(this)).show();				
	}
}
