/*
 * Checks how one status byte from a connected type-4 band sets the text and colour of five result
 * buttons, and what Save appends to the record file. selfTest connects the band through
 * BandAConnectedTest's helpers and clicks Start. It checks that the command byte 0x02 was written,
 * answers with the status by hand, and waits until the RSSI button changes before returning. texts
 * and assertColour read the buttons in BUTTONS order.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.Button;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.device.StandInDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J16: the D150-1A test screen, opened from the connected-device screen. */
@RunWith(RobolectricTestRunner.class)
public class Mili1ATestActivityTest {
    /**
     * This order fixes the order of texts' output, e.g. all passing gives OK|OK|OK|OK|OK|.
     */
    private static final int[] BUTTONS = {R.id.test_flash_btn, R.id.test_gsensor_btn, R.id.voltage_btn,
            R.id.test_charger_btn, R.id.ble_rssi};

    /**
     * Both lists are filled by the helpers and closed together after each test.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<StandInDevice> mDevices = new ArrayList<>();
    private StandInDevice mBand;

    @After
    public void closeScreensAndDevices() {
        AppSession.closeAll(mScreens, mDevices);
    }

    /** Start test, the self-test command reaches the band, the band answers with the status. */
    private Mili1ATestActivity selfTest(String address, int rssi, byte status) {
        mBand = BandAConnectedTest.band(mDevices, 4, address, rssi);
        ConnectedDeviceActivity connected = BandAConnectedTest.connect(mScreens, 4, mBand);
        connected.findViewById(R.id.start_test_btn).performClick();
        Mili1ATestActivity test = BandAConnectedTest.next(mScreens, connected, Mili1ATestActivity.class);
        // Waits for the command write before answering it.
        StandInDevice.waitFor(() -> !mBand.written(IMili1aProfile.UUID_CHARACTERISTIC_TEST).isEmpty(),
                AppSession.TIMEOUT_MS);
        assertArrayEquals(new byte[]{0x02}, mBand.written(IMili1aProfile.UUID_CHARACTERISTIC_TEST).get(0));
        mBand.notify(IMili1aProfile.UUID_CHARACTERISTIC_NOTIFICATION, new byte[]{status});
        Button rssiBtn = test.findViewById(R.id.ble_rssi);
        // The RSSI button leaving its initial text marks that the status has been handled.
        StandInDevice.waitFor(() -> !"RSSI".contentEquals(rssiBtn.getText()), AppSession.TIMEOUT_MS);
        return test;
    }

    private static String texts(Mili1ATestActivity test) {
        StringBuilder sb = new StringBuilder();
        for (int id : BUTTONS) {
            sb.append(((Button) test.findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    private static void assertColour(Mili1ATestActivity test, int colour) {
        for (int id : BUTTONS) {
            // Fails with a cast error if a button's background is not a plain colour.
            assertEquals(test.getResources().getColor(colour),
                    ((ColorDrawable) test.findViewById(id).getBackground()).getColor());
        }
    }

    @Test
    public void passingStatusShowsOkAndSaveAppendsTheRecord() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "D1501ASelfTest.txt");
        // Existing content lets the test show that saving appends rather than replaces.
        Files.write(file.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        Mili1ATestActivity test = selfTest("C8:0F:10:00:00:F4", -50, (byte) 0);
        assertEquals("OK|OK|OK|OK|OK|", texts(test));
        assertColour(test, R.color.test_ok);

        String title = test.getIntent().getStringExtra("KEY_TITLE");
        test.findViewById(R.id.save_test_btn).performClick();
        String saved = AppSession.readFile(file.getName());
        // The record is the screen's title, then one line per part and a Date line whose value is
        // not compared.
        assertTrue(saved, saved.startsWith("earlier\n" + title + "\n读FLASH ID：OK\n读G-sensor ID：OK\nADC : OK\n"
                + "Charge: OK\nRssi: OK\nDate: "));
        // Saving also closes the screen.
        assertTrue(test.isFinishing());
    }

    @Test
    public void failingStatusShowsEachPartsErrorAndTheWeakSignal() {
        // read flash (0x01), read G-sensor (0x04), voltage overflow (0x20) and charger (0x80) bits
        Mili1ATestActivity test = selfTest("C8:0F:10:00:00:F5", -80, (byte) 0xA5);
        // The -80 signal fails the RSSI button as well.
        assertEquals("读Flash错误|读ID错误|电压溢出|失败|失败|", texts(test));
        assertColour(test, R.color.test_fail);
    }
}
