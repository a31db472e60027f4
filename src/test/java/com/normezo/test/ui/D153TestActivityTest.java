package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.Switch;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.ScaleDevices;
import com.normezo.test.bluetooth.profile.d153.ID153Profile;
import com.normezo.test.device.StandInDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J18: the D153 test screen (D153TestActivity) on D153Profile, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class D153TestActivityTest {
    /**
     * All commands and replies in this test travel on this characteristic.
     */
    private static final UUID ECF = ID153Profile.UUID_CHARACTERISTIC_ECF;
    private final ScaleApp app = new ScaleApp();

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * True if any write on ECF equals the given bytes exactly, in any position among the writes.
     * The ints are narrowed to bytes so callers can pass 0x0a without casts.
     */
    private static boolean wrote(StandInDevice scale, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        return scale.written(ECF).stream().anyMatch(v -> Arrays.equals(v, value));
    }

    @Test
    public void selfTestMeasurementUnitLedCalibrationModeQrAndSave() throws Exception {
        // the device reads 03 01: user mode; it takes factory mode (06 0a) and refuses user mode (06 0b)
        StandInDevice scale = ScaleDevices.d153("MI_SCALE", "C8:0F:10:00:06:11", -50, "V0.0.7", "H1", new byte[]{0x03, 0x01});
        // Each onWrite pairs a command with the reply notified back on ECF; selfTestResult(0)
        // gives the passing status checked below.
        scale.onWrite(ECF, new byte[]{0x04, 0x01}, ECF, ScaleDevices.selfTestResult(0));
        // The last reply byte decides the outcome: 01 here for factory mode, 00 on the next line
        // for user mode.
        scale.onWrite(ECF, new byte[]{0x06, 0x0a}, ECF, new byte[]{0x10, 0x06, 0x0a, 0x00, 0x01});
        scale.onWrite(ECF, new byte[]{0x06, 0x0b}, ECF, new byte[]{0x10, 0x06, 0x0b, 0x00, 0x00});
        // 6 is the profile type that the menu test's table gives the D153 entry.
        D153TestActivity d153 = app.test(6, scale, D153TestActivity.class);
        Switch mode = d153.findViewById(R.id.yiren_test_mode_switch);
        // The switch starts checked because the scale reported user mode.
        assertTrue(mode.isChecked());
        assertEquals("用户模式", AppSession.text(d153, R.id.yiren_test_mode_btn));
        // QR generation is enabled in user mode, and it turns off after the switch to factory mode
        // below.
        assertTrue(d153.findViewById(R.id.gen_qrcode_btn).isEnabled());
        // firmware V0.0.7 is not below V0.0.2: no upgrade from this screen
        assertFalse(d153.findViewById(R.id.fw_weight_upgrade_btn).isEnabled());

        // self test 04 01, status 0: FLASH and MCU OK
        ScaleApp.waitFor(() -> "OK".equals(AppSession.text(d153, R.id.weight_flash_btn)));
        assertEquals("OK", AppSession.text(d153, R.id.weight_mcu_btn));
        assertTrue(wrote(scale, 0x04, 0x01));

        // 2A9C: stable with stable impedance (byte 1: 0x22), kg, impedance 500 (bytes 9-10), weight 10000 / 200 (bytes 11-12)
        scale.notify(ID153Profile.UUID_CHARACTERISTIC_BODY_COMPOSITION_MEASUREMENT,
                new byte[]{0x00, 0x22, 0, 0, 0, 0, 0, 0, 0, (byte) 0xf4, 0x01, 0x10, 0x27});
        // The fields are little-endian: f4 01 gives 500 and 10 27 gives 10000, so the weight is
        // 10000 / 200 = 50.0, shown with the kg label on a second line.
        ScaleApp.waitFor(() -> AppSession.text(d153, R.id.weight_value_btn).equals("50.0\n" + d153.getString(R.string.kg)));
        assertEquals("500", AppSession.text(d153, R.id.weight_impedance_btn));
        assertTrue(((RadioButton) d153.findViewById(R.id.weight_unit_kg)).isChecked());
        // Once a measurement arrives in kg, the screen writes the unit command 06 04 with 00 00;
        // choosing pound sends 00 01.
        ScaleApp.waitFor(() -> wrote(scale, 0x06, 0x04, 0x00, 0x00));
        // The LED button starts on the led_close label; one tap switches it to led_open and sends
        // 04 02.
        assertEquals(d153.getString(R.string.led_close), AppSession.text(d153, R.id.weight_led_btn));

        d153.findViewById(R.id.weight_unit_pound).performClick();
        ScaleApp.waitFor(() -> wrote(scale, 0x06, 0x04, 0x00, 0x01));

        d153.findViewById(R.id.weight_led_btn).performClick();
        assertEquals(d153.getString(R.string.led_open), AppSession.text(d153, R.id.weight_led_btn));
        ScaleApp.waitFor(() -> wrote(scale, 0x04, 0x02));

        d153.findViewById(R.id.weight_calibration_btn).performClick();
        // Calibration writes 06 05 00 00 and paints the button with the test_ok color.
        ScaleApp.waitFor(() -> wrote(scale, 0x06, 0x05, 0x00, 0x00));
        assertEquals(ScaleApp.color(d153, R.color.test_ok), ScaleApp.background(d153.findViewById(R.id.weight_calibration_btn)));

        // user mode: the QR of the MAC
        d153.findViewById(R.id.gen_qrcode_btn).performClick();
        GenQRActivity qr = app.open(d153, GenQRActivity.class);
        // The MAC is passed with its colons, and GenQRActivity strips them itself.
        assertEquals("C8:0F:10:00:06:11", qr.getIntent().getStringExtra(GenQRActivity.REF_QR));

        // to factory mode: the device answers 10 06 0a 00 01
        mode.performClick();
        ScaleApp.waitFor(() -> "切换工厂模式成功".equals(ShadowToast.getTextOfLatestToast()));
        // The mode command repeats 06 0a from the scripted reply and appends 00 00.
        assertTrue(wrote(scale, 0x06, 0x0a, 0x00, 0x00));
        assertEquals("工厂模式", AppSession.text(d153, R.id.yiren_test_mode_btn));
        assertFalse(d153.findViewById(R.id.gen_qrcode_btn).isEnabled());
        // back to user mode: the device answers status 00, the switch goes back
        mode.performClick();
        ScaleApp.waitFor(() -> "切换用户模式失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wrote(scale, 0x06, 0x0b, 0x00, 0x00));
        // The failed reply puts the switch back to unchecked, so the screen stays in factory mode
        // and QR stays off.
        assertFalse(mode.isChecked());
        assertFalse(d153.findViewById(R.id.gen_qrcode_btn).isEnabled());

        // The scan-again button is the one that saves the record and ends the screen.
        d153.findViewById(R.id.scan_again_btn).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        List<String> lines = Arrays.asList(AppSession.readFile("D153SelfTest.txt").split("\n"));
        assertEquals("MI_SCALE：C8:0F:10:00:06:11", lines.get(0));
        assertEquals("RSSI：-50dB", lines.get(1));
        assertEquals("FLASH：OK", lines.get(2));
        assertEquals("MCU：OK", lines.get(3));
        // The LED line records the state left by the tap above, not the initial one.
        assertEquals("LED：" + d153.getString(R.string.led_open), lines.get(4));
        assertEquals("WEIGHT：50.0", lines.get(5));
        // The unit follows on a line of its own and reads kg, even though pound was tapped after
        // the measurement.
        assertEquals(d153.getString(R.string.kg), lines.get(6));
        assertTrue(lines.get(7).startsWith("Date:"));
        assertTrue(d153.isFinishing());
        // Saving also closes the GATT connection.
        assertTrue(shadowOf(scale.gatt()).isClosed());
    }
}
