/*
 * Walks the D152 scale test screen through a whole session with a StandInDevice scale. The session
 * covers the self-test over the control point, light sensor frames, a weight measurement, the LED
 * and mode controls, the QR screen and the saved report. Device answers are scripted up front with
 * onWrite and setValue, and notifications are pushed with notify. The screen's writes are read
 * back with written, in the order they were sent, so each index assumes all the writes before it.
 * The app helper opens the screens and is closed after the test.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.ScaleDevices;
import com.normezo.test.bluetooth.profile.weight.IWeightProfile;
import com.normezo.test.device.StandInDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13: the D152 test screen (WeightTestActivity) on WeightProfile, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WeightTestActivityTest {
    /**
     * Self-test, LED, light sensor and mode traffic all go over this one characteristic.
     */
    private static final UUID CONTROL_POINT = IWeightProfile.UUID_CHARACTERISTIC_CONTROL_POINT;
    private final ScaleApp app = new ScaleApp();

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void selfTestWeightLedModeQrAndSave() throws Exception {
        // firmware V0.3.9 has the test mode; the device reads 03 01: user mode
        StandInDevice scale = ScaleDevices.d152("MI_SCALE", "C8:0F:10:00:01:11", -50, "V0.3.9", new byte[]{0x03, 0x01});
        // The scale answers the self-test start 04 01 with selfTestResult(1), which the screen
        // shows as MCU OK and FLASH NG.
        scale.onWrite(CONTROL_POINT, new byte[]{0x04, 0x01}, CONTROL_POINT, ScaleDevices.selfTestResult(1));
        WeightTestActivity weight = app.test(1, scale, WeightTestActivity.class);
        Switch mode = weight.findViewById(R.id.weight_test_mode_switch);
        // A user-mode read leaves the switch checked and enabled, and the firmware upgrade button
        // disabled.
        assertTrue(mode.isChecked() && mode.isEnabled());
        assertEquals(weight.getString(R.string.user_mode), AppSession.text(weight, R.id.weight_test_mode_btn));
        assertFalse(weight.findViewById(R.id.fw_weight_upgrade_btn).isEnabled());

        // self test: 04 04 ends a pending one, 04 01 starts it; status 1 is MCU OK, FLASH NG
        ScaleApp.waitFor(() -> "NG".equals(AppSession.text(weight, R.id.weight_flash_btn)));
        assertEquals("OK", AppSession.text(weight, R.id.weight_mcu_btn));
        // Writes are listed in order: the 04 04 that ends any pending self-test comes first, then
        // the 04 01 start.
        assertArrayEquals(new byte[]{0x04, 0x04}, scale.written(CONTROL_POINT).get(0));
        assertArrayEquals(new byte[]{0x04, 0x01}, scale.written(CONTROL_POINT).get(1));

        // light sensor frames 01 lo hi: a change of more than 100 between two readings passes
        scale.notify(CONTROL_POINT, new byte[]{0x01, 50, 0});
        // The first reading has nothing to compare against, so it shows just the value 50.
        ScaleApp.waitFor(() -> "50".equals(AppSession.text(weight, R.id.weight_light_sensor_value_btn)));
        // 0x2c, 0x01 is 300, low byte first; 300 - 50 = 250 is more than 100, so the label shows
        // OK with the value.
        scale.notify(CONTROL_POINT, new byte[]{0x01, 0x2c, 0x01});
        ScaleApp.waitFor(() -> "OK: 300".equals(AppSession.text(weight, R.id.weight_light_sensor_value_btn)));

        // 2A9D: stable (0x20), kg, 10000 / 200
        scale.notify(IWeightProfile.UUID_CHARACTERISTIC_MEASUREMENT, new byte[]{0x20, 0x10, 0x27});
        // The bytes 0x10, 0x27 are 0x2710 = 10000, and 10000 / 200 = 50.0; because the unit is kg,
        // the kg label gets the OK color and the jin label stays normal.
        ScaleApp.waitFor(() -> "50.0".equals(AppSession.text(weight, R.id.weight_value_btn)));
        assertEquals(ScaleApp.color(weight, R.color.test_ok), ScaleApp.background(weight.findViewById(R.id.unit_kg)));
        assertEquals(ScaleApp.color(weight, R.color.normal), ScaleApp.background(weight.findViewById(R.id.unit_jin)));
        assertEquals(weight.getString(R.string.closed), AppSession.text(weight, R.id.weight_led_btn));

        // LED: closed after the weighing, so the tap turns it on (04 02)
        weight.findViewById(R.id.weight_led_btn).performClick();
        assertEquals(weight.getString(R.string.opened), AppSession.text(weight, R.id.weight_led_btn));
        // The label changes at once but the write arrives later, so this waits for the third
        // write.
        ScaleApp.waitFor(() -> scale.written(CONTROL_POINT).size() == 3);
        assertArrayEquals(new byte[]{0x04, 0x02}, scale.written(CONTROL_POINT).get(2));

        // the switch sends the mode (03 03 00 test mode) and shows the mode read back from the device
        scale.setValue(CONTROL_POINT, new byte[]{0x03, 0x00}); // the device takes test mode
        mode.performClick();
        assertArrayEquals(new byte[]{0x03, 0x03, 0x00}, scale.written(CONTROL_POINT).get(3));
        assertEquals(weight.getString(R.string.test_mode), AppSession.text(weight, R.id.weight_test_mode_btn));
        assertFalse(mode.isChecked());
        // The read-back still gives 03 00, so the label stays at test mode and the switch stays
        // unchecked: the screen follows the device's answer, not the request.
        mode.performClick(); // user mode, 03 03 01, which this device does not take
        assertArrayEquals(new byte[]{0x03, 0x03, 0x01}, scale.written(CONTROL_POINT).get(4));
        assertEquals(weight.getString(R.string.test_mode), AppSession.text(weight, R.id.weight_test_mode_btn));
        assertFalse(mode.isChecked());

        weight.findViewById(R.id.gen_qrcode_btn).performClick();
        GenQRActivity qr = app.open(weight, GenQRActivity.class);
        // The scale's address is the text the QR screen receives.
        assertEquals("C8:0F:10:00:01:11", qr.getIntent().getStringExtra(GenQRActivity.REF_QR));

        // Saving writes weightSelfTest.txt, finishes the screen and closes the GATT client.
        weight.findViewById(R.id.scan_again_btn).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // The report has one line per result in a fixed order: the LED is recorded in its last
        // state, opened, and a Date line comes last.
        List<String> lines = Arrays.asList(AppSession.readFile("weightSelfTest.txt").split("\n"));
        assertEquals("MI_SCALE：C8:0F:10:00:01:11", lines.get(0));
        assertEquals("RSSI：-50dB", lines.get(1));
        assertEquals("FLASH：NG", lines.get(2));
        assertEquals("MCU：OK", lines.get(3));
        assertEquals("LED：" + weight.getString(R.string.opened), lines.get(4));
        assertEquals("WEIGHT：50.0", lines.get(5));
        assertTrue(lines.get(6).startsWith("Date:"));
        assertTrue(weight.isFinishing());
        assertTrue(shadowOf(scale.gatt()).isClosed());
    }
}
