package com.normezo.test.ui;

import static com.normezo.test.AppSession.assertTextAndColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.ShoesDevices;
import com.normezo.test.bluetooth.profile.lnshoes.IRunningProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.zxing.QrCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LNShoesTestActivityTest {
    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /** Scan and connect a shoe that answers the self-test write with status; factory mode opens the test screen. */
    private LNShoesTestActivity testScreen(int type, String address, int rssi, int status) {
        // The reply comes back on the same test characteristic that the command 02 went to. The
        // firmware string reappears in the saved record.
        StandInDevice shoe = ShoesDevices.shoe(type, "Shoe", address, rssi, "v4.0.1", "0d")
                .onWrite(IRunningProfile.UUID_CHARACTERISTIC_TEST, new byte[]{2},
                        IRunningProfile.UUID_CHARACTERISTIC_TEST, new byte[]{(byte) status});
        devices.add(shoe);
        // The shoe type is also the profile type the start screen is set to, with no sub type.
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(type, -1, shoe);
        screens.add(connected);
        AppSession.idle(600);
        ActivityController<LNShoesTestActivity> test = AppSession.next(connected.get(), LNShoesTestActivity.class);
        screens.add(test);
        return test.get();
    }

    @Test
    public void selfTestShowsResultsAndBarcodeAndSaveAppendsTheRecord() throws Exception {
        File results = new File(Environment.getExternalStorageDirectory(), "D157SelfTest.txt");
        // The file is deleted first so the first record sits at the very start of it, which the
        // startsWith checks below rely on.
        results.delete();

        // Status 0x80 alone gives all four results OK.
        LNShoesTestActivity screen = testScreen(10, "C8:0F:10:00:04:01", -50, 0x80);
        StandInDevice shoe = devices.get(0);
        Button flash = screen.findViewById(R.id.test_flash_btn);
        // The flash label turning OK marks the moment the status reply has been shown.
        StandInDevice.waitFor(() -> flash.getText().toString().equals("OK"), AppSession.TIMEOUT_MS);
        assertArrayEquals(new byte[]{2}, shoe.written(IRunningProfile.UUID_CHARACTERISTIC_TEST).get(0));
        assertTextAndColor(screen, R.id.test_flash_btn, "OK", R.color.test_ok);
        assertTextAndColor(screen, R.id.test_gsensor_btn, "OK", R.color.test_ok);
        assertTextAndColor(screen, R.id.voltage_btn, "OK", R.color.test_ok);
        assertTextAndColor(screen, R.id.ble_rssi, "OK", R.color.test_ok);
        ImageView barcode = screen.findViewById(R.id.qr_image);
        // The barcode encodes the MAC without colons: C8:0F:10:00:04:01 becomes C80F10000401.
        assertEquals("C80F10000401", QrCodes.decode(((BitmapDrawable) barcode.getDrawable()).getBitmap()));

        screen.findViewById(R.id.save_test_btn).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        String first = AppSession.readFile(results.getName());
        assertTrue(first, first.startsWith("Shoe：C8:0F:10:00:04:01\n信号强度：-50dB\n固件版本：v4.0.1\n"
                + "FLASH：OK\nG-sensor：OK\n电压超出范围：OK\n信号强度：OK\nDate:"));

        // flash write error, G-sensor F3 error, voltage out of range; RSSI under the threshold
        screen = testScreen(3, "C8:0F:10:00:04:02", -70, 0x80 | 0x02 | 0x08 | 0x20);
        Button gsensor = screen.findViewById(R.id.test_gsensor_btn);
        // The G-Sensor label changing from its placeholder marks the reply as handled.
        StandInDevice.waitFor(() -> !gsensor.getText().toString().equals("G-Sensor"), AppSession.TIMEOUT_MS);
        assertTextAndColor(screen, R.id.test_flash_btn, "写错误", R.color.test_fail);
        assertTextAndColor(screen, R.id.test_gsensor_btn, "读F3错误", R.color.test_fail);
        assertTextAndColor(screen, R.id.voltage_btn, "失败", R.color.test_fail);
        assertTextAndColor(screen, R.id.ble_rssi, "失败", R.color.test_fail);

        screen.findViewById(R.id.save_test_btn).performClick();
        String both = AppSession.readFile(results.getName());
        // The first record is left as it was, and the second follows it in the same file.
        assertTrue(both, both.startsWith(first));
        assertTrue(both, both.substring(first.length()).startsWith("Shoe：C8:0F:10:00:04:02\n信号强度：-70dB\n固件版本：v4.0.1\n"
                + "FLASH：写错误\nG-sensor：读F3错误\n电压超出范围：失败\n信号强度：失败\nDate:"));
    }
}
