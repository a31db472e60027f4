package com.normezo.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.normezo.test.device.StandInDevice;
import com.normezo.test.ui.MainActivity;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a user starts it, under Robolectric: SeftTestApp has run, MainActivity starts with the
 * saved device type, and each screen is opened from the intent the screen before it started.
 * Used by the tests and by AppRun; the main looper is pumped here while the profiles' threads work.
 */
public final class AppSession {
    public static final long TIMEOUT_MS = 10000;

    public final ActivityController<MainActivity> main;

    private AppSession(ActivityController<MainActivity> main) {
        this.main = main;
    }

    /** Bluetooth on, the beep playable, the type saved, then the launcher screen. */
    public static AppSession start(int type, int subType) {
        // EventBus outlives the app between tests: start each session with a fresh bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Keeper.keepProfileType(type);
        Keeper.keepSubProfileType(subType);
        return new AppSession(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Past the countdown: the scan is running. */
    public void countdown() {
        idle(Keeper.readSearchDelayTime() * 1000L + 500);
    }

    /** Past the scan time: the strongest device is being connected. */
    public void scanEnds() {
        idle(Keeper.readScanTime() * 1000L);
    }

    /** Waits until {@code from} starts an activity of {@code type}, then starts that screen. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        StandInDevice.waitFor(() -> {
            Intent started = shadow.peekNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        }, TIMEOUT_MS);
        return Robolectric.buildActivity(type, shadow.getNextStartedActivity()).setup();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
