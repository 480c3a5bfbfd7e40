/*
 * Owns the Bluetooth side of calibration: it checks for an adapter, asks the user to enable
 * Bluetooth, builds the shared CalibrateService and turns that service's Handler messages into
 * action bar subtitles, toasts, dialogs and CalibrateActivity control states. onCreate stops and
 * drops any earlier static connection, and onStart either shows the notice about unsupported full
 * calibration or calls connectIfEnabled. connectIfEnabled either sends the enable request (request
 * code 3, answered in onActivityResult) or builds the connection and starts listening.
 * startCalibration and stopCalibration forward to the service with the camera set through
 * setCamera, and the AMOLED flag stored here is copied into any connection built later.
 */
package com.elmera.colorimeter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CalibrationFragment extends Fragment {

    /**
     * Static, so one connection is shared by all instances. onCreate stops an earlier instance's
     * connection and sets it back to null; onDestroy stops only the instance's own connection.
     */
    private static CalibrateService connection;

    /**
     * Built without a Looper argument, so it runs each message on the looper of the thread that
     * created the fragment; the service's threads post here instead of touching views. Each branch
     * checks getActivity for null, since a message can arrive while no activity is attached.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            switch (msg.what) {
                case CalibrateService.MESSAGE_STATE_CHANGE:
                    // arg1 carries the state passed to CalibrateService.setState.
                    switch (msg.arg1) {
                        case CalibrateService.STATE_CONNECTED:
                            if (activity != null) {
                                // deviceName is already set here, because connectToDevice posts
                                // MESSAGE_DEVICE_NAME before setState(STATE_CONNECTED), and this
                                // Handler takes them in that order.
                                setSubtitleText(getString(R.string.title_connected_to, deviceName));
                            }
                            break;
                        case CalibrateService.STATE_CONNECTING:
                            setSubtitleRes(R.string.title_connecting);
                            break;
                        // Both idle states mean no device: progress is reset, and the AMOLED item
                        // is changed only while no mode is known.
                        case CalibrateService.STATE_LISTEN:
                        case CalibrateService.STATE_NONE:
                            setSubtitleRes(R.string.title_not_connected);
                            if (activity != null) {
                                CalibrateActivity calibrateActivity
                                        = (CalibrateActivity)activity;
                                calibrateActivity.resetProgress();
                                // -1 means no device mode is known
                                if (getMode() == -1) {
                                    calibrateActivity.setAmoledMenuState(true, null);
                                }
                            }
                            break;
                        case CalibrateService.STATE_METERING:
                            setSubtitleRes(R.string.title_calibrating);
                            if (activity != null) {
                                CalibrateActivity calibrateActivity
                                        = (CalibrateActivity)activity;
                                calibrateActivity.setAmoledMenuState(false, null);
                            }
                        break;
                    }
                    // After any state change the calibrate button is refreshed, cancel is enabled
                    // only while metering, and the camera is available in every other state.
                    if (activity != null) {
                        CalibrateActivity calibrateActivity = (CalibrateActivity)activity;
                        calibrateActivity.updateCalibrateButton();
                        calibrateActivity.setCancelEnabled(msg.arg1 == CalibrateService.STATE_METERING);
                        calibrateActivity.setCameraAvailable(msg.arg1 != CalibrateService.STATE_METERING);
                    }
                    break;
                case CalibrateService.MESSAGE_DEVICE_NAME:
                    // Kept so the STATE_CONNECTED branch can put the name in the subtitle.
                    deviceName = msg.getData().getString(CalibrateService.DEVICE_NAME);
                    if (activity != null) {
                        ((CalibrateActivity)activity).showToast("Connected to " + deviceName);
                    }
                    break;
                case CalibrateService.MESSAGE_TOAST:
                    if (activity != null) {
                        ((CalibrateActivity)activity).
                                showToast(msg.getData().getString(CalibrateService.TOAST));
                    }
                    break;
                case CalibrateService.MESSAGE_DIALOG:
                    if (activity != null) {
                        // connectToDevice uses this dialog for a device record below the minimum
                        // version. It cannot be cancelled, so the user must press OK, which only
                        // closes it.
                        new AlertDialog.Builder(activity).setTitle("Calibration").setCancelable(false)
                                .setMessage(msg.getData().getString(CalibrateService.TOAST))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    break;
                case CalibrateService.MESSAGE_INCOMPATIBLE:
                    if (activity != null) {
                        // Unlike the plain dialog, pressing OK here finishes the activity.
                        new AlertDialog.Builder(activity).setTitle("Camera Colorimeter").setCancelable(false)
                                .setMessage(msg.getData().getString(CalibrateService.TOAST))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    break;
                case CalibrateService.MESSAGE_FILE_EXISTS:
                    if (activity != null) {
                        // Pressing OK restarts listening on the static connection.
                        new AlertDialog.Builder(activity).setTitle("Camera Colorimeter").setCancelable(false)
                                .setMessage(msg.getData().getString(CalibrateService.TOAST))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        connection.startListening();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                    break;
            }
        }
    };

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True from the enable request until its result arrives, so connectIfEnabled does not send a
     * second request meanwhile.
     */
    private boolean enablePending;
    private String deviceName;
    /**
     * Parsed from R.string.app_version_num in onCreate and sent in the handshake reply.
     */
    private byte[] appVersion;
    private ColorMeasurer camera;
    /**
     * Taken from isFullCalibrationSupported in onCreate. When false, a device that asks for
     * calibration type 1 is answered with calibration type 2 and is not connected.
     */
    private boolean fullCalibration;
    /**
     * CalibrateService.startListening returns without starting threads while this is true.
     */
    private boolean destroyed;
    /**
     * The AMOLED flag, kept so that a connection built later starts with it.
     */
    private boolean amoled;

    /**
     * This and setSubtitleText do nothing when no activity is attached or it has no action bar.
     */
    private void setSubtitleRes(int resId) {
        Activity activity = getActivity();
        if (activity == null)  {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    private void setSubtitleText(CharSequence text) {
        Activity activity = getActivity();
        if (activity == null)  {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setSubtitle(text);
    }

    /**
     * Builds a connection only when none exists, so repeated onStart calls reuse the live one. The
     * AMOLED flag is copied before listening starts, so a handshake that gets mode -1 resolves it
     * with the current flag.
     */
    private void startConnection() {
        if (connection == null) {
            connection = new CalibrateService(appVersion, this, handler);
            connection.setAmoled(amoled);
            connection.startListening();
        }
    }

    /**
     * Needs a connection built by startConnection.
     */
    public void startCalibration() {
        connection.startCalibration((CalibrateActivity)getActivity(), camera);
    }

    public void stopCalibration() {
        if (connection != null) {
            connection.stopCalibration();
        }
    }

    /**
     * Synchronized with onActivityResult, so enablePending is read and written under the
     * fragment's lock.
     */
    public synchronized void connectIfEnabled() {
        if (enablePending) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 3: enable Bluetooth
            startActivityForResult(enableIntent, 3);
            enablePending = true;
        } else {
            startConnection();
        }
    }

    /**
     * False with no connection, even when this fragment's own flag is true.
     */
    boolean isAmoled() {
        return connection != null && connection.isAmoled();
    }

    ColorMeasurer getCamera() {
        return camera;
    }

    /**
     * -1 with no connection, the same value the service uses when no device mode is known.
     */
    int getMode() {
        if (connection != null) {
            return connection.getMode();
        }
        return -1;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void setAmoled(boolean amoled) {
        this.amoled = amoled;
        if (connection != null) {
            connection.setAmoled(amoled);
        }
    }

    void setCamera(ColorMeasurer camera) {
        this.camera = camera;
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 matches the request code sent by connectIfEnabled. When the user refuses, a toast is
        // shown and the activity is finished.
        if (requestCode == 3) {
            enablePending = false;
            if (resultCode == Activity.RESULT_OK) {
                startConnection();
            } else {
                CalibrateActivity activity = (CalibrateActivity)getActivity();
                activity.showToast(R.string.bt_not_enabled_leaving);
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        CalibrateActivity activity = (CalibrateActivity)getActivity();
        // The method keeps running after finish; onStart later returns early on the null adapter.
        if (bluetoothAdapter == null) {
            activity.showToast("Bluetooth is not available");
            activity.finish();
        }
        appVersion = Matrix3.parseDotted(activity.getString(R.string.app_version_num));
        // Read once here; performHandshake reads it later through isFullCalibration.
        fullCalibration = activity.isFullCalibrationSupported();

        // Stops and drops any static connection left by an earlier instance so onStart builds a
        // new one.
        if (connection != null) {
            connection.stopAll();
        }
        connection = null;
        destroyed = false;
        deviceName = null;
    }

    @Override
    public void onDestroy() {
        // Set before anything else, so a later startListening call on this instance's connection
        // does nothing.
        destroyed = true;
        super.onDestroy();
        // Stop the service threads, unless a later instance has replaced the connection
        if (connection != null && connection.fragment == this) {
            connection.stopAll();
        }
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
        // Without an adapter onCreate has finished the activity, which Android before 8 still
        // starts, since it runs the fragment's onCreate within the activity's start.
        if (bluetoothAdapter == null) {
            return;
        }
        final CalibrateActivity activity = (CalibrateActivity)getActivity();
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // The preference makes the notice appear only once: a start that shows it does not
        // connect, and later starts, with the flag saved, go to connectIfEnabled.
        if (!fullCalibration
                && !sharedPref.getBoolean("no full calibration", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("no full calibration", true);
            // commit writes the preference synchronously before the notice is shown.
            editor.commit();
            activity.showFullCalibrationUnsupported();
        } else {
            connectIfEnabled();
        }
    }

    public void startListening() {
        connection.startListening();
    }

    /**
     * CalibrateService.performHandshake calls this to decide whether a request for calibration
     * type 1 is refused.
     */
    boolean isFullCalibration() {
        return fullCalibration;
    }

}
