/*
 * Runs the app under Robolectric through a Host that launches the activity, presses buttons and
 * menu items by their text, and reads back the subtitle, toasts, dialogs, preferences and progress
 * bar. Each test starts from a fresh launch, and most first dismiss the opening notice so the app
 * is listening for a device. Device sessions go through a connected peer object that records every
 * reading reply, and ShadowHostCamera.showColour sets what the camera sees, so captures and
 * calibrations can be checked against known XYZ values.
 */
package com.elmera.colorimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * One test for each job of the app, driven through the start's host as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A new host is made before every test, so no activity or link carries from one test into the
     * next.
     */
    private Host host;

    @Before
    public void launch() {
        // Host output is sent to a null stream and discarded.
        host = new Host(new PrintStream(OutputStream.nullOutputStream()));
        host.launch();
    }

    @After
    public void close() {
        // Runs after every test, passed or failed, so the host is always closed.
        host.close();
    }

    /** Dismisses the once-only notice, after which the app listens. */
    private void listen() {
        assertTrue(host.press("OK"));
        assertEquals("Not connected", host.subtitle());
    }

    private SharedPreferences prefs() {
        return host.activity().getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing, so a wrong
     * dialog fails the comparison.
     */
    private static String dialogTitle(Host host) {
        return String.valueOf(shadowOf(host.dialog()).getTitle());
    }

    @Test
    public void opensTheCalibrationScreenWithStoredReferences() {
        assertEquals("Full calibration not supported", dialogTitle(host));
        // commit() writes synchronously, so the restart that follows reads these floats into
        // calibration row 0.
        prefs().edit().putFloat("ref_white_x", 90f).putFloat("ref_white_y", 100f).putFloat("ref_white_z", 110f).commit();
        host.restart("");
        assertArrayEquals(new double[]{90, 100, 110}, host.activity().camera.getCalibrator().getRow(0), 1e-9);
        assertTrue(host.activity().camera instanceof CameraCalibrator);
        assertNotNull(host.activity().getFragmentManager().findFragmentByTag("bluetooth_fragment"));
        assertEquals("Not connected", host.subtitle());
    }

    @Test
    public void acceptsTheDeviceToBeCalibrated() {
        listen();
        // The last argument is how many readings the device takes before it waits for proceed();
        // the tests that calibrate pass 3 and 2 and find exactly that many readings, while -1 is
        // passed where no calibration runs.
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0, "", -1);
        assertEquals("Connected to Tablet", host.subtitle());
        assertTrue(host.toasts.contains("Connected to Tablet"));
        assertTrue(host.button("Calibrate").isEnabled());
        // The record the app sends back carries calibration type 2 and version 2.1.0.0.0.
        assertEquals(2, device.appRecord.calibrationType);
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0}, device.appRecord.version);
        // Every part of a version is read, the last one too.
        assertArrayEquals(new byte[]{2, 1, 0, 3, 7}, Matrix3.parseDotted("2.1.0.3.7"));
    }

    @Test
    public void calibratesTheConnectedDevice() {
        listen();
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0, "", 3);
        assertTrue(host.press("Calibrate"));
        assertEquals(3, device.readings.size());
        // Progress is (patch + 1) * 100 / count with integer division; after the third reading,
        // patch index 2, that is 3 * 100 / PATCHES.length.
        assertEquals(3 * 100 / StandInDevice.PATCHES.length, host.progress());
        assertEquals("Calibrating…", host.subtitle());
        device.proceed();
        // settle lets the remaining requests and the final DONE packet be handled before the
        // checks below.
        host.settle();
        assertEquals(StandInDevice.PATCHES.length, device.readings.size());
        // The white and red patches read as sRGB white and red in XYZ.
        assertArrayEquals(ColorMath.whiteD65, device.readings.get(0), 0.01);
        assertArrayEquals(ColorMath.redPrimaryXyz, device.readings.get(1), 0.01);
        assertTrue(host.toasts.contains("Calibration complete"));
        assertEquals("Not connected", host.subtitle());
        // Completion resets the progress bar to 0 and returns to listening.
        assertEquals(0, host.progress());
    }

    @Test
    public void cancelsARunningCalibration() {
        listen();
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0, "", 2);
        host.press("Calibrate");
        assertTrue(host.button("Cancel").isEnabled());
        // Cancel sets the abort flag before closing the link, so the lost link is not reported as
        // "Connection lost" and no further reading is taken after proceed().
        assertTrue(host.press("Cancel"));
        assertFalse(host.button("Cancel").isEnabled());
        assertEquals("Not connected", host.subtitle());
        device.proceed();
        host.settle();
        assertEquals(2, device.readings.size());
        assertFalse(host.toasts.contains("Connection lost"));
    }

    @Test
    public void capturesTheWhiteReferenceAndAsksAboutATintedOne() {
        listen();
        host.press("Set white reference");
        assertTrue(host.toasts.contains("White reference captured"));
        // The first capture of a plain white saves at once; the tinted 255, 160, 160 capture
        // instead raises the dialog, and "No" leaves the earlier saved X unchanged.
        assertEquals(ColorMath.whiteD65[1], prefs().getFloat("ref_white_y", 0), 0.01);
        float savedX = prefs().getFloat("ref_white_x", 0);
        ShadowHostCamera.showColour(255, 160, 160);
        host.press("Set white reference");
        assertEquals("White reference", dialogTitle(host));
        assertTrue(host.press("No"));
        assertTrue(host.toasts.contains("White reference not saved"));
        assertEquals(savedX, prefs().getFloat("ref_white_x", 0), 0);
    }

    @Test
    public void capturesTheRedGreenAndBlueReferences() {
        listen();
        int[][] colours = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}};
        String[] names = {"red", "green", "blue"};
        for (int i = 0; i < 3; i++) {
            ShadowHostCamera.showColour(colours[i][0], colours[i][1], colours[i][2]);
            host.press("Set " + names[i] + " reference");
            // A pure primary raises no dialog, and its saved green component matches the 8-bit
            // value shown within 1.
            assertNull(host.dialog());
            assertTrue(host.toasts.contains(Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1) + " reference captured"));
            assertEquals(colours[i][1], prefs().getFloat("ref_" + names[i] + "_g", -1), 1);
        }
        // White on show is far from blue: the capture asks before it is saved.
        ShadowHostCamera.showColour(255, 255, 255);
        host.press("Set blue reference");
        assertEquals("Blue reference", dialogTitle(host));
        // "Yes" saves the white capture as the blue reference unchanged, so its red is 255.
        host.press("Yes");
        assertEquals(255, prefs().getFloat("ref_blue_r", -1), 1);
    }

    @Test
    public void clearsTheReferenceColours() {
        listen();
        host.press("Set white reference");
        host.press("Clear reference colours");
        assertEquals("Clear reference colours", dialogTitle(host));
        host.press("Yes");
        assertTrue(host.toasts.contains("Reference colours cleared"));
        assertFalse(prefs().contains("ref_white_x"));
        // assertSame checks that clearing rebuilds the calibration on the shared D65 array itself,
        // the state that counts as the reference.
        assertSame(ColorMath.whiteD65, host.activity().camera.getCalibrator().getRow(0));
        assertFalse(Host.menuItem(host.menu(), "Clear reference colours").isEnabled());
    }

    @Test
    public void togglesChangeTheCaptureAndTheHandshakeMode() {
        assertFalse(Host.menuItem(host.menu(), "Raw capture").isEnabled());
        listen();
        host.press("Linear tone map");
        assertTrue(host.activity().camera.isLinearToneMap());
        assertTrue(Host.menuItem(host.menu(), "Linear tone map").isChecked());
        host.press("AMOLED display");
        // AMOLED reads sensor RGB: the white reference is saved as 8-bit values.
        host.press("Set white reference");
        // Sensor RGB is 8-bit, so a white capture stores about 255 where XYZ would store the D65
        // white.
        assertEquals(255, prefs().getFloat("ref_white_x", 0), 1);
        // A device of unknown mode (-1) is given mode 1 while AMOLED is set.
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 2, -1, 0, "", -1);
        assertEquals(1, device.appRecord.mode);
    }

    @Test
    public void showsTheAboutDialogAndTheStoreLinks() {
        listen();
        host.press("About");
        assertEquals("Camera Colorimeter by Elmera", dialogTitle(host));
        host.press("Rate this app");
        assertEquals("amzn://apps/android?p=com.elmera.colorimeter", host.opened.get(0).getDataString());
        host.press("Display calibration");
        assertEquals("https://www.microsoft.com/store/apps/9nblggh4wd9s", host.opened.get(1).getDataString());
    }

    @Test
    public void recreationKeepsReferencesAndToggles() {
        listen();
        host.press("Set white reference");
        host.press("AMOLED display");
        host.press("Linear tone map");
        double[] white = host.activity().camera.getCalibrator().getRow(0);
        CalibrateActivity before = host.activity();
        // The recreated activity is a new object that must get its references back from
        // preferences and its toggles from the saved state, which holds the "amoled" flag.
        host.rotate();
        assertNotSame(before, host.activity());
        assertArrayEquals(white, host.activity().camera.getCalibrator().getRow(0), 0);
        assertTrue(host.activity().camera.isLinearToneMap());
        assertTrue(Host.menuItem(host.menu(), "AMOLED display").isChecked());
        Bundle saved = new Bundle();
        host.activity().onSaveInstanceState(saved);
        assertTrue(saved.getBoolean("amoled"));
    }

    @Test
    public void aDroppedLinkListensAgainAndCameraFaultsShowTheirDialogs() throws Exception {
        listen();
        host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0, "", -1);
        // Dropping the link sends the session back to listening, and a second device can then
        // connect.
        host.dropLink();
        assertEquals("Not connected", host.subtitle());
        host.connectDevice("2.1.0.0.0", "Phone", 2, 0, 0, "", -1);
        assertEquals("Connected to Phone", host.subtitle());
        // Bluetooth turned off drops the link: nothing can be listened on, and the app still
        // closes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.dropLink();
        assertEquals("Not connected", host.subtitle());

        // The restart argument picks the camera fault: with no back-facing camera the activity
        // shows this dialog and pressing OK ends it, and a camera without white balance lock gives
        // the next dialog.
        host.restart("no-camera");
        assertEquals("Camera not found", dialogTitle(host));
        host.press("OK");
        assertFalse(host.isAlive());
        host.restart("no-wb-lock");
        assertEquals("No suitable camera", dialogTitle(host));
    }
}
