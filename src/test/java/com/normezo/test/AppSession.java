/*
 * Stands the app up under Robolectric and moves it along from one screen to the next the way a
 * user would. start() resets the event bus, enables the adapter, makes media playable, saves the
 * device type and builds MainActivity. countdown() and scanEnds() then move the paused main
 * looper's clock past the search delay and the scan time read from Keeper. next() waits for the
 * launch intent and builds the screen it names. The static helpers read back text, colors, toasts
 * and result files, and closeAll() with settle() tears a test down so that late events do not leak
 * into the next one.
 */
package com.normezo.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.test.device.StandInDevice;
import com.normezo.test.ui.ConnectedDeviceActivity;
import com.normezo.test.ui.MainActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a user starts it, under Robolectric: SeftTestApp has run, MainActivity starts with the
 * saved device type, and each screen is opened from the intent the screen before it started.
 * Used by the tests and by AppRun; the main looper is pumped here while the profiles' threads work.
 */
public final class AppSession {
    /**
     * Wall-clock bound handed to every StandInDevice.waitFor call in this class, in milliseconds.
     */
    public static final long TIMEOUT_MS = 10000;

    /**
     * Controller of the launcher screen; next() and the connect helpers read its activity to find
     * the intents it starts.
     */
    public final ActivityController<MainActivity> main;

    private AppSession(ActivityController<MainActivity> main) {
        this.main = main;
    }

