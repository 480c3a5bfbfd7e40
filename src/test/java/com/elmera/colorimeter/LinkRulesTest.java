/*
 * Drives the real CalibrateActivity through Host to check four areas: how the device handshake is
 * answered, how the protocol ends, what happens on link and Bluetooth errors, and how camera
 * captures are taken. Each test gets a Host whose app is already launched, with the launch dialog
 * dismissed. The test acts only through Host's presses, device connections and restarts, then
 * reads the subtitle, dialog, toasts or button state. Host settles the main looper and the worker
 * threads after each action, so checks can follow at once.
 */
package com.elmera.colorimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The handshake's answers, the protocol's endings and error paths, and the camera's capture rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * Built afresh before each test and closed after it; it is the only state the tests share.
     */
    private Host host;

    @Before
    public void listen() {
        // Printed screens are discarded, because the assertions read state through Host's getters
        // instead.
        host = new Host(new PrintStream(OutputStream.nullOutputStream()));
        host.launch();
        // Host.press will not reach screen buttons or the menu while a dialog shows, so the launch
        // dialog is dismissed first.
        host.press("OK");
    }

    @After
    public void close() {
        // Host.close pauses and destroys only what still runs, so a test whose app already
        // finished closes without error.
        host.close();
    }

    /**
     * Joins title and message with ": ", as in "Camera Colorimeter: Unsupported display"; it is
     * null when no alert dialog of the activity shows.
     */
    private String dialogText() {
        return host.dialog() == null ? null
                : shadowOf(host.dialog()).getTitle() + ": " + shadowOf(host.dialog()).getMessage();
    }

    @Test
    public void handshakeTurnsAwayOutdatedAndFullCalibrationDevices() {
        // The arguments are version, label, calibration type 2, mode 0, ending 0 (a normal end),
        // no end text, and hold -1 (never wait at a patch).
        StandInDevice old = host.connectDevice("2.0.9.0.0", "Old", 2, 0, 0, "", -1);
        assertTrue(dialogText().startsWith("Calibration: Please update"));
        assertEquals("Not connected", host.subtitle());
        assertFalse(host.button("Calibrate").isEnabled());
        assertEquals(2, old.appRecord.calibrationType);
        host.press("OK");

        // The legacy camera can't do full calibration: calibration type 1 is answered 2, and not
        // connected. The notice of that showed at the first start only.
        host.restart("");
        assertNull(host.dialog());
        StandInDevice full = host.connectDevice("2.1.0.0.0", "Full", 1, 0, 0, "", -1);
        assertEquals(2, full.appRecord.calibrationType);
        assertEquals("Not connected", host.subtitle());
        assertFalse(host.toasts.contains("Connected to Full"));
    }

    @Test
    public void withoutBluetoothTheAppCloses() {
        // Bluetooth is unsupported, so there is no default adapter, and restart skips enabling it.
        host.restart("no-bluetooth");
        assertFalse(host.isAlive());
        assertTrue(host.toasts.contains("Bluetooth is not available"));
        // Android before 8 runs the fragment's onCreate, and so the finish, within the activity's
        // start, and starts the fragment all the same.
        Robolectric.buildActivity(CalibrateActivity.class).create().start().destroy();
        // With Bluetooth off, settle catches the enable request, and "Deny" answers it with
        // RESULT_CANCELED.
        host.restart("bluetooth-off");
        assertTrue(host.press("Deny"));
        assertFalse(host.isAlive());
        assertTrue(host.toasts.contains("Bluetooth was not enabled. Leaving."));
        host.restart("bluetooth-off");
        assertTrue(host.press("Allow"));
        assertEquals("Not connected", host.subtitle());
    }

    @Test
    public void sendAndVerifyRejectsAWrongAck() throws Exception {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg after handleMessage returns, so a copy is kept.
                messages.add(Message.obtain(msg));
            }
        };
        CalibrationFragment fragment = (CalibrationFragment) host.activity().getFragmentManager()
                .findFragmentByTag("bluetooth_fragment");
        CalibrateService service = new CalibrateService(new byte[5], fragment, handler);
        BluetoothSocket socket = ShadowRadioSocket.create(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // An ack byte of 0x55 is refused, yet the two payload bytes were still written.
        assertFalse(service.sendAndVerify(socket, new ByteArrayInputStream(new byte[]{0x55}), sent, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, sent.toByteArray());
        // An ack that is there at once is taken at once, not after the 15 s timeout.
        long start = System.currentTimeMillis();
        assertTrue(service.sendAndVerify(ShadowRadioSocket.create(ShadowBluetoothDevice.newInstance("00:11:22:33:44:67")),
                new ByteArrayInputStream(new byte[]{(byte) 0xAA}), sent, new byte[]{3}));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The service posts to the handler, so the main looper must run before the messages can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Message error = messages.get(messages.size() - 1);
        assertEquals(CalibrateService.MESSAGE_TOAST, error.what);
        assertEquals("Communication error", error.getData().getString(CalibrateService.TOAST));
        assertFalse(socket.isConnected());
    }

    @Test
    public void aLostLinkDuringCalibrationListensAgain() throws Exception {
        // A hold of 1 makes the device wait at patch 1, so calibration is still running when the
        // link drops.
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0, "", 1);
        host.press("Calibrate");
        device.drop();
        host.settle();
        assertTrue(host.toasts.contains("Connection lost"));
        assertEquals("Not connected", host.subtitle());
        host.connectDevice("2.1.0.0.0", "Again", 2, 0, 0, "", -1);
        assertEquals("Connected to Again", host.subtitle());
    }

    @Test
    public void fullReadingsCarryTheExposureSearchBeforeTheColour() {
        // Calibration type 0 is neither full calibration asked (1) nor colour balance (2):
        // MeteringThread answers it.
        StandInDevice device = host.connectDevice("2.1.0.0.0", "Tablet", 0, 0, 0, "", -1);
        host.press("Calibrate");
        assertEquals(StandInDevice.PATCHES.length, device.readings.size());
        // Each reading has six values: the first three come from the exposure search, and the last
        // three are the colour, compared with D65 white within 0.01.
        double[] white = device.readings.get(0);
        // The legacy camera has no exposure search: two zero readings and exposure time 0.
        assertArrayEquals(new double[]{0, 0, 0}, Arrays.copyOf(white, 3), 0);
        assertArrayEquals(ColorMath.whiteD65, Arrays.copyOfRange(white, 3, 6), 0.01);
    }

    @Test
    public void fileExistsListensAgainAndIncompatibleCloses() {
        // Ending 0xF4 answers the start packet with its text, which becomes the dialog message.
        host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0xF4, "calibration.icc exists", -1);
        host.press("Calibrate");
        assertEquals("Camera Colorimeter: calibration.icc exists", dialogText());
        host.press("OK");
        assertEquals("Not connected", host.subtitle());
        host.connectDevice("2.1.0.0.0", "Tablet", 2, 0, 0xF5, "Unsupported display", -1);
        host.press("Calibrate");
        assertEquals("Camera Colorimeter: Unsupported display", dialogText());
        host.press("OK");
        // After OK, settle sees the activity finishing and closes it, so isAlive turns false.
        assertFalse(host.isAlive());
    }

    @Test
    public void capturesFollowTheToneMapAndTheWhiteBalanceLock() {
        ShadowHostCamera.showColour(128, 128, 128);
        host.press("Set white reference");
        // With the default tone map, grey 128 gives about 0.216, close to the sRGB curve's
        // ((128/255 + 0.055) / 1.055)^2.4.
        assertEquals(0.216, host.activity().getPreferences(0).getFloat("ref_white_y", 0), 0.005);
        // The camera wrapper keeps the Android Camera in a private field, so reflection fetches it
        // to read the lock.
        Camera camera = ReflectionHelpers.getField(host.activity().camera, "camera");
        assertTrue(camera.getParameters().getAutoWhiteBalanceLock());
        host.press("Linear tone map");
        host.press("Set white reference");
        // Under the linear tone map the same grey gives 128/255, about 0.502.
        assertEquals(128 / 255.0, host.activity().getPreferences(0).getFloat("ref_white_y", 0), 0.005);
        host.press("Clear reference colours");
        // Confirming the clear releases the white balance lock taken by the white reference.
        host.press("Yes");
        assertFalse(camera.getParameters().getAutoWhiteBalanceLock());
        assertNull(host.dialog());
    }
}
