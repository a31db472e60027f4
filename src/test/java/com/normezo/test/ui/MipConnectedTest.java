package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.MipDevices;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.model.BtDevice;
import com.normezo.test.ui.ecg.EcgTestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ConnectedDeviceActivity for MIP (type 7: Rocky, HuaShan) and ECG (type 12) bands, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MipConnectedTest {
    /**
     * Expected as the last write to the ECF characteristic after a successful reset.
     */
    private static final byte[] RESET = {6, 0x0b, 0, 0};

    private final List<StandInDevice> mDevices = new ArrayList<>();
    private final List<ActivityController<ConnectedDeviceActivity>> mScreens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(mScreens, mDevices);
    }

    /** J6 */
    @Test
    public void summaryShowsWhatTheProfileReadInRedOnWeakSignalOrMismatch() {
        ConnectedDeviceActivity rocky = connect(7, 0,
                MipDevices.mip("Rocky-01", "C8:0F:10:00:07:01", -50, new byte[]{0, 88}, "V0.9.1", "H7"));
        TextView tv = rocky.findViewById(R.id.device_tv);
        assertEquals("C8:0F:10:00:07:01 (-50dB)\n电量:\t88%\n固件:  V0.9.1\n硬件： H7", tv.getText().toString());
        // Subtype 0 at -50 keeps the normal background.
        assertFalse(isRed(tv));

        ConnectedDeviceActivity huashan = connect(7, 1,
                MipDevices.mip("HuaShan-01", "C8:0F:10:00:07:02", -70, new byte[]{0, 60}, "V0.9.2", "H8"));
        tv = huashan.findViewById(R.id.device_tv);
        assertEquals("C8:0F:10:00:07:02 (-70dB)\n电量:\t60%\n固件:  V0.9.2\n硬件： H8", tv.getText().toString());
        // At -70 with subtype 1 the summary turns red.
        assertTrue(isRed(tv));

        ConnectedDeviceActivity ecg = connect(12, -1,
                MipDevices.ecg("QinLing-01", "C8:0F:10:00:0C:01", -50, new byte[]{0, 70}, "", "E1"));
        tv = ecg.findViewById(R.id.device_tv);
        // An empty firmware string shows the parenthesised mismatch text in its place, and the
        // summary turns red.
        assertEquals("C8:0F:10:00:0C:01 (-50dB)\n电量:\t70%\n固件:  (固件版本不匹配)\n硬件： E1", tv.getText().toString());
        assertTrue(isRed(tv));
    }

    /** J7 */
    @Test
    public void startTestOpensTheTypesTestScreenWithTheExtrasItReads() {
        ConnectedDeviceActivity huashan = connect(7, 1,
                MipDevices.mip("HuaShan-02", "C8:0F:10:00:07:03", -50, new byte[]{0, 80}, "V0.9.2", "H8"));
        String title = AppSession.text(huashan, R.id.device_tv);
        huashan.findViewById(R.id.start_test_btn).performClick();
        // Start test starts the next screen and finishes this one; the extras carry the summary
        // shown as the title.
        Intent it = shadowOf(huashan).getNextStartedActivity();
        assertEquals(MipTestActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(7, it.getIntExtra("KEY_PROFILE_TYPE", -1));
        assertEquals(1, it.getIntExtra("KEY_PROFILE_SUBTYPE", -1));
        assertEquals(title, it.getStringExtra("KEY_TITLE"));
        assertEquals("C8:0F:10:00:07:03", ((BtDevice) it.getParcelableExtra("KEY_DEVICE")).getAddress());
        assertTrue(huashan.isFinishing());

        ConnectedDeviceActivity ecg = connect(12, -1,
                MipDevices.ecg("QinLing-02", "C8:0F:10:00:0C:02", -50, new byte[]{0, 70}, "V1.0", "E1"));
        title = AppSession.text(ecg, R.id.device_tv);
        ecg.findViewById(R.id.start_test_btn).performClick();
        it = shadowOf(ecg).getNextStartedActivity();
        // ECG bands go to EcgTestActivity, and no type extras are checked for them.
        assertEquals(EcgTestActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(title, it.getStringExtra("KEY_TITLE"));
        assertEquals("C8:0F:10:00:0C:02", ((BtDevice) it.getParcelableExtra("KEY_DEVICE")).getAddress());
        assertTrue(ecg.isFinishing());
    }

    /** J9 */
    @Test
    public void factoryResetAfterHmAuthReachesTheDevice() {
        StandInDevice band = MipDevices.authReplies(
                MipDevices.mip("MIP-03", "C8:0F:10:00:07:04", -50, new byte[]{0, 80}, "V0.9.2", "H8"), 0x01);
        ConnectedDeviceActivity screen = connect(7, -1, band);
        // Toasts shown before the click are counted so the wait only looks at new ones.
        int shown = AppSession.toasts().size();
        screen.findViewById(R.id.factory_reset_btn).performClick();
        AppSession.waitForToast("重置成功", shown);

        List<byte[]> auth = band.written(MipDevices.UUID_CHARACTERISTIC_AUTH);
        // Three auth writes, one per step, come before the reset goes to ECF.
        assertEquals(3, auth.size());
        assertEquals(18, auth.get(0).length);
        assertArrayEquals(new byte[]{1, 0}, Arrays.copyOf(auth.get(0), 2));
        assertArrayEquals(new byte[]{2, 0}, auth.get(1));
        assertArrayEquals(new byte[]{3, 0}, Arrays.copyOf(auth.get(2), 2));
        assertArrayEquals(RESET, BandAConnectedTest.last(band.written(IMipProfile.UUID_CHARACTERISTIC_ECF)));
        // A prompt toast also appears alongside the success text.
        assertTrue(AppSession.toasts().contains("请点击手环按键..."));
    }

    /** J9: a refused auth sends no reset; a reset write the device refuses; both show the failure text. */
    @Test
    public void refusedAuthOrRefusedResetShowsTheFailureText() {
        // Without authReplies this band does not answer on its own; answer drives each auth step.
        StandInDevice band = MipDevices.mip("MIP-04", "C8:0F:10:00:07:05", -50, new byte[]{0, 80}, "V0.9.2", "H8");
        ConnectedDeviceActivity screen = connect(7, -1, band);

        int shown = AppSession.toasts().size();
        screen.findViewById(R.id.factory_reset_btn).performClick();
        // Refuses the first step: the third byte is 0 rather than 1.
        answer(band, 1, new byte[]{1, 0}, new byte[]{0x10, 0x01, 0x00});
        AppSession.waitForToast("重置失败!!!", shown);
        assertTrue(AppSession.toasts().contains("认证失败:NO_KNOCK"));
        // No reset write follows the refused auth.
        assertTrue(band.written(IMipProfile.UUID_CHARACTERISTIC_ECF).isEmpty());

        shown = AppSession.toasts().size();
        screen.findViewById(R.id.factory_reset_btn).performClick();
        // nth is 2 because the first round's 1,0 write is still in the written list.
        answer(band, 2, new byte[]{1, 0}, new byte[]{0x10, 0x01, 0x01});
        // Three header bytes followed by sixteen zero bytes, 19 in all.
        byte[] random = new byte[19];
        random[0] = 0x10;
        random[1] = 0x02;
        random[2] = 0x01;
        answer(band, 1, new byte[]{2, 0}, random);
        // The 3,0 write gets no reply here; the reply below is sent only after writes start
        // failing.
        answer(band, 1, new byte[]{3, 0}, null);
        // from here on the device answers writes with an error
        shadowOf(band.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        band.notify(MipDevices.UUID_CHARACTERISTIC_AUTH, new byte[]{0x10, 0x03, 0x01});
        AppSession.waitForToast("重置失败!!!", shown);
        // Auth itself succeeded, so only toasts after shown are searched, and no auth failure text
        // is among them.
        assertFalse(AppSession.toasts().subList(shown, AppSession.toasts().size()).contains("认证失败:CMD_FAILED"));
        // The refused reset write leaves nothing in the ECF list.
        assertTrue(band.written(IMipProfile.UUID_CHARACTERISTIC_ECF).isEmpty());
    }

    /** J11 */
    @Test
    public void droppedDeviceClosesTheProfileAndEndsTheScreen() {
        StandInDevice mip = MipDevices.mip("MIP-05", "C8:0F:10:00:07:06", -50, new byte[]{0, 80}, "V0.9.2", "H8");
        ConnectedDeviceActivity screen = connect(7, -1, mip);
        mip.drop();
        // Both the screen finishing and the GATT closing are waited for, since they happen after
        // the drop is processed.
        StandInDevice.waitFor(screen::isFinishing, AppSession.TIMEOUT_MS);
        StandInDevice.waitFor(() -> shadowOf(mip.gatt()).isClosed(), AppSession.TIMEOUT_MS);

        StandInDevice ecg = MipDevices.ecg("QinLing-05", "C8:0F:10:00:0C:06", -50, new byte[]{0, 70}, "V1.0", "E1");
        // The same holds for an ECG band.
        screen = connect(12, -1, ecg);
        ecg.drop();
        StandInDevice.waitFor(screen::isFinishing, AppSession.TIMEOUT_MS);
        StandInDevice.waitFor(() -> shadowOf(ecg.gatt()).isClosed(), AppSession.TIMEOUT_MS);
    }

    private ConnectedDeviceActivity connect(int type, int subType, StandInDevice device) {
        // Registered before any check, so the @After step closes them even if an assertion fails.
        mDevices.add(device);
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, subType, device);
        mScreens.add(c);
        return c.get();
    }

    /** Once the {@code nth} write to the auth control point starting with prefix is there, notifies reply (unless null). */
    private static void answer(StandInDevice band, int nth, byte[] prefix, byte[] reply) {
        StandInDevice.waitFor(() -> {
            int n = 0;
            for (byte[] w : band.written(MipDevices.UUID_CHARACTERISTIC_AUTH)) {
                // Writes shorter than the prefix cannot match; the rest match on their first
                // prefix.length bytes.
                if (w.length >= prefix.length && Arrays.equals(Arrays.copyOf(w, prefix.length), prefix)) {
                    n++;
                }
            }
            // E.g. nth 2 waits for a second matching write, earlier rounds' writes included.
            return n >= nth;
        }, AppSession.TIMEOUT_MS);
        // Null only waits, letting the test change the device before replying.
        if (reply != null) {
            band.notify(MipDevices.UUID_CHARACTERISTIC_AUTH, reply);
        }
    }

    private static boolean isRed(TextView tv) {
        Drawable bg = tv.getBackground();
        // Red means a plain colour background equal to test_fail; any other drawable counts as not
        // red.
        return bg instanceof ColorDrawable
                && ((ColorDrawable) bg).getColor() == tv.getContext().getColor(R.color.test_fail);
    }
}
