package com.normezo.test;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.test.device.StandInDevice;
import com.normezo.test.ui.ConnectedDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What the MIP/ECG tests share: the app's start up to the connected-device screen, and the toasts shown. */
public final class MipSessions {

    /** The app started for the type, the device advertising, scanned and connected: its ConnectedDeviceActivity. */
    public static ActivityController<ConnectedDeviceActivity> connect(int type, int subType, StandInDevice device) {
        AppSession app = AppSession.start(type, subType);
        app.countdown();
        device.advertise();
        app.scanEnds();
        return AppSession.next(app.main.get(), ConnectedDeviceActivity.class);
    }

    /** The texts of the toasts shown so far, in order (CustomToast's text is the first child of its view). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = t.getView();
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView) {
                texts.add(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString());
            } else {
                Object text = ReflectionHelpers.getField(shadowOf(t), "text"); // Toast.makeText's text
                texts.add(String.valueOf(text));
            }
        }
        return texts;
    }

    /** Waits until the toast with this text is shown after the first {@code after} toasts. */
    public static void waitForToast(String text, int after) {
        StandInDevice.waitFor(() -> {
            List<String> t = toasts();
            return t.subList(Math.min(after, t.size()), t.size()).contains(text);
        }, AppSession.TIMEOUT_MS);
    }

    private MipSessions() {
    }
}
