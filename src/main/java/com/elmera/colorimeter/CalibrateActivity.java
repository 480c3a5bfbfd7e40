/*
 * Drives camera colour calibration alongside a Bluetooth fragment. onCreate restores reference
 * colours, white-balance gains and a colour matrix from the saved bundle or from preferences. It
 * then builds a Camera2 controller where possible, or falls back to the older camera class, and
 * hands the camera to the fragment. Menu items capture white, red, green and blue references on
 * worker threads and check each against its expected colour; each capture is either saved to
 * preferences or shown to the user in a dialog first. Methods reachable from other threads post
 * their UI work through runOnUiThread or the handler, and onSaveInstanceState mirrors the
 * preference data into the bundle.
 */
package com.elmera.colorimeter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The annotation only affects lint; the Camera2 path is still chosen at runtime in onCreate by
 * checking SDK 21.
 */
@TargetApi(23)
public class CalibrateActivity extends Activity {
	/**
	 * Selects which store URI openStoreListing builds.
	 */
	enum ReleaseChannel {	
		RELEASE_GOOGLE,
		RELEASE_AMAZON
	}
	private static ReleaseChannel channel = ReleaseChannel.RELEASE_GOOGLE;
	/**
	 * Display size in pixels, filled in onCreate; showToast uses it to lift toasts above the
	 * centre.
	 */
	private Point displaySize;
	/**
	 * Found or added under the tag "bluetooth_fragment" without a view container; the activity
	 * forwards button, menu and disconnect events to it and reads its connection, mode and AMOLED
	 * flag.
	 */
	private CalibrationFragment bluetoothFragment;

	/**
	 * Created on the main thread in onCreate, so runnables posted to it, such as the about dialog,
	 * run on the UI thread.
	 */
	protected Handler handler;

	private Button calibrateButton;
	private Button cancelButton;
	private TextView rawIndicator;
	/**
	 * Points into whichever layout onCreate chose; resetProgress sets it back to zero.
	 */
	ProgressBar progressBar;

	/**
	 * These stay null until onCreateOptionsMenu runs and are replaced each time the menu is
	 * rebuilt; the button handlers and setAmoledMenuState use the latest set.
	 */
	private MenuItem calibrateCameraItem;
	private MenuItem setWhiteRefItem;
	private MenuItem setRedRefItem;
	private MenuItem setGreenRefItem;
	private MenuItem setBlueRefItem;
	private MenuItem clearRefItem;
	private MenuItem linearToneItem;
	private MenuItem amoledItem;
	private MenuItem alternativeRawItem;

	/**
	 * Holds 18 ints, a numerator then a denominator for each of the nine matrix entries in
	 * row-major order, or null; only createCameraController reads it.
	 */
	private int[] colorTransformValues;
	/**
	 * Holds four gains in red, even green, odd green, blue order, or null; like the matrix, it
	 * only seeds the camera controller when it is built.
	 */
	private float[] gainValues;

	/**
	 * Slots 0 to 3 hold white, red, green and blue, the same indices passed to
	 * measureReference. Each slot is null, three values (X, Y, Z), or six (X, Y, Z, then r,
	 * g, b). The array is handed to the camera controller at creation, so the slots must be filled
	 * before that.
	 */
	private double[][] referenceValues = new double[4][];

	/**
	 * These come from the bundle (default false) or from preferences (default true); onCreate
	 * forces enableRaw off when the Camera2 camera lacks raw support.
	 */
	private boolean alternativeRaw;
	private boolean enableRaw;

	/**
	 * Holds either the Camera2 controller or the fallback calibrator. It is assigned in onCreate
	 * before super.onCreate, and the reference captures read it from worker threads.
	 */
	ColorMeasurer camera;
	/**
	 * Starts true in onCreate; setCameraAvailable changes it and rebuilds the menu, where every
	 * item's enabled state is ANDed with it.
	 */
	private boolean cameraAvailable;

