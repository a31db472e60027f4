package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.BandDevices;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.model.BtDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ConnectedDeviceActivity for the D150 (type 0) and D150-1A (type 4): J6, J7, J9, J11. */
@RunWith(RobolectricTestRunner.class)
public class BandAConnectedTest {
    /**
     * Characteristics the tests script or inspect; the firmware upgrade test reuses them through
     * this class.
     */
    static final UUID NOTIFICATION = IMili1aProfile.UUID_CHARACTERISTIC_NOTIFICATION;
    static final UUID USER_INFO = IMili1aProfile.UUID_CHARACTERISTIC_USER_INFO;
    static final UUID CONTROL_POINT = IMili1aProfile.UUID_CHARACTERISTIC_CONTROL_POINT;
    /** 1.0.9.30: type 0 shows the factory reset and start test buttons. */
    static final int D150_FW = 0x0100091E;
    /** 5.0.1.2: a D150-1A firmware. */
    static final int D1501A_FW = 0x05000102;

    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<StandInDevice> mDevices = new ArrayList<>();

    @After
    public void closeScreensAndDevices() {
        AppSession.closeAll(mScreens, mDevices);
    }

    /** A D150 (hardware 2) or D150-1A (hardware 8) with matching versions, 80% battery. */
    static StandInDevice band(List<StandInDevice> devices, int type, String address, int rssi) {
        // Hardware 2 for type 0 and 8 for any other type, each with its type's firmware, so the
        // summary shows no mismatch; band(devices, 4, addr, -50) reports hardware 8 and firmware
        // 5.0.1.2.
        StandInDevice d = BandDevices.mili("MI", address, rssi,
                BandDevices.deviceInfo(type == 0 ? 2 : 8, 0x01000000, type == 0 ? D150_FW : D1501A_FW),
                BandDevices.battery(80));
        // Recorded before returning so the After method closes it even when an assertion fails
        // midway.
        devices.add(d);
        return d;
    }

