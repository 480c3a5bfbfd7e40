/*
 * When run on the UI thread, shows a non-cancelable prompt about a doubtful white capture. It
 * carries the measured values for saving on Yes, and the earlier measurement that No restores to
 * the camera.
 */
package com.elmera.colorimeter;

import android.app.AlertDialog;

class WhiteReferenceDialog implements Runnable {
	final CalibrateActivity activity;
	final double[] values;
	final ColorMeasurer.Measurement measurement;
	
	WhiteReferenceDialog(CalibrateActivity activity, double[] values, ColorMeasurer.Measurement measurement) {
		this.activity = activity;
		this.values = values;
		this.measurement = measurement;
	}
	
	public void run() {
		new AlertDialog.Builder(activity).setTitle(R.string.capture_ref_white)
	    .setCancelable(false)
	    .setMessage(R.string.bad_ref_white)
	    .setPositiveButton(R.string.yes, new WhiteKeepListener(this))
	    .setNegativeButton(R.string.no, new WhiteCancelListener(this))
	    .show();				
	}
	
}
