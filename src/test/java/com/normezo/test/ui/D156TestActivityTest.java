package com.normezo.test.ui;

import static com.normezo.test.AppSession.assertTextAndColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.BandDevices;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.device.StandInDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J17: the D156 self-test screen, reached from the app's start in factory mode. */
@RunWith(RobolectricTestRunner.class)
public class D156TestActivityTest {
    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /** A D156 answering the self-test command (FF0D 02) with the status byte on FF03, through to its test screen. */
    private D156TestActivity selfTest(String address, int rssi, int result) {
        // The reply arrives on the notification characteristic, not on the test characteristic the
        // command was written to.
        StandInDevice d = BandDevices.mili("AF-D156", address, rssi,
                BandDevices.deviceInfo(9, 0x01000000, 0x06000102), BandDevices.battery(80))
                .onWrite(ID156Profile.UUID_CHARACTERISTIC_TEST, new byte[]{0x02},
                        ID156Profile.UUID_CHARACTERISTIC_NOTIFICATION, new byte[]{(byte) result});
        devices.add(d);
        // Type 5 with sub type -1 matches the AF156 entry of the menu test's table.
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(5, -1, d, 100);
        screens.add(connected);
        // Gives the connected-device screen time to start the test screen before next() looks for
        // it.
        AppSession.idle(600);
        ActivityController<D156TestActivity> c = AppSession.next(connected.get(), D156TestActivity.class);
        screens.add(c);
        Button flash = c.get().findViewById(R.id.flash_state);
        // The flash button keeps its label "Flash" until the status byte has been shown, so a
        // change in its text marks the reply as handled.
        StandInDevice.waitFor(() -> !"Flash".contentEquals(flash.getText()), AppSession.TIMEOUT_MS);
        assertArrayEquals(new byte[]{0x02}, d.written(ID156Profile.UUID_CHARACTERISTIC_TEST).get(0));
        return c.get();
    }

    @Test
    public void selfTestStatusShowsEachResultAndSaveAppendsTheRecord() throws Exception {
        D156TestActivity pass = selfTest("C8:0F:10:00:06:01", -50, 0x00);
        StandInDevice device = devices.get(0);
        // The screen is removed from the list once destroyed here, so the after-method does not
        // close it a second time.
        screens.remove(0).pause().stop().destroy(); // the connected-device screen is gone
        for (int id : new int[]{R.id.flash_state, R.id.id_state, R.id.off_state, R.id.self_state, R.id.adc_state,
                R.id.rssi_state}) {
            assertTextAndColor(pass, id, "OK", R.color.test_ok);
        }
        pass.findViewById(R.id.save_test_btn).performClick();
        assertTrue(pass.isFinishing());
        assertTrue(shadowOf(device.gatt()).isClosed());

        // write flash, G-sensor ID, self-test, voltage and offset bits, weak signal
        D156TestActivity fail = selfTest("C8:0F:10:00:06:02", -80, 0xAE);
        assertTextAndColor(fail, R.id.flash_state, "写Flash错误", R.color.test_fail);
        assertTextAndColor(fail, R.id.id_state, "G-Sensor ID错误", R.color.test_fail);
        assertTextAndColor(fail, R.id.self_state, "自检失败", R.color.test_fail);
        assertTextAndColor(fail, R.id.adc_state, "电压溢出", R.color.test_fail);
        assertTextAndColor(fail, R.id.off_state, "偏移错误", R.color.test_fail);
        assertTextAndColor(fail, R.id.rssi_state, "失败", R.color.test_fail);
        fail.findViewById(R.id.save_test_btn).performClick();

        String saved = AppSession.readFile("D156SelfTest.txt");
        // Records are separated by a blank line, so two saves give exactly two pieces, with the
        // passing device first.
        String[] records = saved.split("\n\n");
        assertEquals(2, records.length);
        // Each record starts with the address and the RSSI in brackets, followed by one labelled
        // line per result in this fixed order.
        assertTrue(records[0], records[0].startsWith("C8:0F:10:00:06:01 (-50dB)")
                && records[0].contains("\nFLASH：OK\nID判定：OK\n电压超出范围：OK\n超范围（selftest）：OK\n超范围2（offest）：OK\n信号强度：OK\n"));
        assertTrue(records[1], records[1].startsWith("C8:0F:10:00:06:02 (-80dB)")
                && records[1].contains("\nFLASH：写Flash错误\nID判定：G-Sensor ID错误\n电压超出范围：电压溢出\n"
                + "超范围（selftest）：自检失败\n超范围2（offest）：偏移错误\n信号强度：失败\n"));
    }

    @Test
    public void openedWithoutTheDeviceTheScreenClosesAtOnce() {
        StandInDevice d = BandDevices.mili("AF-D156", "C8:0F:10:00:06:04", -50,
                BandDevices.deviceInfo(9, 0x01000000, 0x06000102), BandDevices.battery(80));
        devices.add(d);
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(5, -1, d, 100);
        screens.add(connected);
        AppSession.idle(600);
        // Reuses the intent the connected-device screen tried to start, minus its KEY_DEVICE
        // extra, to build the test screen with no device.
        Intent it = shadowOf(connected.get()).getNextStartedActivity();
        it.removeExtra("KEY_DEVICE");
        ActivityController<D156TestActivity> c = Robolectric.buildActivity(D156TestActivity.class, it).setup();
        screens.add(c);
        // The screen is already finishing once setup() returns.
        assertTrue(c.get().isFinishing());
        assertEquals("Device is null!!!", AppSession.toast());
    }
}
