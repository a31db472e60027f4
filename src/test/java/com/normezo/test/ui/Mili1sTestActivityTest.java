package com.normezo.test.ui;

import static com.normezo.test.AppSession.assertTextAndColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.BandDevices;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.device.StandInDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J14: the D155 self-test screen, reached from the app's start in factory mode. */
@RunWith(RobolectricTestRunner.class)
public class Mili1sTestActivityTest {
    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /** A D155 answering the self-test command (FF0D 02) with the status byte on FF03, through to its test screen. */
    private Mili1sTestActivity selfTest(String address, int rssi, int result) {
        // onWrite ties the reply to the command: the status goes out only after {0x02} reaches the
        // test characteristic.
        StandInDevice d = BandDevices.mili("D155", address, rssi,
                BandDevices.deviceInfo(4, 0x01000000, 0x04010203), BandDevices.battery(80))
                .onWrite(IMili1sProfile.UUID_CHARACTERISTIC_TEST, new byte[]{0x02},
                        IMili1sProfile.UUID_CHARACTERISTIC_NOTIFICATION, new byte[]{(byte) result});
        devices.add(d);
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(2, -1, d, 100);
        screens.add(connected);
        // Gives the connected screen time to open the test screen without any click.
        AppSession.idle(600);
        ActivityController<Mili1sTestActivity> c = AppSession.next(connected.get(), Mili1sTestActivity.class);
        screens.add(c);
        Button rssiBtn = c.get().findViewById(R.id.ble_rssi);
        // The write is checked after this wait, since the reply, and so the button change, only
        // follows that write.
        StandInDevice.waitFor(() -> !"RSSI".contentEquals(rssiBtn.getText()), AppSession.TIMEOUT_MS);
        assertArrayEquals(new byte[]{0x02}, d.written(IMili1sProfile.UUID_CHARACTERISTIC_TEST).get(0));
        return c.get();
    }

    @Test
    public void selfTestStatusShowsEachResultAndSaveAppendsTheRecord() throws Exception {
        Mili1sTestActivity pass = selfTest("C8:0F:10:00:05:01", -50, 0x00);
        // Status 0 passes all six buttons, hrate_btn included.
        for (int id : new int[]{R.id.test_flash_btn, R.id.test_gsensor_btn, R.id.voltage_btn, R.id.hrate_btn,
                R.id.test_charger_btn, R.id.ble_rssi}) {
            assertTextAndColor(pass, id, "OK", R.color.test_ok);
        }
        pass.findViewById(R.id.save_test_btn).performClick();
        assertTrue(pass.isFinishing());

        // write flash, G-sensor overflow, voltage, LED current and charger bits, weak signal
        Mili1sTestActivity fail = selfTest("C8:0F:10:00:05:02", -80, 0xEA);
        assertTextAndColor(fail, R.id.test_flash_btn, "写Flash错误", R.color.test_fail);
        assertTextAndColor(fail, R.id.test_gsensor_btn, "溢出(F3)", R.color.test_fail);
        assertTextAndColor(fail, R.id.voltage_btn, "电压溢出", R.color.test_fail);
        assertTextAndColor(fail, R.id.hrate_btn, "LED电流异常", R.color.test_fail);
        assertTextAndColor(fail, R.id.test_charger_btn, "失败", R.color.test_fail);
        assertTextAndColor(fail, R.id.ble_rssi, "失败", R.color.test_fail);
        // Saving the failing result appends a second record to the same file.
        fail.findViewById(R.id.save_test_btn).performClick();

        String saved = AppSession.readFile("D155SelfTest.txt");
        // Records are separated by a blank line, so the two saves give exactly two pieces; each
        // starts with the summary line of address and signal.
        String[] records = saved.split("\n\n");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].startsWith("C8:0F:10:00:05:01 (-50dB)")
                && records[0].contains("\n读FLASH ID：OK\n读G-sensor ID：OK\nADC : OK\n"));
        assertTrue(records[1], records[1].startsWith("C8:0F:10:00:05:02 (-80dB)")
                && records[1].contains("\n读FLASH ID：写Flash错误\n读G-sensor ID：溢出(F3)\nADC : 电压溢出\n")
                && records[1].contains(": LED电流异常\nCharge: 失败\nRssi: 失败\n"));
    }
}
