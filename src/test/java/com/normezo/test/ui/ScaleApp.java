package com.normezo.test.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.device.StandInDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/** The scale screens of the tests, opened the way the app opens them; close() ends them and the stand-ins. */
final class ScaleApp {
    private final List<StandInDevice> mDevices = new ArrayList<>();
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    StandInDevice device(StandInDevice d) {
        mDevices.add(d);
        return d;
    }

    /** The app's start with the type saved: countdown, the stand-in advertises, scan end, auto-connect. */
    ConnectedDeviceActivity connect(int type, StandInDevice device) {
        device(device);
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, -1, device);
        mScreens.add(c);
        return c.get();
    }

    /** Connect, then the start-test button. */
    <T extends Activity> T test(int type, StandInDevice device, Class<T> screen) {
        ConnectedDeviceActivity connected = connect(type, device);
        connected.findViewById(R.id.start_test_btn).performClick();
        return open(connected, screen);
    }

    /** The screen {@code from} started, built from its intent. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        ActivityController<T> c = AppSession.next(from, type);
        mScreens.add(c);
        return c.get();
    }

    void close() {
        AppSession.closeAll(mScreens, mDevices);
    }

    static void waitFor(BooleanSupplier cond) {
        StandInDevice.waitFor(cond, AppSession.TIMEOUT_MS);
    }

    static int background(View v) {
        Drawable d = v.getBackground();
        // Gives 0 for any background that isn't a ColorDrawable, including none, so such a view
        // never equals a nonzero color.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    static int color(Activity a, int id) {
        // Resolves the color through the activity's resources with the one-argument getColor.
        return a.getResources().getColor(id);
    }
}