	/**
	 * The receiver is registered in onResume and removed in onPause, so disconnects are only seen
	 * while the activity is resumed; each one makes the fragment start listening again.
	 */
	IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				bluetoothFragment.startListening();
			}
		}
	};	

	/**
	 * The indicator exists only in the Camera2 layout and is null otherwise. Mode 1 shows it with
	 * green text; any other mode hides it.
	 */
	private void updateRawIndicator() {
		if (rawIndicator!=null) {
			if (camera.getMode()==1) {
				rawIndicator.setVisibility(View.VISIBLE);
				rawIndicator.setTextColor(0xFF00FF00);
			} else {
				rawIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the Camera2 controller from fields that onCreate has already filled, so it must run
	 * after the bundle or preference restore; null gains or matrix values are passed on as null.
	 */
	private CameraMeasurer createCameraController() {
		RggbChannelVector gains = null;
		ColorSpaceTransform colorTransform = null;
		if (gainValues!=null) {
			// Indices follow the RggbChannelVector constructor order: red, even green, odd green,
			// blue.
			gains = new RggbChannelVector(gainValues[0],gainValues[1],gainValues[2],gainValues[3]);
		}
		if (colorTransformValues!=null) {
			// The constructor takes the 18 ints as row-major numerator and denominator pairs, the
			// same layout that saveWhiteReference and onSaveInstanceState write.
			colorTransform = new ColorSpaceTransform(colorTransformValues);
		}
		return new Camera2Calibration(this, referenceValues, gains, colorTransform, enableRaw, alternativeRaw);
	}

    /**
     * Opens the app's store page for the given channel. For the first channel, an
     * ActivityNotFoundException from the store-app URI falls back to a web page. For the second
     * channel, the exception is caught and nothing opens.
     */
    protected void openStoreListing(String appName, ReleaseChannel channel) {
	    switch (channel) {
	    case RELEASE_GOOGLE:
	    	try {
	    	    startActivity(new Intent(Intent.ACTION_VIEW,
	    	        Uri.parse("market://details?id=" + appName)));
	    	} catch (android.content.ActivityNotFoundException anfe) {
	    	    startActivity(new Intent(Intent.ACTION_VIEW,
	    	        Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
	    	}
		break;
	    case RELEASE_AMAZON:
	    	try {
	    		startActivity(new Intent(Intent.ACTION_VIEW,
	    				Uri.parse("amzn://apps/android?p=" + appName)));
	    	} catch (android.content.ActivityNotFoundException anfe) {
	    		
	    	}    	    	
	    	break;
		}
    }
		
	/**
	 * Returns true only when a camera exists and reports white-balance gains or a colour matrix;
	 * this decides whether the clear-references item is enabled.
	 */
	protected boolean hasCalibrationData() {
		return camera!=null && (camera.getWhiteBalanceGains()!=null || camera.getColorSpaceTransform()!=null);
	}
	
	void resetProgress() {
		progressBar.setProgress(0);
	}
	
	/**
	 * Either argument may be null to leave that property unchanged. The null check on amoledItem
	 * runs on the calling thread, and the update is posted to the UI thread. Enabled is ANDed with
	 * cameraAvailable, so enabled=true with no camera still disables the item.
	 */
	void setAmoledMenuState(final Boolean enabled, final Boolean checked) {		
		if (amoledItem==null) {
			return;
		}
		CalibrateActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (enabled!=null) {
					amoledItem.setEnabled(enabled & cameraAvailable);
				}
				if (checked!=null) {
					amoledItem.setChecked(checked);
				}
			}
		});
	}
	
	/**
	 * The change is posted to the UI thread, so any thread may call this.
	 */
	void setCancelEnabled(final boolean enabled) {
		CalibrateActivity.this.runOnUiThread(new Runnable() {
            public void run() {
            	cancelButton.setEnabled(enabled);
            }
        });
	}
	
	/**
	 * The change is posted, so the worker threads that save or clear references can call this.
	 */
	void setClearRefEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
            public void run() {
            	clearRefItem.setEnabled(enabled);
            }
        });		
	}
	
	/**
	 * Persists a blue capture under ref_blue_* keys: the three XYZ values always, and r, g, b only
	 * when the array has six or more entries, which matches what onCreate reads back. An array
	 * shorter than three throws at indexing.
	 */
	void saveBlueReference(double[] values) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
    	e.putFloat("ref_blue_x", (float) values[0]);
    	e.putFloat("ref_blue_y", (float) values[1]);
    	e.putFloat("ref_blue_z", (float) values[2]);
    	if (values.length>=6) {
	    	e.putFloat("ref_blue_r", (float) values[3]);
	    	e.putFloat("ref_blue_g", (float) values[4]);
	    	e.putFloat("ref_blue_b", (float) values[5]);	    	
    	}
    	// commit writes synchronously, so the toast and menu change follow a finished write.
    	e.commit();
    	showToast(R.string.ref_blue_captured);
    	setClearRefEnabled(true);
	}

	/**
	 * Uses the same layout as saveBlueReference, under ref_green_* keys.
	 */
	void saveGreenReference(double[] values) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
    	e.putFloat("ref_green_x", (float) values[0]);
    	e.putFloat("ref_green_y", (float) values[1]);
    	e.putFloat("ref_green_z", (float) values[2]);
    	if (values.length>=6) {
	    	e.putFloat("ref_green_r", (float) values[3]);
	    	e.putFloat("ref_green_g", (float) values[4]);
	    	e.putFloat("ref_green_b", (float) values[5]);
    	}
    	e.commit();
    	showToast(R.string.ref_green_captured);
    	setClearRefEnabled(true);
	}
	
	/**
	 * Uses the same layout as saveBlueReference, under ref_red_* keys.
	 */
	void saveRedReference(double[] values) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
    	e.putFloat("ref_red_x", (float) values[0]);
    	e.putFloat("ref_red_y", (float) values[1]);
    	e.putFloat("ref_red_z", (float) values[2]);
    	if (values.length>=6) {
	    	e.putFloat("ref_red_r", (float) values[3]);
	    	e.putFloat("ref_red_g", (float) values[4]);
	    	e.putFloat("ref_red_b", (float) values[5]);
    	}
    	e.commit();
    	showToast(R.string.ref_red_captured);
    	setClearRefEnabled(true);
	}
		
	/**
	 * Stores the white XYZ and optional rgb, plus whatever gains and colour matrix the camera
	 * reports at this moment; either of those is skipped when the camera returns null.
	 */
	void saveWhiteReference(double[] values) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
    	e.putFloat("ref_white_x", (float) values[0]);
    	e.putFloat("ref_white_y", (float) values[1]);
    	e.putFloat("ref_white_z", (float) values[2]);
    	if (values.length>=6) {
	    	e.putFloat("ref_white_r", (float) values[3]);
	    	e.putFloat("ref_white_g", (float) values[4]);
	    	e.putFloat("ref_white_b", (float) values[5]);
    	}
    	RggbChannelVector rggb = camera.getWhiteBalanceGains();
    	ColorSpaceTransform ctm = camera.getColorSpaceTransform(); 
    	if (rggb!=null) {
    		// gain_g1 and gain_g2 hold even and odd green, in the order onCreate rebuilds into
    		// gainValues.
    		e.putFloat("gain_r", rggb.getRed());
    		e.putFloat("gain_g1", rggb.getGreenEven());
    		e.putFloat("gain_g2", rggb.getGreenOdd());
    		e.putFloat("gain_b", rggb.getBlue());
    	}
    	if (ctm!=null) {
    		// getElement takes column then row, so ctm_nRC and ctm_dRC hold row R, column C. For
    		// example, ctm_n12 reads getElement(1, 0), which is row 1, column 2.
    		e.putInt("ctm_n11", ctm.getElement(0, 0).getNumerator());
    		e.putInt("ctm_d11", ctm.getElement(0, 0).getDenominator());
    		e.putInt("ctm_n12", ctm.getElement(1, 0).getNumerator());
    		e.putInt("ctm_d12", ctm.getElement(1, 0).getDenominator());
    		e.putInt("ctm_n13", ctm.getElement(2, 0).getNumerator());
    		e.putInt("ctm_d13", ctm.getElement(2, 0).getDenominator());
    		e.putInt("ctm_n21", ctm.getElement(0, 1).getNumerator());
    		e.putInt("ctm_d21", ctm.getElement(0, 1).getDenominator());
    		e.putInt("ctm_n22", ctm.getElement(1, 1).getNumerator());
    		e.putInt("ctm_d22", ctm.getElement(1, 1).getDenominator());
    		e.putInt("ctm_n23", ctm.getElement(2, 1).getNumerator());
    		e.putInt("ctm_d23", ctm.getElement(2, 1).getDenominator());
    		e.putInt("ctm_n31", ctm.getElement(0, 2).getNumerator());
    		e.putInt("ctm_d31", ctm.getElement(0, 2).getDenominator());
    		e.putInt("ctm_n32", ctm.getElement(1, 2).getNumerator());
    		e.putInt("ctm_d32", ctm.getElement(1, 2).getDenominator());
    		e.putInt("ctm_n33", ctm.getElement(2, 2).getNumerator());
    		e.putInt("ctm_d33", ctm.getElement(2, 2).getDenominator());
    	}
    	e.commit();
    	showToast(R.string.ref_white_captured);
    	setClearRefEnabled(true);
	}
	
    /**
     * Posted through the handler, so it can be called from any thread. The OK listener is empty
     * because an AlertDialog button closes the dialog by itself. The neutral button opens the
     * store page for the name in camera_colorimeter_app.
     */
    public void showAboutDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				View contentView = getLayoutInflater().inflate(R.layout.about, null, false);
				TextView privacyText = contentView.findViewById(R.id.privacy_textview);
				// Makes links in the privacy text clickable.
				privacyText.setMovementMethod(LinkMovementMethod.getInstance());								
				AlertDialog.Builder builder = new AlertDialog.Builder(CalibrateActivity.this);
				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	
					    }
					});
				builder.setNeutralButton(R.string.rate_app,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							openStoreListing(getResources().getString(R.string.camera_colorimeter_app), ReleaseChannel.RELEASE_AMAZON);
					}
				});
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.app_name_and_maker);
				builder.setView(contentView);
				builder.create();
				builder.show();
			}
		});
    }
	
    /**
     * Centres the toast and lifts it by a quarter of the display height; on a display 1920 pixels
     * tall the y offset is -480. This relies on displaySize from onCreate.
     */
    public void showToast(final int id) {
    	runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(CalibrateActivity.this, id, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, -displaySize.y/4);
                toast.show();
            }
        });
    }
    
    /**
     * Uses the same placement as the resource-id variant, for a ready-made string.
     */
    public void showToast(final String message) {
    	runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(CalibrateActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, -displaySize.y/4);
                toast.show();
            }
        });
    }
    
	/**
	 * Reduces to whether the camera supports manual exposure.
	 */
	boolean isFullCalibrationSupported() {
		return camera.isManualExposureSupported();
	}
	
	/**
	 * Enables calibration only while the fragment reports a connection; onResume calls it, and the
	 * work is posted to the UI thread.
	 */
	void updateCalibrateButton() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	calibrateButton.setEnabled(bluetoothFragment.isConnected());
            }
        });	        	
	}
	
	/**
	 * Calibrate locks every calibration and reference menu item for the run. Cancel unlocks them
	 * again, but enables clear only when the camera holds calibration data. Both handlers use the
	 * menu items saved by onCreateOptionsMenu.
	 */
	public void setupButtonListeners() {
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calibrateCameraItem.setEnabled(false);
				setWhiteRefItem.setEnabled(false);
				setRedRefItem.setEnabled(false);
				setGreenRefItem.setEnabled(false);
				setBlueRefItem.setEnabled(false);
				clearRefItem.setEnabled(false);
				bluetoothFragment.startCalibration();
			}
		});				
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelButton.setEnabled(false);
				bluetoothFragment.stopCalibration();
				calibrateCameraItem.setEnabled(true);
				setWhiteRefItem.setEnabled(true);
				setRedRefItem.setEnabled(true);
				setGreenRefItem.setEnabled(true);
				setBlueRefItem.setEnabled(true);
				clearRefItem.setEnabled(hasCalibrationData());
			}
		});								
	}

    /**
     * Order matters here. Stored values are loaded first and the camera is built from them.
     * super.onCreate then restores any existing fragment, and only after that is the fragment
     * found or added and given the camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getFragmentManager();

		// Cleared so that absent bundle keys or incomplete preference sets leave the camera
		// without saved gains or matrix.
		gainValues = null;
		colorTransformValues =null;

        handler = new Handler();

		// Assumed available until setCameraAvailable reports otherwise.
		cameraAvailable = true;
		
		// Initialize reference colour values
        if (savedInstanceState!=null) {
			// A recreated activity restores everything from the bundle. Any key that
			// onSaveInstanceState left out comes back null, which leaves that slot, the gains or
			// the matrix unset.
			alternativeRaw = savedInstanceState.getBoolean("alt_raw",false);
			enableRaw = savedInstanceState.getBoolean("enable_raw",false);
			
			referenceValues[0] = savedInstanceState.getDoubleArray("ref_white");
			referenceValues[1] = savedInstanceState.getDoubleArray("ref_red");
			referenceValues[2] = savedInstanceState.getDoubleArray("ref_green");
			referenceValues[3] = savedInstanceState.getDoubleArray("ref_blue");
			gainValues = savedInstanceState.getFloatArray("gain");
			colorTransformValues = savedInstanceState.getIntArray("ctm");
        } else {
			// On a fresh start, white defaults to ColorMath.whiteD65 and keeps it unless x, y and
			// z are all stored; red, green and blue stay null unless stored.
			referenceValues[0] = ColorMath.whiteD65;
			referenceValues[1] = null;
			referenceValues[2] = null;
			referenceValues[3] = null;

        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	// -Float.MAX_VALUE marks a missing key. With x, y and z present but any of r, g, b
        	// missing, the slot gets three values; with any of x, y, z missing, the default stays.
        	// For example, x, y, z and r stored with g absent gives {x, y, z}.
        	final float x = prefs.getFloat("ref_white_x", -Float.MAX_VALUE);
        	if (x != -Float.MAX_VALUE) {
            	final float y = prefs.getFloat("ref_white_y", -Float.MAX_VALUE);
            	if (y != -Float.MAX_VALUE) {
                	final float z = prefs.getFloat("ref_white_z", -Float.MAX_VALUE);
                	if (z != -Float.MAX_VALUE) {
                    	final float r = prefs.getFloat("ref_white_r", -Float.MAX_VALUE);
                    	if (r != -Float.MAX_VALUE) {
                        	final float g = prefs.getFloat("ref_white_g", -Float.MAX_VALUE);
                        	if (g != -Float.MAX_VALUE) {
                            	final float b = prefs.getFloat("ref_white_b", -Float.MAX_VALUE);
                            	if (b != -Float.MAX_VALUE) {
                            		referenceValues[0] = new double[]{x,y,z,r,g,b};
                            	} else {
									referenceValues[0] = new double[]{x,y,z};
								}
                        	} else {
                        		referenceValues[0] = new double[]{x,y,z};
                        	}
                    	} else {
                    		referenceValues[0] = new double[]{x,y,z};
                    	}
                	}
            	}
        	}

        	// Red follows the same rule as white, except that a missing x, y or z leaves the slot
        	// null.
        	final float rx = prefs.getFloat("ref_red_x", -Float.MAX_VALUE);
        	if (rx != -Float.MAX_VALUE) {
            	final float ry = prefs.getFloat("ref_red_y", -Float.MAX_VALUE);
            	if (ry != -Float.MAX_VALUE) {
                	final float rz = prefs.getFloat("ref_red_z", -Float.MAX_VALUE);
                	if (rz != -Float.MAX_VALUE) {
                    	final float rr = prefs.getFloat("ref_red_r", -Float.MAX_VALUE);
                    	if (rr != -Float.MAX_VALUE) {
                        	final float rg = prefs.getFloat("ref_red_g", -Float.MAX_VALUE);
                        	if (rg != -Float.MAX_VALUE) {
                            	final float rb = prefs.getFloat("ref_red_b", -Float.MAX_VALUE);
                            	if (rb != -Float.MAX_VALUE) {
                            		referenceValues[1] = new double[]{rx,ry,rz,rr,rg,rb};
                            	} else {
                            		referenceValues[1] = new double[]{rx,ry,rz};
                            	}
                        	} else {
                        		referenceValues[1] = new double[]{rx,ry,rz};
                        	}
                    	} else {
                    		referenceValues[1] = new double[]{rx,ry,rz};
                    	}
                	}
            	}
        	}

        	// Green is read with the same rule as red.
        	final float gx = prefs.getFloat("ref_green_x", -Float.MAX_VALUE);
        	if (gx != -Float.MAX_VALUE) {
            	final float gy = prefs.getFloat("ref_green_y", -Float.MAX_VALUE);
            	if (gy != -Float.MAX_VALUE) {
                	final float gz = prefs.getFloat("ref_green_z", -Float.MAX_VALUE);
                	if (gz != -Float.MAX_VALUE) {
                    	final float gr = prefs.getFloat("ref_green_r", -Float.MAX_VALUE);
                    	if (gr != -Float.MAX_VALUE) {
                        	final float gg = prefs.getFloat("ref_green_g", -Float.MAX_VALUE);
                        	if (gg != -Float.MAX_VALUE) {
                            	final float gb = prefs.getFloat("ref_green_b", -Float.MAX_VALUE);
                            	if (gb != -Float.MAX_VALUE) {
                            		referenceValues[2] = new double[]{gx,gy,gz,gr,gg,gb};
                            	} else {
                            		referenceValues[2] = new double[]{gx,gy,gz};
                            	}
                        	} else {
                        		referenceValues[2] = new double[]{gx,gy,gz};
                        	}
                    	} else {
                    		referenceValues[2] = new double[]{gx,gy,gz};
                    	}
                	}
            	}
        	}

        	// Blue is read with the same rule as red.
        	final float bx = prefs.getFloat("ref_blue_x", -Float.MAX_VALUE);
        	if (bx != -Float.MAX_VALUE) {
            	final float by = prefs.getFloat("ref_blue_y", -Float.MAX_VALUE);
            	if (by != -Float.MAX_VALUE) {
                	final float bz = prefs.getFloat("ref_blue_z", -Float.MAX_VALUE);
                	if (bz != -Float.MAX_VALUE) {
                    	final float br = prefs.getFloat("ref_blue_r", -Float.MAX_VALUE);
                    	if (br != -Float.MAX_VALUE) {
                        	final float bg = prefs.getFloat("ref_blue_g", -Float.MAX_VALUE);
                        	if (bg != -Float.MAX_VALUE) {
                            	final float bb = prefs.getFloat("ref_blue_b", -Float.MAX_VALUE);
                            	if (bb != -Float.MAX_VALUE) {
                            		referenceValues[3] = new double[]{bx,by,bz,br,bg,bb};
                            	} else {
                            		referenceValues[3] = new double[]{bx,by,bz};
                            	}
                        	} else {
                        		referenceValues[3] = new double[]{bx,by,bz};
                        	}
                    	} else {
                    		referenceValues[3] = new double[]{bx,by,bz};
                    	}
                	}
            	}
        	}

        	// Gains are taken only as a complete set of four; any missing key leaves gainValues
        	// null.
        	float r = prefs.getFloat("gain_r", -Float.MAX_VALUE);
        	if (r != -Float.MAX_VALUE) {
            	float g1 = prefs.getFloat("gain_g1", -Float.MAX_VALUE);
            	if (g1 != -Float.MAX_VALUE) {
                	float g2 = prefs.getFloat("gain_g2", -Float.MAX_VALUE);
                	if (g2 != -Float.MAX_VALUE) {
                    	float b = prefs.getFloat("gain_b", -Float.MAX_VALUE);
                    	if (b != -Float.MAX_VALUE) {
                    		gainValues = new float[]{r, g1, g2, b};
                    	}
                	}
            	}        	
        	}

        	// The 18 matrix ints are also all or nothing, with -Integer.MAX_VALUE marking a
        	// missing key. They are packed in the row-major numerator, denominator order that
        	// createCameraController passes to ColorSpaceTransform.
        	int ctm_n11 = prefs.getInt("ctm_n11", -Integer.MAX_VALUE);
        	if (ctm_n11 != -Integer.MAX_VALUE) {
            	int ctm_d11 = prefs.getInt("ctm_d11", -Integer.MAX_VALUE);
            	if (ctm_d11 != -Integer.MAX_VALUE) {
                	int ctm_n12 = prefs.getInt("ctm_n12", -Integer.MAX_VALUE);
                	if (ctm_n12 != -Integer.MAX_VALUE) {
                    	int ctm_d12 = prefs.getInt("ctm_d12", -Integer.MAX_VALUE);
                    	if (ctm_d12 != -Integer.MAX_VALUE) {
                        	int ctm_n13 = prefs.getInt("ctm_n13", -Integer.MAX_VALUE);
                        	if (ctm_n13 != -Integer.MAX_VALUE) {
                            	int ctm_d13 = prefs.getInt("ctm_d13", -Integer.MAX_VALUE);
                            	if (ctm_d13 != -Integer.MAX_VALUE) {
                                	int ctm_n21 = prefs.getInt("ctm_n21", -Integer.MAX_VALUE);
                                	if (ctm_n21 != -Integer.MAX_VALUE) {
                                    	int ctm_d21 = prefs.getInt("ctm_d21", -Integer.MAX_VALUE);
                                    	if (ctm_d21 != -Integer.MAX_VALUE) {
                                        	int ctm_n22 = prefs.getInt("ctm_n22", -Integer.MAX_VALUE);
                                        	if (ctm_n22 != -Integer.MAX_VALUE) {
                                            	int ctm_d22 = prefs.getInt("ctm_d22", -Integer.MAX_VALUE);
                                            	if (ctm_d22 != -Integer.MAX_VALUE) {
                                                	int ctm_n23 = prefs.getInt("ctm_n23", -Integer.MAX_VALUE);
                                                	if (ctm_n23 != -Integer.MAX_VALUE) {
                                                    	int ctm_d23 = prefs.getInt("ctm_d23", -Integer.MAX_VALUE);
                                                    	if (ctm_d23 != -Integer.MAX_VALUE) {
                                                        	int ctm_n31 = prefs.getInt("ctm_n31", -Integer.MAX_VALUE);
                                                        	if (ctm_n31 != -Integer.MAX_VALUE) {
                                                            	int ctm_d31 = prefs.getInt("ctm_d31", -Integer.MAX_VALUE);
                                                            	if (ctm_d31 != -Integer.MAX_VALUE) {
                                                                	int ctm_n32 = prefs.getInt("ctm_n32", -Integer.MAX_VALUE);
                                                                	if (ctm_n32 != -Integer.MAX_VALUE) {
                                                                    	int ctm_d32 = prefs.getInt("ctm_d32", -Integer.MAX_VALUE);
                                                                    	if (ctm_d32 != -Integer.MAX_VALUE) {
                                                                        	int ctm_n33 = prefs.getInt("ctm_n33", -Integer.MAX_VALUE);
                                                                        	if (ctm_n33 != -Integer.MAX_VALUE) {
                                                                            	int ctm_d33 = prefs.getInt("ctm_d33", -Integer.MAX_VALUE);
                                                                            	if (ctm_d33 != -Integer.MAX_VALUE) {
                                                                            		colorTransformValues = new int[]{
                                                                            				ctm_n11, ctm_d11,
                                                                            				ctm_n12, ctm_d12,
                                                                            				ctm_n13, ctm_d13,
                                                                            				ctm_n21, ctm_d21,
                                                                            				ctm_n22, ctm_d22,
                                                                            				ctm_n23, ctm_d23,
                                                                            				ctm_n31, ctm_d31,
                                                                            				ctm_n32, ctm_d32,
                                                                            				ctm_n33, ctm_d33
                                                                            		};
                                                                            	}
                                                                        	}
                                                                    	}
                                                                	}
                                                            	}
                                                        	}
                                                    	}
                                                	}
                                            	}
                                        	}
                                    	}
                                	}
                            	}
                        	}
                    	}
                	}
            	}
        	}

			// Raw capture defaults to on when the key was never saved; enableRaw may still be
			// turned off below.
			enableRaw = prefs.getBoolean("enable_raw", true);
			alternativeRaw = prefs.getBoolean("alt_raw", true);
        		
        }

		boolean camera2Succeeded = false;

		// Use Camera2 if API 21+
		if (Build.VERSION.SDK_INT>=21) {
			// The Camera2 layout is set before the controller is tried; if initCharacteristics
			// fails, the fallback layout below replaces it.
			setContentView(R.layout.activity_calibrate_camera2);
			// Built from the values restored above, so this must come after the restore block.
			CameraMeasurer newCamera = createCameraController();
			if (newCamera.initCharacteristics()) {
				camera2Succeeded = true;
				camera = newCamera;
	    		progressBar = findViewById(R.id.task_progress_bar2);
	    		calibrateButton = findViewById(R.id.button_calibrate2);
	    		cancelButton = findViewById(R.id.button_cancel2);
	    		rawIndicator = findViewById(R.id.raw_indicator);
	    		// Disable raw capture if not supported
	    		if (!newCamera.isRawSupported()) {
	    			enableRaw = false;
				}
			} 
		}
		
		// Also taken below API 21. The fallback receives only the reference values, not gains,
		// matrix or raw flags, and its layout has no raw indicator.
		if (!camera2Succeeded) {
			setContentView(R.layout.activity_calibrate_camera);
			camera = new CameraCalibrator(this,referenceValues);
    		progressBar = findViewById(R.id.task_progress_bar);
    		calibrateButton = findViewById(R.id.button_calibrate);
    		cancelButton = findViewById(R.id.button_cancel);
    		rawIndicator = null;
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // A recreated activity restores its fragment here, and the fragment's onCreate reads the
        // camera, so the camera must exist by now.
        super.onCreate(savedInstanceState);

        // check if the fragment is already running
        bluetoothFragment = (CalibrationFragment) fragmentManager.findFragmentByTag("bluetooth_fragment");
        // On first creation no fragment exists yet; the new object is used directly below even
        // though commit only schedules the add.
        if (bluetoothFragment == null) {
            // add the fragment
        	bluetoothFragment = new CalibrationFragment();
            fragmentManager.beginTransaction().add(bluetoothFragment, "bluetooth_fragment").commit();
        }
        
        boolean isAmoled = false;
        boolean linearMode = false;
        // On recreation the linear and AMOLED flags come from the bundle; otherwise AMOLED starts
        // off.
        if (savedInstanceState!=null) {        	
            isAmoled = savedInstanceState.getBoolean("amoled");
            linearMode = savedInstanceState.getBoolean("linear");
        } else {
        	// Default to linear tone mapping on Nexus 6 running API 23+
        	linearMode = Build.MODEL.equals("Nexus 6") && Build.VERSION.SDK_INT>=23;
        	isAmoled = false;
        }
        // The camera is new on every creation, so its tone map, and the fragment's AMOLED flag and
        // camera, are set each time, including after recreation.
        camera.setLinearToneMap(linearMode);
        bluetoothFragment.setAmoled(isAmoled);
        bluetoothFragment.setCamera(camera);

		// Needs camera to be set; the label shows only for a Camera2 layout whose camera is in
		// mode 1.
		updateRawIndicator();
		
		// Determine the display size
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();		
	    // Used only for toast placement.
	    displaySize = new Point();
	    display.getSize(displaySize);
        	        
        // Disable the calibrate and stop buttons
        calibrateButton.setEnabled(false);
		cancelButton.setEnabled(false);        
        
		// Runs after the button fields point into the chosen layout.
		setupButtonListeners();
        
    }
	
    /**
     * Runs on first display and after every invalidateOptionsMenu, re-reading cameraAvailable and
     * the camera and fragment state each time. It also stores the items used by the button
     * handlers and setAmoledMenuState.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calibration_menu, menu);
        alternativeRawItem = menu.findItem(R.id.alternative_raw_capture);
        MenuItem enableRawItem = menu.findItem(R.id.enable_raw_capture);
        // Raw items apply only to a CameraMeasurer; otherwise both are disabled and unchecked.
        // Alternative raw is enabled only while the camera is in mode 1.
        if (cameraAvailable && camera instanceof CameraMeasurer) {
        	boolean rawSupported = ((CameraMeasurer) camera).isRawSupported();
            enableRawItem.setEnabled(cameraAvailable && rawSupported);
            boolean rawMode = camera.getMode()==1;
            enableRawItem.setChecked(rawSupported && rawMode);
            alternativeRawItem.setChecked(alternativeRaw);
            alternativeRawItem.setEnabled(cameraAvailable && rawMode);        	
        } else {
            alternativeRawItem.setEnabled(false);
            alternativeRawItem.setChecked(false);
            enableRawItem.setEnabled(false);
            enableRawItem.setChecked(false);        	
        }
        calibrateCameraItem = menu.findItem(R.id.menu_calibrate_camera);
        calibrateCameraItem.setEnabled(cameraAvailable);
        setWhiteRefItem = menu.findItem(R.id.set_ref_white);
        setWhiteRefItem.setEnabled(cameraAvailable);
        setRedRefItem = menu.findItem(R.id.set_ref_red);
        setRedRefItem.setEnabled(cameraAvailable);
        setGreenRefItem = menu.findItem(R.id.set_ref_green);
        setGreenRefItem.setEnabled(cameraAvailable);
        setBlueRefItem = menu.findItem(R.id.set_ref_blue);
        setBlueRefItem.setEnabled(cameraAvailable);
        clearRefItem = menu.findItem(R.id.clear_ref_colours);
        // Clear needs both a camera and stored calibration data.
        clearRefItem.setEnabled(cameraAvailable && hasCalibrationData());
        linearToneItem = menu.findItem(R.id.linear_tonemap);
        linearToneItem.setEnabled(cameraAvailable);
        // Checked from the camera, so a rebuilt menu matches the camera's actual setting.
        linearToneItem.setChecked(camera.isLinearToneMap());
        amoledItem = menu.findItem(R.id.amoled);
        amoledItem.setEnabled(cameraAvailable);
        // Fragment mode -1 enables the AMOLED item and shows its flag. Modes 0 and 2 disable and
        // uncheck it, and mode 1 disables it but keeps it checked. Any other value leaves it as
        // set above. setAmoledMenuState posts its work, so these changes land after this method
        // returns.
        switch (bluetoothFragment.getMode()) {
        case -1:
        	setAmoledMenuState(true, bluetoothFragment.isAmoled()); // Enable and fill
        	break;
        case 0:
        case 2:
        	setAmoledMenuState(false, false);
        	break;
        case 1:
        	setAmoledMenuState(false, true);
        	break;
        }
        
        return true;
    }

    /**
     * Stops the camera if one was created.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (camera!=null) {
    		camera.stop();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean amoled;
		Thread t;
		switch (item.getItemId()) {
	        case R.id.enable_raw_capture: {
	        	// The field is updated and persisted right away, while setRawMode runs on its own
	        	// thread; the indicator and menu refresh are posted back after it returns.
	        	boolean enable = enableRaw = !item.isChecked();
	        	item.setChecked(enable);
	        	t = new Thread (new Runnable () {
					@Override
					public void run() {
						((CameraMeasurer) camera).setRawMode(enable);						
						// Back on the UI thread after the mode switch, so the indicator and the
						// rebuilt menu read the new mode.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {	
								updateRawIndicator();
								invalidateOptionsMenu();			
							}
						});
					}
	        	});
	        	t.start();
	    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    		SharedPreferences.Editor e = prefs.edit();
	    		e.putBoolean("enable_raw", enableRaw);
	    		e.commit();
	        	return true;
	        }
			case R.id.alternative_raw_capture:
				if (camera instanceof CameraMeasurer) {
					// Stored under alt_raw, the key onCreate reads on a fresh start.
					item.setChecked(alternativeRaw = !item.isChecked());
					((CameraMeasurer) camera).setAlternativeRaw(alternativeRaw);
		    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    		SharedPreferences.Editor e = prefs.edit();
		    		e.putBoolean("alt_raw", alternativeRaw);
		    		e.commit();
		        	return false;
				}
				// Otherwise falls through to the AMOLED toggle
			case R.id.amoled:
				// The fragment holds the AMOLED flag, and onSaveInstanceState reads it back from
				// there.
				amoled = !item.isChecked();
				item.setChecked(amoled);
				bluetoothFragment.setAmoled(amoled);
				return true;
			case R.id.set_ref_white:
				t = new Thread (new Runnable () {
					public void run() {
						// Taken before the capture so that WhiteCancelListener can hand it back to
						// the camera if the user rejects the new white.
						ColorMeasurer.Measurement m = camera.getLatestMeasurement();
						// Mode 1 is used when the AMOLED item is checked, otherwise -1; the item
						// is read from this worker thread and guarded against null.
						int measurementMode = -1;
						if (amoledItem!=null && amoledItem.isChecked()) {
							measurementMode = 1;
						}
						double[] values = camera.measureReference(0, measurementMode);
		        		// Normalises by Y: measured X=1.9, Y=2, Z=2.2 becomes {0.95, 1, 1.1}. A
		        		// zero Y gives infinite or NaN ratios.
		        		double[] xyz = {values[0]/values[1],1,values[2]/values[1]};
		        		double de = ColorMath.deltaE2000(ColorMath.xyzToLab(xyz), ColorMath.labNeutral);
						// A difference above 200 from neutral asks the user before saving;
						// anything else is saved directly.
						if (de>200) {
							showWhiteReferenceDialog(values, m);
						} else {
							saveWhiteReference(values);
						}
	        		}
		        });
		        t.start();
				return false;
			case R.id.set_ref_red:
				t = new Thread (new Runnable () {
					public void run() {
						int measurementMode = -1;
						if (amoledItem!=null && amoledItem.isChecked()) {
							measurementMode = 1;
						}
		        		double[] values = camera.measureReference(1, measurementMode);
		        		// Scales the capture so its Y equals the primary's Y. If that Y were 0.2
		        		// and the measured Y 0.4, the factor is 0.5 and X=0.8 becomes 0.4.
		        		double y = ColorMath.redPrimaryXyz[1]/values[1];
		        		double[] xyz = {values[0]*y, ColorMath.redPrimaryXyz[1], values[2]*y};
		        		double de = ColorMath.deltaE2000(ColorMath.xyzToLab(xyz), ColorMath.redLab);
						// Same 200 threshold as white; the dialog keeps the values for saving on
						// Yes.
						if (de>200) {
							showRedReferenceDialog(values);
						} else {
							saveRedReference(values);
						}
	        		}
		        });
		        t.start();
				return false;							
			case R.id.set_ref_green:
				t = new Thread (new Runnable () {
					public void run() {		        		
						int measurementMode = -1;
						if (amoledItem!=null && amoledItem.isChecked()) {
							measurementMode = 1;
						}
		        		double[] values = camera.measureReference(2, measurementMode);
		        		// Uses the same scaling as red, against the green primary's Y.
		        		double y = ColorMath.greenPrimaryXyz[1]/values[1];
		        		double[] xyz = {values[0]*y, ColorMath.greenPrimaryXyz[1], values[2]*y};
		        		double de = ColorMath.deltaE2000(ColorMath.xyzToLab(xyz), ColorMath.greenLab);
						if (de>200) {
							showGreenReferenceDialog(values);
						} else {
							saveGreenReference(values);
						}
	        		}
		        });
		        t.start();
				return false;			
			case R.id.set_ref_blue:
				t = new Thread (new Runnable () {
					public void run() {		        		
						int measurementMode = -1;
						if (amoledItem!=null && amoledItem.isChecked()) {
							measurementMode = 1;
						}
		        		double[] values = camera.measureReference(3, measurementMode);
		        		// Uses the same scaling as red, against the blue primary's Y.
		        		double y = ColorMath.bluePrimaryXyz[1]/values[1];
		        		double[] xyz = {values[0]*y, ColorMath.bluePrimaryXyz[1], values[2]*y};
		        		double de = ColorMath.deltaE2000(ColorMath.xyzToLab(xyz), ColorMath.blueLab);
						if (de>200) {
							showBlueReferenceDialog(values);
						} else {
							saveBlueReference(values);
						}
	        		}
		        });
		        t.start();
				return false;									
			case R.id.clear_ref_colours:
				// Only shows the confirmation; clearing happens on a worker thread after Yes.
				confirmClearReferences();
				return false;
			case R.id.linear_tonemap:
				boolean linearToneMap = !item.isChecked();
				item.setChecked(linearToneMap);
				// onSaveInstanceState reads the camera's setting back as "linear".
				camera.setLinearToneMap(linearToneMap);
				return true;
			case R.id.goto_display_calibration:
				// Opens a fixed web store page for the display calibration app.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.microsoft.com/store/apps/9nblggh4wd9s")));
				return false;
			case R.id.about:
				showAboutDialog();
				return false;
			default:
				return false;
		}
    }
    
    @Override
    public void onPause() {
    	// Stops any running calibration and the camera, then releases the receiver that onResume
    	// registered.
    	super.onPause();
        if (bluetoothFragment != null) {
            bluetoothFragment.stopCalibration();
        }
    	if (camera!=null) {
    		camera.stop();
    	}
    	unregisterReceiver(disconnectReceiver);
    	
	}
    
    @Override
    public void onResume() {
    	// Refreshes the calibrate button from the fragment's connection, restarts the camera that
    	// onPause stopped, and registers the disconnect receiver again.
    	super.onResume();
		updateCalibrateButton();
		camera.start();
    	registerReceiver(disconnectReceiver, disconnectFilter);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
		// Writes the keys that onCreate's bundle branch reads. Reference slots are taken from the
		// camera calibrator's rows, not from referenceValues. Null red, green or blue slots are
		// left out and so read back as null.
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("alt_raw", alternativeRaw);
		bundle.putBoolean("enable_raw", enableRaw);
		bundle.putBoolean("amoled", bluetoothFragment.isAmoled());
		bundle.putBoolean("linear", camera.isLinearToneMap());
		double[][] currentRefValues = camera.getCalibrator().getRows();
		// White is written even when null, since putDoubleArray accepts null.
		bundle.putDoubleArray("ref_white", currentRefValues[0]);
		if (currentRefValues[1]!=null) {
			bundle.putDoubleArray("ref_red", currentRefValues[1]);			
		}
		if (currentRefValues[2]!=null) {
			bundle.putDoubleArray("ref_green", currentRefValues[2]);			
		}
		if (currentRefValues[3]!=null) {
			bundle.putDoubleArray("ref_blue", currentRefValues[3]);			
		}
    	RggbChannelVector rggb = camera.getWhiteBalanceGains();
    	ColorSpaceTransform ctm = camera.getColorSpaceTransform(); 
    	// Uses the same gain order that onCreate passes to createCameraController.
    	if (rggb!=null) {
    		bundle.putFloatArray("gain", new float[]{
    				rggb.getRed(),
    				rggb.getGreenEven(),
    				rggb.getGreenOdd(),
    				rggb.getBlue()
    		});
    	}
    	if (ctm!=null) {
    		// Row-major order, as expected by the ColorSpaceTransform constructor
       		bundle.putIntArray("ctm",new int[]{ 
    			ctm.getElement(0, 0).getNumerator(), ctm.getElement(0, 0).getDenominator(),
    			ctm.getElement(1, 0).getNumerator(), ctm.getElement(1, 0).getDenominator(),
    			ctm.getElement(2, 0).getNumerator(), ctm.getElement(2, 0).getDenominator(),    
    			ctm.getElement(0, 1).getNumerator(), ctm.getElement(0, 1).getDenominator(),
    			ctm.getElement(1, 1).getNumerator(), ctm.getElement(1, 1).getDenominator(),
    			ctm.getElement(2, 1).getNumerator(), ctm.getElement(2, 1).getDenominator(),
    			ctm.getElement(0, 2).getNumerator(), ctm.getElement(0, 2).getDenominator(),
    			ctm.getElement(1, 2).getNumerator(), ctm.getElement(1, 2).getDenominator(),
    			ctm.getElement(2, 2).getNumerator(), ctm.getElement(2, 2).getDenominator()
    		});
    	}
    }
	
	/**
	 * Resets the camera's calibration and deletes the white reference, gain and matrix keys, so
	 * the next fresh start uses ColorMath.whiteD65 and no gains or matrix. It runs on the worker
	 * thread started by confirmClearReferences, and its toast and menu update are posted.
	 */
	void clearReferenceColours() {
		camera.resetCalibration();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
    	e.remove("ref_white_x");
    	e.remove("ref_white_y");
    	e.remove("ref_white_z");
    	e.remove("ref_white_r");
    	e.remove("ref_white_g");
    	e.remove("ref_white_b");
    	e.remove("gain_r");
    	e.remove("gain_g1");
    	e.remove("gain_g2");
    	e.remove("gain_b");
    	e.remove("ctm_n11");
    	e.remove("ctm_d11");
    	e.remove("ctm_n12");
    	e.remove("ctm_d12");
    	e.remove("ctm_n13");
    	e.remove("ctm_d13");
    	e.remove("ctm_n21");
    	e.remove("ctm_d21");
    	e.remove("ctm_n22");
    	e.remove("ctm_d22");
    	e.remove("ctm_n23");
    	e.remove("ctm_d23");
    	e.remove("ctm_n31");
    	e.remove("ctm_d31");
    	e.remove("ctm_n32");
    	e.remove("ctm_d32");
    	e.remove("ctm_n33");
    	e.remove("ctm_d33");
    	e.commit();
    	showToast(R.string.ref_colours_cleared);
    	setClearRefEnabled(false);		
	}	
	
	/**
	 * Posted to the UI thread because the capture worker threads call these.
	 */
	void showBlueReferenceDialog(double[] values) {
		runOnUiThread(new BlueReferenceDialog(this, values));
	}
	
	void showGreenReferenceDialog(double[] values) {
		runOnUiThread(new GreenReferenceDialog(this, values));
	}
	
	void showRedReferenceDialog(double[] values) {
		runOnUiThread(new RedReferenceDialog(this, values));
	}
		
	/**
	 * The white dialog also carries the measurement taken before the capture, so No can restore
	 * it.
	 */
	void showWhiteReferenceDialog(double[] values, ColorMeasurer.Measurement m) {
		runOnUiThread(new WhiteReferenceDialog(this, values, m));
	}		
	
	/**
	 * Non-cancelable, so only Yes or No closes it; Yes clears on a new thread, and No does nothing
	 * further.
	 */
	void confirmClearReferences() {
		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	new AlertDialog.Builder(CalibrateActivity.this).setTitle(R.string.confirm_delete_ref_colours)
			    .setCancelable(false)
			    .setMessage(R.string.ask_confirm_delete_ref_colours)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Async request
			        	new Thread(new Runnable() {
			        		public void run() {
			        			clearReferenceColours();
			        		}
			        	}).start();
			        }})
			     .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			           // User rejected
			        }}).show();
		    }
		});		
	}	
	
	/**
	 * Posted, so it can be raised from any thread; the dialog can't be dismissed other than by OK,
	 * which ends the activity.
	 */
	void showCameraNotFound() {
		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	new AlertDialog.Builder(CalibrateActivity.this).setTitle("Camera not found")
			    .setCancelable(false)
			    .setMessage("Could not detect a back-facing camera on this device.")
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			           finish();
			        }
		    	}).show();
			}
		});		
	}
	
	/**
	 * Unlike the other camera dialogs, this one lets the activity continue: OK asks the fragment
	 * to connect if enabled.
	 */
	void showFullCalibrationUnsupported() {
		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				new AlertDialog.Builder(CalibrateActivity.this).setTitle("Full calibration not supported")
			    .setCancelable(false)
			    .setMessage("The back-facing camera on this device is not compatible with the Display Calibration app, and does not support full calibration on the Calibrated Photo Viewer (Demo) app.\nOnly color balance operation is possible on Calibrated Photo Viewer (Demo).\nFull calibration requires a camera with manual exposure control.")
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	bluetoothFragment.connectIfEnabled();
			        }
		    	}).show();
		    }
		});		
	}
	
	/**
	 * OK ends the activity, and the dialog can't be dismissed any other way.
	 */
	void showNoSuitableCamera() {
		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				new AlertDialog.Builder(CalibrateActivity.this).setTitle("No suitable camera")
			    .setCancelable(false)
			    .setMessage("The back-facing camera on this device does not support manual white balance control.")
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	finish();
			        }
		    	}).show();
		    }
		});		
	}	
	
	/**
	 * Rebuilds the menu so that onCreateOptionsMenu applies the new availability to every item.
	 */
	void setCameraAvailable(boolean available) {
		cameraAvailable = available;
		invalidateOptionsMenu();		
	}
	
}
