package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.BandDevices;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.model.BtDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ConnectedDeviceActivity for D155 (type 2, Mili1sProfile) and D156 (type 5, D156Profile), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BandBConnectedTest {
    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    private StandInDevice band(String name, String address, int rssi, int hardware, int firmware, int level) {
        StandInDevice d = BandDevices.mili(name, address, rssi,
                BandDevices.deviceInfo(hardware, 0x01000000, firmware), BandDevices.battery(level));
        devices.add(d);
        return d;
    }

    /** A D155 or D156 whose versions match their type. */
    private StandInDevice band(int type, String address) {
        return type == 2 ? band("D155", address, -50, 4, 0x04010203, 77) : band("AF-D156", address, -50, 9, 0x06000102, 64);
    }

    /** Scan, auto-connect at the end of the scan, and the connected-device screen it opens. */
    private ConnectedDeviceActivity connect(int type, StandInDevice device) {
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, -1, device, 100);
        screens.add(c);
        return c.get();
    }

    private static boolean red(TextView tv) {
        // The instanceof test comes first, so a view with no or another background counts as not
        // red instead of throwing.
        return tv.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) tv.getBackground()).getColor() == tv.getResources().getColor(R.color.test_fail);
    }

    @Test
    public void summaryShowsWhatTheProfileReadAndMarksMismatchesRed() {
        ConnectedDeviceActivity screen = connect(2, band("D155", "C8:0F:10:00:01:55", -50, 4, 0x04010203, 77));
        TextView tv = screen.findViewById(R.id.device_tv);
        assertEquals("C8:0F:10:00:01:55 (-50dB)\n电量:\t77%\n固件:  4.1.2.3\n硬件： 4", tv.getText().toString());
        assertFalse(red(tv));

        // weak signal alone: red; the D156 factory MAC from the first 4 bytes of the device ID
        screen = connect(5, band("AF-D156", "C8:0F:10:00:01:56", -80, 9, 0x06000102, 64));
        tv = screen.findViewById(R.id.device_tv);
        // The factory MAC line appears for type 5 only. The versions match, yet -80 dB alone turns
        // the summary red.
        assertEquals("C8:0F:10:00:01:56 (-80dB)\n电量:\t64%\n固件:  6.0.1.2\n硬件： 9"
                + "\n出厂MAC：88:0F:10:17:20:51", tv.getText().toString());
        assertTrue(red(tv));

        // good signal, firmware and hardware of another type: marked and red
        screen = connect(5, band("AF-D156", "C8:0F:10:00:01:57", -50, 4, 0x05000001, 64));
        tv = screen.findViewById(R.id.device_tv);
        assertTrue(tv.getText().toString(),
                tv.getText().toString().contains("固件:  5.0.0.1(固件版本不匹配)\n硬件： 4(硬件版本不匹配)"));
        assertTrue(red(tv));
    }

    @Test
    public void startTestOpensTheTypesTestScreenByButtonOrInFactoryModeByItself() {
        // factory mode (the default): type 2 goes on to its test screen after 500 ms
        ConnectedDeviceActivity screen = connect(2, band(2, "C8:0F:10:00:02:55"));
        // Read while the screen is still shown, to compare with the title the test screen
        // displays.
        String title = AppSession.text(screen, R.id.device_tv);
        // At 400 ms nothing has started; 200 ms more pass the 500 ms mark, the type 2 test screen
        // opens and this screen finishes.
        AppSession.idle(400);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        AppSession.idle(200);
        ActivityController<Mili1sTestActivity> d155 = AppSession.next(screen, Mili1sTestActivity.class);
        screens.add(d155);
        assertTrue(screen.isFinishing());
        assertEquals(title, AppSession.text(d155.get(), R.id.d157_title_tv));
        assertExtras(d155.get().getIntent(), 2, "C8:0F:10:00:02:55", title, "4.1.2.3");

        // factory mode off: type 5 stays until the start button opens its test screen
        Keeper.keepFactoryMode(false);
        screen = connect(5, band(5, "C8:0F:10:00:02:56"));
        title = AppSession.text(screen, R.id.device_tv);
        // A full second with no start shows nothing opens without the button.
        AppSession.idle(1000);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        screen.findViewById(R.id.start_test_btn).performClick();
        ActivityController<D156TestActivity> d156 = AppSession.next(screen, D156TestActivity.class);
        screens.add(d156);
        assertEquals(title, AppSession.text(d156.get(), R.id.d156_title));
        assertExtras(d156.get().getIntent(), 5, "C8:0F:10:00:02:56", title, "6.0.1.2");
    }

    private static void assertExtras(Intent it, int type, String address, String title, String fw) {
        BtDevice device = it.getParcelableExtra("KEY_DEVICE");
        assertEquals(address, device.getAddress());
        // The signal must still be -50, the value both helper bands were built with.
        assertEquals(-50, device.signal);
        assertEquals(type, it.getIntExtra("KEY_PROFILE_TYPE", -1));
        assertEquals(title, it.getStringExtra("KEY_TITLE"));
        assertEquals(fw, it.getStringExtra("KEY_FW_VERSION"));
    }

    @Test
    public void factoryResetReachesTheDeviceAndShowsTheResult() {
        // Factory mode off keeps the screen from moving on to the test screen, so finishing can
        // only come from the reset.
        Keeper.keepFactoryMode(false);
        StandInDevice d155 = band(2, "C8:0F:10:00:03:55");
        ConnectedDeviceActivity screen = connect(2, d155);
        // For type 2 the write and toast are checked right after the click, with no wait.
        screen.findViewById(R.id.factory_reset_btn).performClick();
        assertArrayEquals(new byte[]{0x09}, BandAConnectedTest.last(d155.written(ID156Profile.UUID_CHARACTERISTIC_CONTROL_POINT)));
        assertEquals("恢复出厂设置成功", AppSession.toast());
        assertTrue(screen.isFinishing());

        // the D156 refuses the write: failure text, the screen stays for another try
        StandInDevice d156 = band(5, "C8:0F:10:00:03:56");
        screen = connect(5, d156);
        // A non-zero write status (257) makes the GATT write fail: nothing is recorded on the
        // control point, the failure toast shows and the screen stays.
        shadowOf(d156.gatt()).setWriteCharacteristicResult(257);
        screen.findViewById(R.id.factory_reset_btn).performClick();
        assertTrue(d156.written(ID156Profile.UUID_CHARACTERISTIC_CONTROL_POINT).isEmpty());
        assertEquals("恢复出厂设置失败", AppSession.toast());
        assertFalse(screen.isFinishing());
        // Status 0 lets writes succeed again; the second tap on the same screen then sends 0x09
        // and finishes it.
        shadowOf(d156.gatt()).setWriteCharacteristicResult(0);
        screen.findViewById(R.id.factory_reset_btn).performClick();
        assertArrayEquals(new byte[]{0x09}, BandAConnectedTest.last(d156.written(ID156Profile.UUID_CHARACTERISTIC_CONTROL_POINT)));
        assertEquals("恢复出厂设置成功", AppSession.toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDroppedDeviceClosesTheProfileAndEndsTheScreen() {
        // With factory mode off, finishing can only come from the drop.
        Keeper.keepFactoryMode(false);
        for (int type : new int[]{2, 5}) {
            // Addresses end in 52 and 55 from the type, so the two bands differ.
            StandInDevice device = band(type, "C8:0F:10:00:04:5" + type);
            ConnectedDeviceActivity screen = connect(type, device);
            assertFalse(screen.isFinishing());
            device.drop();
            StandInDevice.waitFor(screen::isFinishing, AppSession.TIMEOUT_MS);
            // The GATT close may come after the screen finishes, so it is polled on its own.
            StandInDevice.waitFor(() -> shadowOf(device.gatt()).isClosed(), AppSession.TIMEOUT_MS);
        }
    }
}
