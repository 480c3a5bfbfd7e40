/*
 * The host side of the start: Robolectric plays Android for the real CalibrateActivity, and this
 * class plays the phone's user and surroundings. It launches the activity as Android would,
 * carries out typed actions (a menu item, button or dialog button by the label it shows; a device
 * connecting, the colour on show, a link drop, a rotation, a start under other conditions), lets
 * the main looper and the worker threads settle, and tells what the screen then shows.
 */
package com.elmera.colorimeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Host {
    private static final long QUIET_MILLIS = 200;
    private static final long SETTLE_LIMIT_MILLIS = 10000;
    private static final String[] REQUEST_ANSWERS = {"Allow", "Deny"};

    private final PrintStream out;
    private ActivityController<CalibrateActivity> controller;
    private boolean alive;
    private boolean resumed;
    private StandInDevice device;
    /** The open request to turn Bluetooth on, if any. */
    private ShadowActivity.IntentForResult enableRequest;
    private int toastsTold;
    final List<String> toasts = new ArrayList<>();
    final List<Intent> opened = new ArrayList<>();

    public Host(PrintStream out) {
        this.out = out;
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        ShadowHostCamera.reset();
        ShadowRadioAdapter.forgetServerSocket();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public CalibrateActivity activity() {
        return controller.get();
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Launches the app as Android would: it is created and, unless that finished it, started,
     * resumed and shown.
     */
    public void launch() {
        controller = Robolectric.buildActivity(CalibrateActivity.class).create();
        alive = true;
        if (!activity().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            resumed = true;
        }
        settle();
    }

    /** Closes the app as Android does once it has finished: paused, stopped and destroyed. */
    public void close() {
        if (resumed) {
            controller.pause().stop();
            resumed = false;
        }
        if (alive) {
            controller.destroy();
            alive = false;
            enableRequest = null;
        }
    }

    /**
     * Starts the app afresh; the condition is one of no-bluetooth, bluetooth-off, no-camera and
     * no-wb-lock, or empty for none. The camera conditions last until the next start.
     */
    public void restart(String condition) {
        close();
        ShadowBluetoothAdapter.setIsBluetoothSupported(!condition.equals("no-bluetooth"));
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!condition.equals("bluetooth-off"));
        }
        ShadowHostCamera.setPresent(!condition.equals("no-camera"));
        ShadowHostCamera.setWhiteBalanceLockSupported(!condition.equals("no-wb-lock"));
        launch();
    }

    /** Rotates the phone: Android recreates the activity. */
    public void rotate() {
        controller.recreate();
        settle();
    }

    /**
     * The device to be calibrated connects; version is dotted, as 2.1.0.0.0. ending is 0, or 0xF4
     * or 0xF5 to answer the start packet with; holdBefore is the patch it waits at, or -1.
     */
    public StandInDevice connectDevice(String version, String label, int calibrationType, int mode,
                                       int ending, String endingText, int holdBefore) {
        device = new StandInDevice(version, label, calibrationType, mode, ending, endingText, holdBefore,
                out);
        device.connect();
        settle();
        return device;
    }

    /** The Bluetooth link drops: the device loses it and Android tells the app. */
    public void dropLink() throws IOException {
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (device != null) {
            device.drop();
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.remote);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        settle();
    }

    /**
     * Carries out one typed action, lets everything settle and prints what the screen shows.
     */
    public void perform(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        String action = line.trim().toLowerCase(Locale.ROOT);
        if (!alive && !words[0].equalsIgnoreCase("start")) {
            out.println("the app has closed: start opens it again");
            return;
        } else if (action.equals("menu")) {
            printMenu(menu(), "");
            return;
        } else if (action.startsWith("device connects ") && words.length >= 6) {
            int ending = words.length > 6 && words[6].equalsIgnoreCase("file-exists") ? 0xF4
                    : words.length > 6 && words[6].equalsIgnoreCase("incompatible") ? 0xF5 : 0;
            String text = String.join(" ", Arrays.asList(words).subList(Math.min(words.length, 7), words.length));
            int hold = words.length > 7 && words[6].equalsIgnoreCase("hold-after") ? Integer.parseInt(words[7]) : -1;
            connectDevice(words[2], words[3], Integer.parseInt(words[4]), Integer.parseInt(words[5]), ending, text, hold);
        } else if (action.equals("device continue") && device != null) {
            device.proceed();
        } else if (action.startsWith("colour ") && words.length == 4) {
            ShadowHostCamera.showColour(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        } else if (action.equals("link drop")) {
            dropLink();
        } else if (action.equals("rotate")) {
            rotate();
        } else if (words[0].equalsIgnoreCase("start")) {
            restart(words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "");
        } else if (!press(line.trim())) {
            out.println("nothing on the screen is labelled \"" + line.trim() + "\"");
        }
        settle();
        out.print(screen());
    }

    /**
     * Taps what shows the label: the answer to the Bluetooth request or a button of the dialog on
     * show while there is one, else a button of the screen or a menu item. False when nothing
     * tappable shows it.
     */
    public boolean press(String label) {
        if (enableRequest != null) {
            for (String answer : REQUEST_ANSWERS) {
                if (answer.equalsIgnoreCase(label)) {
                    boolean allow = answer.equals("Allow");
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
                    shadowOf(activity()).receiveResult(enableRequest.intent,
                            allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    enableRequest = null;
                    settle();
                    return true;
                }
            }
            return false;
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && label.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                    settle();
                    return true;
                }
            }
            // The dialog on show keeps the screen behind it from being tapped.
            return false;
        }
        if (!alive) {
            return false;
        }
        Button button = button(label);
        if (button != null) {
            if (button.isEnabled()) {
                button.performClick();
                settle();
            } else {
                out.println(button.getText() + " is disabled");
            }
            return true;
        }
        MenuItem item = menuItem(menu(), label);
        if (item != null) {
            if (item.isEnabled()) {
                menu().performIdentifierAction(item.getItemId(), 0);
                settle();
            } else {
                out.println(item.getTitle() + " is disabled");
            }
            return true;
        }
        return false;
    }

    /** The options menu the window built for the action bar. */
    Menu menu() {
        if (!alive) {
            return null;
        }
        Object panel = ReflectionHelpers.callInstanceMethod(activity().getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return panel == null ? null : (Menu) ReflectionHelpers.getField(panel, "menu");
    }

    /** The item titled label, looked for in the submenus of enabled items too. */
    static MenuItem menuItem(Menu menu, String label) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu() && item.isEnabled()) {
                MenuItem inner = menuItem(item.getSubMenu(), label);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private void printMenu(Menu menu, String indent) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.println(indent + "menu: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)")
                    + (item.isCheckable() ? item.isChecked() ? " [x]" : " [ ]" : ""));
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }

    public Button button(String label) {
        return button(activity().getWindow().getDecorView(), label);
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && view.isShown() && label.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button button = button(group.getChildAt(i), label);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The text of the text views in view. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The alert dialog the app shows, or null. */
    public AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; alive && i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && context == activity()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    public String subtitle() {
        ActionBar bar = activity().getActionBar();
        return bar == null || bar.getSubtitle() == null ? "" : bar.getSubtitle().toString();
    }

    public int progress() {
        return activity().progressBar.getProgress();
    }

    /**
     * Runs the main looper until it, the stand-in device and the app's worker threads have been
     * quiet for a while; then takes note of the toasts and the activities the app started.
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = System.currentTimeMillis();
        long quietSince = now;
        long limit = now + SETTLE_LIMIT_MILLIS;
        while (now < limit && now - quietSince < QUIET_MILLIS) {
            boolean working = !main.isIdle() || device != null && device.busy || appThreadWorking();
            main.idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            now = System.currentTimeMillis();
            if (working) {
                quietSince = now;
            }
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : shown.subList(toasts.size(), shown.size())) {
            toasts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        if (alive) {
            ShadowActivity activity = shadowOf(activity());
            for (ShadowActivity.IntentForResult request; (request = activity.getNextStartedActivityForResult()) != null; ) {
                if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
                    enableRequest = request;
                }
            }
            for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
                if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                    opened.add(intent);
                    out.println("opens: " + intent.getData());
                }
            }
            if (activity().isFinishing()) {
                close();
            }
        }
    }

    /** Whether a thread other than this one runs the activity's measurement or clearing work. */
    private static boolean appThreadWorking() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(CalibrateActivity.class.getName() + "$")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** What the screen shows: title bar, buttons and progress, new toasts, the dialog on show. */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        if (alive) {
            screen.append(String.format("screen: %s | Calibrate %s | Cancel %s | progress %d%n", subtitle(),
                    button("Calibrate").isEnabled() ? "enabled" : "disabled",
                    button("Cancel").isEnabled() ? "enabled" : "disabled", progress()));
        } else {
            screen.append("screen: the app has closed").append(System.lineSeparator());
        }
        for (String toast : toasts.subList(toastsTold, toasts.size())) {
            screen.append("toast: ").append(toast).append(System.lineSeparator());
        }
        toastsTold = toasts.size();
        AlertDialog dialog = dialog();
        if (dialog != null) {
            CharSequence message = shadowOf(dialog).getMessage();
            View custom = dialog.findViewById(android.R.id.custom);
            if ((message == null || message.length() == 0) && custom != null) {
                message = text(custom);
            }
            screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(message);
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    screen.append(" [").append(button.getText()).append(']');
                }
            }
            screen.append(System.lineSeparator());
        }
        if (enableRequest != null) {
            screen.append("request: An app wants to turn on Bluetooth [Allow] [Deny]").append(System.lineSeparator());
        }
        return screen.toString();
    }
}
