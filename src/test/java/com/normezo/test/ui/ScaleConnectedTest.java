package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.ScaleDevices;
import com.normezo.test.bluetooth.profile.d153.ID153Profile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.model.BtDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connected-device screen for the scales, D152 (type 1) and D153 (type 6), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScaleConnectedTest {
    private final ScaleApp app = new ScaleApp();

    @After
    public void tearDown() {
        app.close();
    }

    private StandInDevice d152(String address, int rssi, String software) {
        return app.device(ScaleDevices.d152("MI_SCALE", address, rssi, software, new byte[]{0x03, 0x00}));
    }

    private StandInDevice d153(String address, int rssi, String software, String hardware) {
        return app.device(ScaleDevices.d153("MI_SCALE", address, rssi, software, hardware, new byte[]{0x03, 0x01}));
    }

    @Test
    public void summaryShowsWhatTheScaleProfilesRead() {
        ConnectedDeviceActivity d153 = app.connect(6, d153("C8:0F:10:00:06:01", -50, "V0.1.2-b7", "H3"));
        TextView tv = d153.findViewById(R.id.device_tv);
        String text = tv.getText().toString();
        // The summary opens with the address and the RSSI in dB.
        assertTrue(text, text.startsWith("C8:0F:10:00:06:01 (-50dB)"));
        // The -b7 suffix isn't shown: V0.1.2-b7 appears as V0.1.2, and the hardware follows on its
        // own line.
        assertTrue(text, text.contains("固件:  V0.1.2\n硬件： H3"));
        assertFalse(text, text.contains(d153.getString(R.string.not_match)));
        // A D153 at -50 doesn't get the fail color as its summary background.
        assertTrue(ScaleApp.background(tv) != ScaleApp.color(d153, R.color.test_fail));

        // D152: the version read from 2A28; a signal under the threshold (65) shows in red
        ConnectedDeviceActivity d152 = app.connect(1, d152("C8:0F:10:00:01:01", -80, "V0.3.9"));
        tv = d152.findViewById(R.id.device_tv);
        text = tv.getText().toString();
        assertTrue(text, text.startsWith("C8:0F:10:00:01:01 (-80dB)"));
        assertTrue(text, text.contains("固件:  V0.3.9"));
        // At -80 the whole summary view takes the fail color as its background.
        assertEquals(ScaleApp.color(d152, R.color.test_fail), ScaleApp.background(tv));
    }

    @Test
    public void startTestOpensTheScaleTestScreenWithItsExtras() {
        ConnectedDeviceActivity connected = app.connect(1, d152("C8:0F:10:00:01:02", -50, "V0.3.9"));
        // The summary text is kept to compare with the title the test screen shows.
        String title = AppSession.text(connected, R.id.device_tv);
        connected.findViewById(R.id.start_test_btn).performClick();
        WeightTestActivity weight = app.open(connected, WeightTestActivity.class);
        assertExtras(weight, "C8:0F:10:00:01:02", title, "V0.3.9");
        // Pressing start-test finishes the connected screen.
        assertTrue(connected.isFinishing());

        connected = app.connect(6, d153("C8:0F:10:00:06:02", -50, "V0.0.7", "H1"));
        title = AppSession.text(connected, R.id.device_tv);
        connected.findViewById(R.id.start_test_btn).performClick();
        D153TestActivity d153 = app.open(connected, D153TestActivity.class);
        assertExtras(d153, "C8:0F:10:00:06:02", title, "V0.0.7");
        assertTrue(connected.isFinishing());
    }

    private static void assertExtras(Activity test, String address, String title, String fw) {
        Intent it = test.getIntent();
        // The device extra carries the address, and the firmware extra is the version as read.
        assertEquals(address, ((BtDevice) it.getParcelableExtra("KEY_DEVICE")).getAddress());
        assertEquals(fw, it.getStringExtra("KEY_FW_VERSION"));
        assertEquals(title, AppSession.text(test, R.id.test_device_title));
        // The test screen stays open after setup.
        assertFalse(test.isFinishing());
    }

    @Test
    public void calibrationReachesTheD153() {
        StandInDevice scale = d153("C8:0F:10:00:06:03", -50, "V0.0.7", "H1");
        ConnectedDeviceActivity connected = app.connect(6, scale);
        View button = connected.findViewById(R.id.start_demarcate_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ScaleApp.waitFor(() -> !scale.written(ID153Profile.UUID_CHARACTERISTIC_ECF).isEmpty());
        // The first ECF write is the calibration command 06 05 00 00; after it the button stays
        // disabled.
        assertArrayEquals(new byte[]{0x06, 0x05, 0x00, 0x00}, scale.written(ID153Profile.UUID_CHARACTERISTIC_ECF).get(0));
        assertFalse(button.isEnabled());
    }

    @Test
    public void disconnectClosesTheProfileAndEndsTheScreen() {
        for (int type : new int[]{1, 6}) {
            StandInDevice scale = type == 1 ? d152("C8:0F:10:00:01:04", -50, "V0.3.9")
                    : d153("C8:0F:10:00:06:04", -50, "V0.0.7", "H1");
            ConnectedDeviceActivity connected = app.connect(type, scale);
            assertTrue(scale.isConnected());
            scale.drop();
            ScaleApp.waitFor(connected::isFinishing);
            assertTrue("type " + type, shadowOf(scale.gatt()).isClosed());
        }
    }
}
