package com.normezo.test.ui;

import static com.normezo.test.AppSession.assertTextAndColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.MipDevices;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.device.StandInDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J19: MipTestActivity for Rocky (sub type 0) and HuaShan (sub type 1), opened from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MipTestActivityTest {
    private static final java.util.UUID ECF = IMipProfile.UUID_CHARACTERISTIC_ECF;

    private final List<StandInDevice> mDevices = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(mScreens, mDevices);
    }

    @Test
    public void selfTestKeyAndHeartRateShowAndSaveForRockyAndHuaShan() throws IOException {
        // The file's content before the test is kept, since the saved record must appear right
        // after it.
        String saved = AppSession.readFile("MipSelfTest.txt");

        // Rocky: everything passes (code 0x10: charging, all OK), the key is pressed
        StandInDevice rocky = MipDevices.mip("Rocky-11", "C8:0F:10:00:07:11", -50, new byte[]{0, 80}, "V0.9.1", "H7")
                .onWrite(ECF, new byte[]{4, 1}, ECF, new byte[]{0x10, 4, 1, 4, 0x10}, new byte[]{0x10, 4, 5, 1});
        MipTestActivity a = open(7, 0, rocky);
        // The key result comes in the second notification, after the self-test one, so the wait
        // covers both the key and flash states.
        StandInDevice.waitFor(() -> "OK".equals(AppSession.text(a, R.id.key_state))
                && "OK".equals(AppSession.text(a, R.id.flash_state)), AppSession.TIMEOUT_MS);
        assertTextAndColor(a, R.id.gsensor_state, "OK", R.color.test_ok);
        assertTextAndColor(a, R.id.charger_state, "OK", R.color.test_ok);
        assertTextAndColor(a, R.id.hr_state, "OK", R.color.test_ok);
        assertTextAndColor(a, R.id.rssi_state, "OK", R.color.test_ok);
        // Rocky shows the HR AC block and hides the NFC and as3921 rows; HuaShan does the opposite
        // below.
        assertEquals(View.VISIBLE, a.findViewById(R.id.hr_ac_test_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.nfc_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.as3921_ll).getVisibility());

        // The earlier content is kept again so that only the four lines this test appends are
        // compared.
        String hr = AppSession.readFile("MipHrTest.txt");
        // The values 2000, 3000 and 4000 are each in range, and y is at least x + 600 (3000 ≥
        // 2600), so all three show test_ok.
        hrAc(rocky, a, 1, 2000, 3000, 4000);
        assertTextAndColor(a, R.id.hr_ac_valuex_tv, "2000", R.color.test_ok);
        assertTextAndColor(a, R.id.hr_ac_valuey_tv, "3000", R.color.test_ok);
        assertTextAndColor(a, R.id.hr_ac_valuez_tv, "4000", R.color.test_ok);
        hrAc(rocky, a, 2, 2000, 6000, 6700); // y over its range
        assertTextAndColor(a, R.id.hr_ac_valuex_tv, "2000", R.color.test_ok);
        assertTextAndColor(a, R.id.hr_ac_valuey_tv, "6000", R.color.test_fail);
        assertTextAndColor(a, R.id.hr_ac_valuez_tv, "6700", R.color.test_ok);
        hrAc(rocky, a, 3, 3000, 3500, 5000); // each in range, but y under x + 600
        // 3500 is less than 3000 + 600 = 3600, so the pair check fails and all three turn
        // test_fail, even z.
        assertTextAndColor(a, R.id.hr_ac_valuex_tv, "3000", R.color.test_fail);
        assertTextAndColor(a, R.id.hr_ac_valuey_tv, "3500", R.color.test_fail);
        assertTextAndColor(a, R.id.hr_ac_valuez_tv, "5000", R.color.test_fail);
        a.findViewById(R.id.hr_dc_test_btn).performClick();
        // The DC request 4 6 is written once. The reply's last two bytes, d2 04, are 1234
        // little-endian, shown as [1234].
        waitForWrite(rocky, new byte[]{4, 6}, 1);
        rocky.notify(ECF, new byte[]{0x10, 4, 6, 4, (byte) 0xd2, 0x04});
        StandInDevice.waitFor(() -> "[1234]".equals(AppSession.text(a, R.id.hr_dc_value_tv)), AppSession.TIMEOUT_MS);
        // Each HR reading is appended as <address>[values] in the order it came, including the
        // failed second and third.
        assertEquals(hr + "<C8:0F:10:00:07:11>[2000,3000,4000]\n<C8:0F:10:00:07:11>[2000,6000,6700]\n"
                + "<C8:0F:10:00:07:11>[3000,3500,5000]\n<C8:0F:10:00:07:11>[1234]\n",
                AppSession.readFile("MipHrTest.txt"));

        String title = AppSession.text(a, R.id.mip_title);
        // Saving finishes the screen and closes the gatt. Only the record up to Date: is compared;
        // the text after it isn't.
        a.findViewById(R.id.save_test_btn).performClick();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(rocky.gatt()).isClosed());
        String rockyRecord = title + "\nFLASH：OK\nG-sensor：OK\n心率：OK\n按键：OK\n电压：OK\n信号强度：OK\nDate:";
        assertTrue(AppSession.readFile("MipSelfTest.txt").startsWith(saved + rockyRecord));

        // HuaShan: code 0x45 = flash error, G-sensor hardware error (2), not charging, NFC failed
        StandInDevice huashan = MipDevices.mip("HuaShan-11", "C8:0F:10:00:07:12", -50, new byte[]{0, 80}, "V0.9.2", "H8")
                .onWrite(ECF, new byte[]{4, 1}, ECF, new byte[]{0x10, 4, 1, 4, 0x45});
        // Only the self-test reply is scripted here, with no key notification.
        MipTestActivity b = open(7, 1, huashan);
        StandInDevice.waitFor(() -> "OK".equals(AppSession.text(b, R.id.hr_state)), AppSession.TIMEOUT_MS);
        assertTextAndColor(b, R.id.flash_state, "写Flash错误", R.color.test_fail);
        assertTextAndColor(b, R.id.gsensor_state, "G-Sensor硬件错误", R.color.test_fail);
        assertTextAndColor(b, R.id.charger_state, "失败", R.color.test_fail);
        assertTextAndColor(b, R.id.as3921_state, "OK", R.color.test_ok);
        assertTextAndColor(b, R.id.nfc_state, "失败", R.color.test_fail);
        // With no key notification, the key row shows 按键 instead of OK.
        assertEquals("按键", AppSession.text(b, R.id.key_state));
        assertEquals(View.VISIBLE, b.findViewById(R.id.nfc_ll).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.as3921_ll).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.heartrate_ll).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.hr_ac_test_ll).getVisibility());

        String records = AppSession.readFile("MipSelfTest.txt");
        title = AppSession.text(b, R.id.mip_title);
        b.findViewById(R.id.save_test_btn).performClick();
        // The HuaShan record has the same six rows as Rocky's; the NFC and as3921 results are not
        // among them.
        assertTrue(AppSession.readFile("MipSelfTest.txt").startsWith(records + title
                + "\nFLASH：写Flash错误\nG-sensor：G-Sensor硬件错误\n心率：OK\n按键：按键\n电压：失败\n信号强度：OK\nDate:"));
    }

    @Test
    public void openedWithoutTheDeviceTheScreenClosesAtOnce() {
        StandInDevice rocky = MipDevices.mip("Rocky-13", "C8:0F:10:00:07:13", -50, new byte[]{0, 80}, "V0.9.1", "H7");
        mDevices.add(rocky);
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(7, 0, rocky);
        mScreens.add(connected);
        connected.get().findViewById(R.id.start_test_btn).performClick();
        // The started intent is read but not run, so the test can alter it before building the
        // screen itself.
        Intent it = shadowOf(connected.get()).getNextStartedActivity();
        // Without KEY_DEVICE the test screen has no device, so setup finishes it and shows the
        // Device is null!!! toast.
        it.removeExtra("KEY_DEVICE");
        ActivityController<MipTestActivity> c = Robolectric.buildActivity(MipTestActivity.class, it).setup();
        mScreens.add(c);
        assertTrue(c.get().isFinishing());
        assertEquals("Device is null!!!", AppSession.toast());
    }

    /** From the app's start to the connected-device screen, then its start-test button. */
    private MipTestActivity open(int type, int subType, StandInDevice device) {
        mDevices.add(device);
        ActivityController<ConnectedDeviceActivity> connected = AppSession.connect(type, subType, device);
        mScreens.add(connected);
        connected.get().findViewById(R.id.start_test_btn).performClick();
        ActivityController<MipTestActivity> test = AppSession.next(connected.get(), MipTestActivity.class);
        mScreens.add(test);
        return test.get();
    }

    /** Taps HR AC; once its nth request is written the band answers with the three values. */
    private static void hrAc(StandInDevice band, MipTestActivity a, int nth, int x, int y, int z) {
        // Each call taps again, so the same 4 7 request has now been written nth times. Waiting
        // for that count keeps the notification from answering an earlier tap.
        a.findViewById(R.id.hr_ac_test_btn).performClick();
        waitForWrite(band, new byte[]{4, 7}, nth);
        // x, y and z follow the 10 4 7 4 header as 16-bit little-endian pairs; for example, 2000
        // is d0 07.
        band.notify(ECF, new byte[]{0x10, 4, 7, 4, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) z, (byte) (z >> 8)});
        // Only the z view is polled; the caller checks x and y afterwards.
        StandInDevice.waitFor(() -> String.valueOf(z).equals(AppSession.text(a, R.id.hr_ac_valuez_tv)), AppSession.TIMEOUT_MS);
    }

    private static void waitForWrite(StandInDevice band, byte[] value, int nth) {
        StandInDevice.waitFor(() -> {
            // Counts exact matches among all ECF writes so far, so other commands such as 4 6
            // don't count.
            int n = 0;
            for (byte[] w : band.written(ECF)) {
                if (Arrays.equals(w, value)) {
                    n++;
                }
            }
            return n >= nth;
        }, AppSession.TIMEOUT_MS);
    }
}