    /** Bluetooth on, the beep playable, the type saved, then the launcher screen. */
    public static AppSession start(int type, int subType) {
        // EventBus outlives the app between tests: start each session with a fresh bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // MediaInfo(100, 0) gives every data source a 100 ms duration and no preparation delay, so
        // any sound the app loads is known to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The type and sub type must be saved before MainActivity is built below, because the
        // screen reads the saved type when it starts.
        Keeper.keepProfileType(type);
        Keeper.keepSubProfileType(subType);
        // setup() drives the activity through create, start, resume and visible, so the screen is
        // running when the session is returned.
        return new AppSession(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * The app started for the type, the device advertising, scanned and auto-connected at the end of
     * the scan: the ConnectedDeviceActivity it opens (the test destroys it).
     */
    public static ActivityController<ConnectedDeviceActivity> connect(int type, int subType, StandInDevice device) {
        // Zero means no extra looper time between advertising and the end of the scan.
        return connect(type, subType, device, 0);
    }

    /** As connect(type, subType, device), with the looper run on {@code afterAdvertiseMs} once it advertises. */
    public static ActivityController<ConnectedDeviceActivity> connect(int type, int subType, StandInDevice device,
            long afterAdvertiseMs) {
        AppSession app = start(type, subType);
        // The countdown runs first so the scan is already going when the device starts advertising
        // and can be found in it.
        app.countdown();
        device.advertise();
        if (afterAdvertiseMs > 0) {
            // The extra time passes before scanEnds(), so the scan still spans the full scan time
            // counted from this point.
            idle(afterAdvertiseMs);
        }
        app.scanEnds();
        // Auto-connect at the end of the scan makes MainActivity start ConnectedDeviceActivity;
        // next() waits for that intent and builds the screen from it.
        return next(app.main.get(), ConnectedDeviceActivity.class);
    }

    /**
     * Destroys the screens a test opened that are still there (MainActivity is never destroyed), closes
     * the stand-ins, then settles.
     */
    public static void closeAll(List<? extends ActivityController<?>> screens, List<StandInDevice> devices) {
        for (ActivityController<?> c : screens) {
            // Screens the test already finished itself are skipped.
            if (!c.get().isDestroyed()) {
                // Teardown follows the normal lifecycle order of pause, stop and destroy.
                c.pause().stop().destroy();
            }
        }
        for (StandInDevice d : devices) {
            d.close();
        }
        settle();
    }

    /**
     * Gives the profiles' threads a moment to post what closing set off (a disconnect reaching
     * MainActivity) and runs it here, so that none of it lands in the next test.
     */
    public static void settle() {
        // The deadline is wall time, not looper time: the condition ignores the app and turns true
        // only 100 ms after the call, so waitFor always spends at least that long.
        long end = System.currentTimeMillis() + 100;
        StandInDevice.waitFor(() -> System.currentTimeMillis() > end, TIMEOUT_MS);
    }

    public static void idle(long ms) {
        // idleFor moves the paused main looper's clock ahead by ms and runs every task that falls
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Past the countdown: the scan is running. */
    public void countdown() {
        // Keeper holds the delay in seconds, and 500 ms is added as a margin past the countdown;
        // for example, a 3 s delay idles 3500 ms.
        idle(Keeper.readSearchDelayTime() * 1000L + 500);
    }

    /** Past the scan time: the strongest device is being connected. */
    public void scanEnds() {
        // The scan time is also in seconds; the default of 30 idles 30000 ms of looper time.
        idle(Keeper.readScanTime() * 1000L);
    }

    /** Pumps the looper, its clock moved on in 50 ms steps (animations, progress polls), until cond holds. */
    public static void advanceUntil(BooleanSupplier cond) {
        // Each poll moves the looper clock 50 ms, so looper time can run far beyond TIMEOUT_MS
        // while the wall-clock bound holds.
        StandInDevice.waitFor(() -> {
            idle(50);
            return cond.getAsBoolean();
        }, TIMEOUT_MS);
    }

    /** Waits until {@code from} starts an activity of {@code type}, then starts that screen. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        StandInDevice.waitFor(() -> {
            // peek leaves the intent queued; only the matching intent is taken, by
            // getNextStartedActivity below.
            Intent started = shadow.peekNextStartedActivity();
            // Matching is by the component's class name.
            return started != null && type.getName().equals(started.getComponent().getClassName());
        }, TIMEOUT_MS);
        // The screen is built from the very intent that was started, so the extras it carries
        // reach the new activity.
        return Robolectric.buildActivity(type, shadow.getNextStartedActivity()).setup();
    }

    public static String text(Activity activity, int id) {
        // The view must be a TextView; a cast error means the id points at some other kind of
        // view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view shows the text on a background of the color resource {@code colorId}. */
    public static void assertTextAndColor(Activity screen, int id, String text, int colorId) {
        View view = screen.findViewById(id);
        assertEquals(text, text(screen, id));
        // The expected color is resolved from the resource, and the background must be a
        // ColorDrawable or the cast fails the test.
        assertEquals(screen.getResources().getColor(colorId), ((ColorDrawable) view.getBackground()).getColor());
    }

    /** The text of the latest toast (null before any): CustomToast's or Toast.makeText's. */
    public static String toast() {
        Toast latest = ShadowToast.getLatestToast();
        return latest == null ? null : toastText(latest);
    }

    /** The texts of the toasts shown so far, in order. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // String.valueOf turns a null text into "null", so each toast keeps its own place in
            // the list.
            texts.add(String.valueOf(toastText(t)));
        }
        return texts;
    }

    /** Waits until the toast with this text is shown after the first {@code after} toasts. */
    public static void waitForToast(String text, int after) {
        StandInDevice.waitFor(() -> {
            List<String> t = toasts();
            // Only toasts after the first `after` count; with 3 shown and after = 2 only the third
            // is checked, and an after past the end checks an empty tail and keeps waiting.
            return t.subList(Math.min(after, t.size()), t.size()).contains(text);
        }, TIMEOUT_MS);
    }

    /** CustomToast's text is the first child of its view; a plain toast keeps Toast.makeText's text. */
    private static String toastText(Toast toast) {
        View v = toast.getView();
        // The first-child rule holds only when child 0 of the view is a TextView.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView) {
            return ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
        }
        // A plain toast's text lives in the shadow's private "text" field and is read by
        // reflection.
        return ReflectionHelpers.getField(shadowOf(toast), "text");
    }

    /** The content of a file the app wrote on external storage (the results files), "" if there is none. */
    public static String readFile(String name) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // A missing file yields "" instead of an exception; the contents are decoded as UTF-8.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
