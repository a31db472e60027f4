package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** J12: the D150 bracelet test screen, opened from the connected-device screen. */
@RunWith(RobolectricTestRunner.class)
public class BraceletTestActivityTest {
    /**
     * Every activity controller opened through BandAConnectedTest is added here, so
     * closeScreensAndDevices can shut it down after the test.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<StandInDevice> mDevices = new ArrayList<>();

    @After
    public void closeScreensAndDevices() {
        AppSession.closeAll(mScreens, mDevices);
    }

    /** Start test on the band's connected-device screen, until the self-test command reaches the band. */
    private BraceletTestActivity open(StandInDevice band) {
        ConnectedDeviceActivity connected = BandAConnectedTest.connect(mScreens, 0, band);
        connected.findViewById(R.id.start_test_btn).performClick();
        BraceletTestActivity test = BandAConnectedTest.next(mScreens, connected, BraceletTestActivity.class);
        // Returns only after the first write on the test characteristic, so callers can assert on
        // written(...).get(0) without racing the screen's connection work.
        StandInDevice.waitFor(() -> !band.written(IMili1aProfile.UUID_CHARACTERISTIC_TEST).isEmpty(),
                AppSession.TIMEOUT_MS);
        return test;
    }

    @Test
    public void selfTestPartsToggleAndSaveAppendsTheRecord() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "braceletSelfTest.txt");
        // A line already in the file proves that save appends rather than overwrites: the record
        // must follow "earlier\n".
        Files.write(file.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        StandInDevice band = BandAConnectedTest.band(mDevices, 0, "C8:0F:10:00:00:F1", -50);
        BraceletTestActivity test = open(band);
        // The self-test command is the single byte 02.
        assertArrayEquals(new byte[]{0x02}, band.written(IMili1aProfile.UUID_CHARACTERISTIC_TEST).get(0));

        int[] parts = {R.id.led_state, R.id.motor_state, R.id.flash_state, R.id.gsensor_state,
                R.id.charger_state, R.id.pores_state, R.id.adc_state};
        for (int id : parts) {
            Button b = test.findViewById(id);
            // One tap on an untouched part marks it OK.
            b.performClick();
            assertEquals("OK", b.getText().toString());
        }
        Button led = test.findViewById(R.id.led_state);
        // Each further tap flips between OK and NG: here OK becomes NG, and the two taps below go
        // to OK and back to NG.
        led.performClick();
        assertEquals("NG", led.getText().toString());
        led.performClick();
        led.performClick();
        assertEquals("NG", led.getText().toString());

        test.findViewById(R.id.save_test_btn).performClick();
        String saved = AppSession.readFile(file.getName());
        // The record carries the address and RSSI (-50 gives "-50dB"), then one line per part in
        // button order, then a date line whose value is not checked.
        assertTrue(saved, saved.startsWith("earlier\nMI：C8:0F:10:00:00:F1\nRSSI：-50dB\nLED：NG\nMOTOR：OK\n"
                + "FLASH：OK\nG-Sensor：OK\nCharger：OK\nPores：OK\nADC: OK\nDate:"));
        assertTrue(test.isFinishing());
        assertTrue(shadowOf(band.gatt()).isClosed());
    }

    @Test
    public void saveTappedTwiceSavesOnceAndClosesTheConnection() throws Exception {
        String before = AppSession.readFile("braceletSelfTest.txt");
        StandInDevice band = BandAConnectedTest.band(mDevices, 0, "C8:0F:10:00:00:F2", -50);
        BraceletTestActivity test = open(band);
        test.findViewById(R.id.save_test_btn).performClick();
        test.findViewById(R.id.save_test_btn).performClick();
        // Only the text after the earlier content is examined, so records left by other runs don't
        // count.
        String added = AppSession.readFile("braceletSelfTest.txt").substring(before.length());
        // Records are separated by a blank line, so a second tap that saved again would make this
        // split return two pieces.
        assertEquals(added, 1, added.split("\n\n").length);
        assertTrue(test.isFinishing());
        assertTrue(shadowOf(band.gatt()).isClosed());
    }
}