    /** The app's start up to the connected-device screen of the band. */
    static ConnectedDeviceActivity connect(List<ActivityController<?>> screens, int type, StandInDevice band) {
        // The returned controller is kept so the screen is destroyed after the test.
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, -1, band);
        screens.add(c);
        return c.get();
    }

    /** The screen of that type that {@code from} starts, kept in screens to be destroyed. */
    static <T extends Activity> T next(List<ActivityController<?>> screens, Activity from, Class<T> type) {
        ActivityController<T> c = AppSession.next(from, type);
        screens.add(c);
        return c.get();
    }

    /**
     * Casts the background to ColorDrawable, so this throws rather than answering false if the
     * view carries another drawable kind.
     */
    private static boolean red(ConnectedDeviceActivity a) {
        View v = a.findViewById(R.id.device_tv);
        return ((ColorDrawable) v.getBackground()).getColor() == a.getResources().getColor(R.color.test_fail);
    }

    @Test
    public void summaryShowsWhatTheProfileReadRedOnWeakSignalOrMismatch() {
        ConnectedDeviceActivity d150 = connect(mScreens, 0, band(mDevices, 0, "C8:0F:10:00:00:A1", -50));
        assertEquals("C8:0F:10:00:00:A1 (-50dB)\n电量:\t80%\n固件:  1.0.9.30\n硬件： 2",
                AppSession.text(d150, R.id.device_tv));
        assertFalse(red(d150));

        // Hardware 7 matches neither type, so the type 4 summary appends the mismatch mark and
        // turns red at a good signal.
        StandInDevice odd = BandDevices.mili("MI", "C8:0F:10:00:00:A2", -50,
                BandDevices.deviceInfo(7, 0x01000000, D1501A_FW), BandDevices.battery(55));
        mDevices.add(odd);
        ConnectedDeviceActivity d1501a = connect(mScreens, 4, odd);
        assertEquals("C8:0F:10:00:00:A2 (-50dB)\n电量:\t55%\n固件:  5.0.1.2\n硬件： 7(硬件版本不匹配)",
                AppSession.text(d1501a, R.id.device_tv));
        assertTrue(red(d1501a));

        // Matching versions but -70 dB: the weak signal alone makes the summary red, where -50
        // above did not.
        ConnectedDeviceActivity weak = connect(mScreens, 4, band(mDevices, 4, "C8:0F:10:00:00:A3", -70));
        assertEquals("C8:0F:10:00:00:A3 (-70dB)\n电量:\t80%\n固件:  5.0.1.2\n硬件： 8",
                AppSession.text(weak, R.id.device_tv));
        assertTrue(red(weak));
    }

    @Test
    public void startTestOpensTheTypesTestScreenWithItsExtras() {
        startTest(0, "C8:0F:10:00:00:B1", BraceletTestActivity.class, "1.0.9.30");
        startTest(4, "C8:0F:10:00:00:B2", Mili1ATestActivity.class, "5.0.1.2");
    }

    /**
     * Clicks start test and reads the intent it started. That intent must carry the device, the
     * profile type, the summary text as title and the firmware text, and the connected screen must
     * finish.
     */
    private void startTest(int type, String address, Class<?> screen, String fw) {
        ConnectedDeviceActivity connected = connect(mScreens, type, band(mDevices, type, address, -50));
        // Read before the click so the title extra can be compared with exactly what the screen
        // showed.
        String summary = AppSession.text(connected, R.id.device_tv);
        assertEquals(View.VISIBLE, connected.findViewById(R.id.start_test_btn).getVisibility());
        connected.findViewById(R.id.start_test_btn).performClick();
        Intent it = shadowOf(connected).getNextStartedActivity();
        assertEquals(screen.getName(), it.getComponent().getClassName());
        assertEquals(address, ((BtDevice) it.getParcelableExtra("KEY_DEVICE")).getAddress());
        assertEquals(type, it.getIntExtra("KEY_PROFILE_TYPE", -1));
        assertEquals(summary, it.getStringExtra("KEY_TITLE"));
        assertEquals(fw, it.getStringExtra("KEY_FW_VERSION"));
        assertTrue(connected.isFinishing());
    }

    @Test
    public void factoryResetSendsTheCommandAndShowsTheResult() {
        // type 0 pairs first: the band answers the user info with authentication success (5)
        StandInDevice d150 = band(mDevices, 0, "C8:0F:10:00:00:C1", -50)
                .onWrite(USER_INFO, null, NOTIFICATION, new byte[]{5});
        // Only the type 0 band has a scripted pairing reply; the type 4 band below has none and
        // still resets.
        reset(0, d150);
        // Exactly one user info write: the pairing step happens once before the reset command.
        assertEquals(1, d150.written(USER_INFO).size());
        reset(4, band(mDevices, 4, "C8:0F:10:00:00:C2", -50));
    }

    /**
     * Taps factory reset, waits for the screen to finish, then expects the single byte 0x09 as the
     * last control point write and the success toast.
     */
    private void reset(int type, StandInDevice band) {
        ConnectedDeviceActivity connected = connect(mScreens, type, band);
        View button = connected.findViewById(R.id.factory_reset_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        StandInDevice.waitFor(connected::isFinishing, AppSession.TIMEOUT_MS);
        assertArrayEquals(new byte[]{0x09}, last(band.written(CONTROL_POINT)));
        assertEquals("恢复出厂设置成功", AppSession.toast());
    }

    @Test
    public void refusedPairingOrFailedResetShowsTheFailureText() {
        // type 0: the band refuses the user (6), then the tap-to-pair times out on the band (9)
        StandInDevice d150 = band(mDevices, 0, "C8:0F:10:00:00:D1", -50)
                .onWrite(USER_INFO, null, NOTIFICATION, new byte[]{6}, new byte[]{9});
        d150.setReplyDelay(200);
        ConnectedDeviceActivity connected = connect(mScreens, 0, d150);
        connected.findViewById(R.id.factory_reset_btn).performClick();
        // The pairing failure toast arrives asynchronously; after it no control point write was
        // made and the screen stays for another try.
        StandInDevice.waitFor(() -> "配对失败".equals(AppSession.toast()), AppSession.TIMEOUT_MS);
        assertTrue(d150.written(CONTROL_POINT).isEmpty());
        assertFalse(connected.isFinishing());

        // type 4: the band's control point takes no write, so the reset command fails
        StandInDevice d1501a = band(mDevices, 4, "C8:0F:10:00:00:D2", -50)
                .characteristic(CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_READ, null);
        connected = connect(mScreens, 4, d1501a);
        connected.findViewById(R.id.factory_reset_btn).performClick();
        assertEquals("恢复出厂设置失败", AppSession.toast());
        assertFalse(connected.isFinishing());
    }

    @Test
    public void droppedDeviceClosesTheProfileAndEndsTheScreen() {
        // One loop covers both types; the address ends in E0 or E4 from the type, so the two bands
        // differ.
        for (int type : new int[]{0, 4}) {
            StandInDevice band = band(mDevices, type, "C8:0F:10:00:00:E" + type, -50);
            ConnectedDeviceActivity connected = connect(mScreens, type, band);
            // After the link drops the screen must finish, and the GATT the profile held must be
            // closed, as the Robolectric shadow reports.
            band.drop();
            StandInDevice.waitFor(connected::isFinishing, AppSession.TIMEOUT_MS);
            assertTrue(shadowOf(band.gatt()).isClosed());
        }
    }

    /**
     * Last recorded write, or null when there was none, so assertArrayEquals fails with a message
     * instead of an index error.
     */
    static byte[] last(List<byte[]> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }
}
