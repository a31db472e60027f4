/*
 * Drives the connected-device screen for running shoes through the app's own scan-and-connect
 * path, using StandInDevice shoes in place of hardware. Each test builds a shoe with a type, name,
 * address, RSSI, firmware and hardware version, and opens the screen through connect. It then
 * checks one of three things: the summary text, the hand-off to the shoe test screen, or the
 * teardown when the link drops. Every device and screen opened is recorded in the two lists, so
 * closeAll shuts them down after each test even when an assertion fails midway.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.ShoesDevices;
import com.normezo.test.device.StandInDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoesConnectedTest {
    /**
     * Filled by connect and by the tests, then handed to AppSession.closeAll together with screens
     * after each test.
     */
    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /** Scan, connect the shoe, and open the connected-device screen as the app does. */
    private ConnectedDeviceActivity connect(int type, StandInDevice shoe) {
        // The shoe is recorded before connecting, so it is still closed after the test if
        // AppSession.connect throws.
        devices.add(shoe);
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, -1, shoe);
        screens.add(c);
        return c.get();
    }

    private static int background(TextView tv) {
        // This only works while the view's background is a ColorDrawable; any other drawable makes
        // the cast throw.
        return ((ColorDrawable) tv.getBackground()).getColor();
    }

    @Test
    public void summaryShowsAddressRssiAndVersionsInRedOnMismatch() {
        // type, firmware, hardware, rssi, matches
        Object[][] cases = {
                {3, "v0.1.2", "2", -50, true},
                {8, "v2.0.7", "0a", -50, true},
                {9, "v3.1.0", "0b", -50, true},
                {10, "V4.0.1", "0d", -50, true},
                {8, "v3.0.7", "0a", -50, false},
                {9, "v3.1.0", "0a", -50, false},
                {10, "v4.0.1", "0d", -70, false},
        };
        int n = 0;
        for (Object[] c : cases) {
            // The counter gives each row its own device address; the single-digit suffix keeps the
            // address well formed only for up to ten rows. For example, the first row connects to
            // C8:0F:10:00:01:00, so its summary must start with "C8:0F:10:00:01:00 (-50dB)".
            String address = "C8:0F:10:00:01:0" + n++;
            ConnectedDeviceActivity screen = connect((Integer) c[0],
                    ShoesDevices.shoe((Integer) c[0], "Shoe", address, (Integer) c[3], (String) c[1], (String) c[2]));
            TextView tv = screen.findViewById(R.id.device_tv);
            String summary = tv.getText().toString();
            assertTrue(summary, summary.startsWith(address + " (" + c[3] + "dB)"));
            assertTrue(summary, summary.contains("固件:  " + c[1]));
            assertTrue(summary, summary.contains("硬件： " + c[2]));
            int red = screen.getResources().getColor(R.color.test_fail);
            // Matching rows must show no 不匹配 marker and a background other than the fail color;
            // mismatched rows are only checked for the fail color. Each mismatched row differs
            // from the matching row of its type: in firmware for type 8, in hardware for type 9,
            // and for type 10 in both the case of the leading V and the RSSI.
            if ((Boolean) c[4]) {
                assertFalse(summary, summary.contains("不匹配"));
                assertTrue(summary, background(tv) != red);
            } else {
                assertEquals(summary, red, background(tv));
            }
        }
    }

    @Test
    public void startTestOpensTheShoesScreenByButtonOrByItselfInFactoryMode() {
        // factory mode (the default): the screen forwards by itself after 500 ms
        ConnectedDeviceActivity screen = connect(3, ShoesDevices.shoe(3, "D157", "C8:0F:10:00:02:01", -50, "v0.1.2", "2"));
        assertFalse(screen.isFinishing());
        // Idling 600 ms passes the 500 ms delay, after which the screen has finished and started
        // the shoe test screen.
        AppSession.idle(600);
        assertTrue(screen.isFinishing());
        ActivityController<LNShoesTestActivity> test = AppSession.next(screen, LNShoesTestActivity.class);
        screens.add(test);
        assertEquals("D157：C8:0F:10:00:02:01\n信号强度：-50dB\n固件版本：v0.1.2\n",
                AppSession.text(test.get(), R.id.d157_title_tv));

        // otherwise the start button opens it
        Keeper.keepFactoryMode(false);
        screen = connect(9, ShoesDevices.shoe(9, "HM07", "C8:0F:10:00:02:02", -55, "v3.1.0", "0b"));
        AppSession.idle(600);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.start_test_btn).performClick();
        test = AppSession.next(screen, LNShoesTestActivity.class);
        screens.add(test);
        assertEquals("HM07：C8:0F:10:00:02:02\n信号强度：-55dB\n固件版本：v3.1.0\n",
                AppSession.text(test.get(), R.id.d157_title_tv));
        // The profile type travels to the test screen as the KEY_PROFILE_TYPE extra; a result of
        // -1 would mean the extra is absent.
        assertEquals(9, test.get().getIntent().getIntExtra("KEY_PROFILE_TYPE", -1));
    }

    @Test
    public void deviceDropClosesTheProfileAndEndsTheScreen() {
        Keeper.keepFactoryMode(false);
        StandInDevice shoe = ShoesDevices.shoe(8, "HM05", "C8:0F:10:00:03:01", -50, "v2.0.7", "0a");
        ConnectedDeviceActivity screen = connect(8, shoe);
        assertFalse(screen.isFinishing());
        shoe.drop();
        // The drop is handled off the test thread, so this polls until the screen finishes, up to
        // the timeout, before checking that the GATT client was closed.
        StandInDevice.waitFor(screen::isFinishing, AppSession.TIMEOUT_MS);
        assertTrue(shadowOf(shoe.gatt()).isClosed());
    }
}
