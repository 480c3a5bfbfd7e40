/*
 * When run on the UI thread, shows a non-cancelable prompt about a doubtful red capture. Yes saves
 * the held values through RedKeepListener, and No only reports cancellation.
 */
package com.elmera.colorimeter;

import android.app.AlertDialog;

class RedReferenceDialog implements Runnable {
	final CalibrateActivity activity;
	final double[] values;
	
	RedReferenceDialog(CalibrateActivity activity, double[] values) {
		this.activity = activity;
		this.values = values;
	}
	
	public void run() {
		new AlertDialog.Builder(activity).setTitle(R.string.capture_ref_red)
	    .setCancelable(false)
	    .setMessage(R.string.bad_ref_red)
	    .setPositiveButton(R.string.yes, new RedKeepListener(this))
	     .setNegativeButton(R.string.no, new RedCancelListener(this)).show();				
	}
	
}
