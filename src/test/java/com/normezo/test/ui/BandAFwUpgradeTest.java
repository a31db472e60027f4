package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.view.RoundProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** J10: firmware upgrade of the D150 (type 0) and D150-1A (type 4) from the connected-device screen. */
@RunWith(RobolectricTestRunner.class)
public class BandAFwUpgradeTest {
    /**
     * Shared with the connected-screen test so both script the same characteristics.
     */
    private static final UUID NOTIFICATION = BandAConnectedTest.NOTIFICATION;
    private static final UUID CONTROL_POINT = BandAConnectedTest.CONTROL_POINT;
    private static final UUID FIRMWARE_DATA = IMili1aProfile.UUID_CHARACTERISTIC_FIRMWARE_DATA;

    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<StandInDevice> mDevices = new ArrayList<>();

    @After
    public void closeScreensAndDevices() {
        AppSession.closeAll(mScreens, mDevices);
    }

    /** A firmware image of 1100 bytes whose version (little-endian at 0x420) is newVersion. */
    private static File firmware(String name, int newVersion) throws Exception {
        // The i*7 pattern makes every byte position recognisable when the sent data is compared.
        // At 1100 bytes the image crosses 1000, so the mid-transfer sync is exercised.
        byte[] data = new byte[1100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // Writes newVersion little-endian at 0x420..0x423; for 0x0100091F those bytes are 1F 09 00
        // 01.
        for (int i = 0; i < 4; i++) {
            data[0x420 + i] = (byte) (newVersion >>> (8 * i));
        }
        // Written to external storage so the app can open it either from a file URI or from a
        // saved path.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A band that pairs: it answers the user info with authentication success (5). */
    private StandInDevice pairingBand(int type, String address) {
        return BandAConnectedTest.band(mDevices, type, address, -50)
                .onWrite(BandAConnectedTest.USER_INFO, null, NOTIFICATION, new byte[]{5});
    }

    /**
     * Robolectric's frames move the clock on by themselves, so the progress polling (an animator
     * of one second, each second) would keep the looper busy on every idle while the upgrade waits
     * in real time; animators that end at once (as with animations off) leave the clock to the test.
     */
    private static void animatorsEndAtOnce() {
        // Calls ValueAnimator's hidden static setDurationScale by reflection; a scale of 0 makes
        // every animator end on start.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    private static int le(byte[] b, int off) {
        // Little-endian 32-bit read at off; bytes 1E 09 00 01 give 0x0100091E.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    @Test
    public void upgradeSendsTheFileWithProgressAndShowsTheResult() throws Exception {
        animatorsEndAtOnce();
        // type 0: pairing, then the file from the chooser, saved for next time
        StandInDevice d150 = pairingBand(0, "C8:0F:10:00:00:1A");
        File fw0 = firmware("d150.fw", 0x0100091F);
        ConnectedDeviceActivity connected = BandAConnectedTest.connect(mScreens, 0, d150);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        ShadowActivity shadow = shadowOf(connected);
        // The chooser starts only once pairing is done, so the test waits for it rather than
        // reading it right after the click.
        StandInDevice.waitFor(() -> shadow.peekNextStartedActivity() != null, AppSession.TIMEOUT_MS);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        // Answering the chooser with the file URI makes the app save the path, checked next, and
        // open the upgrade screen.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fw0)));
        assertEquals(fw0.getPath(), Keeper.readBraceletFwPath());
        // Type 0 upgrades as device_type 0, while type 4 below upgrades as device_type 3.
        upgrade(connected, d150, fw0, 0, BandAConnectedTest.D150_FW, 0x0100091F);

        // type 4: pairing, then the saved file
        StandInDevice d1501a = pairingBand(4, "C8:0F:10:00:00:1B");
        File fw4 = firmware("d1501a.fw", 0x05000103);
        connected = BandAConnectedTest.connect(mScreens, 4, d1501a);
        // The path is saved after connecting but before the click, so no chooser opens and the
        // upgrade screen starts at once.
        Keeper.keepD1501AFwPath(fw4.getPath());
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        upgrade(connected, d1501a, fw4, 3, BandAConnectedTest.D1501A_FW, 0x05000103);
    }

    /** FwUpgradeActivity of deviceType sends the file's info and data, the band answers check ok and update ok. */
    private void upgrade(ConnectedDeviceActivity connected, StandInDevice band, File file, int deviceType,
            int oldVersion, int newVersion) throws Exception {
        FwUpgradeActivity fw = BandAConnectedTest.next(mScreens, connected, FwUpgradeActivity.class);
        assertEquals(deviceType, fw.getIntent().getIntExtra("device_type", -1));
        assertEquals(file.getPath(), fw.getIntent().getStringExtra("REF_PATH"));
        RoundProgressBar bar = fw.findViewById(R.id.fw_progress_pb);

        // after the entry animation the task sends the firmware info and waits for the check
        AppSession.advanceUntil(() -> command(band, 0x07) != null);
        // Info command as checked below: byte 0 is 0x07, old version little-endian at 1..4, new
        // version at 5..8, file length little-endian at 9..10; 1100 bytes give 4C 04.
        byte[] info = command(band, 0x07);
        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals(oldVersion, le(info, 1));
        assertEquals(newVersion, le(info, 5));
        assertEquals(data.length, (info[9] & 0xff) | (info[10] & 0xff) << 8);
        // Before the check reply the ring shows 0% with a max of 100; once data flows the max
        // becomes the file length.
        AppSession.advanceUntil(() -> "0%".equals(AppSession.text(fw, R.id.fw_progress_tv)));
        assertEquals(100, bar.getMax());

        // Data goes out only after this reply, and the wait ends when every byte was sent and the
        // text reads 100%.
        band.notify(NOTIFICATION, new byte[]{12}); // firmware check success
        AppSession.advanceUntil(() -> sent(band).length == data.length && bar.getMax() == data.length
                && "100%".equals(AppSession.text(fw, R.id.fw_progress_tv)));
        assertArrayEquals(data, sent(band));

        band.notify(NOTIFICATION, new byte[]{2}); // firmware update success
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级成功", AppSession.toast());
        assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
        // The update success code 2 comes back as KEY_UPGRADE_RESULT together with RESULT_OK.
        assertEquals(2, shadowOf(fw).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));
        // a sync after the first 1000 bytes and one at the end
        assertEquals(2, band.written(CONTROL_POINT).stream().filter(v -> Arrays.equals(v, new byte[]{0x0b})).count());
        assertArrayEquals(new byte[]{0x0c}, BandAConnectedTest.last(band.written(CONTROL_POINT))); // reboot
    }

    /**
     * First control point write whose first byte is code, or null; empty writes are skipped so
     * v[0] is never read out of range.
     */
    private static byte[] command(StandInDevice band, int code) {
        for (byte[] v : band.written(CONTROL_POINT)) {
            if (v.length > 0 && v[0] == code) {
                return v;
            }
        }
        return null;
    }

    /**
     * Joins all firmware data writes in order, so the comparison holds whatever chunk size the app
     * uses.
     */
    private static byte[] sent(StandInDevice band) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] v : band.written(FIRMWARE_DATA)) {
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    @Test
    public void firmwareCheckFailureShowsTheFailureText() throws Exception {
        animatorsEndAtOnce();
        StandInDevice d150 = pairingBand(0, "C8:0F:10:00:00:1C");
        File fw0 = firmware("d150.fw", 0x0100091F);
        ConnectedDeviceActivity connected = BandAConnectedTest.connect(mScreens, 0, d150);
        // A saved path skips the chooser, so the upgrade screen follows the click directly.
        Keeper.keepBraceletFwPath(fw0.getPath());
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        FwUpgradeActivity fw = BandAConnectedTest.next(mScreens, connected, FwUpgradeActivity.class);
        AppSession.advanceUntil(() -> command(d150, 0x07) != null);

        // Check failure right after the info command: no firmware data is written and the result
        // code is RESULT_CANCELED.
        d150.notify(NOTIFICATION, new byte[]{11}); // firmware check failed
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级失败", AppSession.toast());
        assertTrue(d150.written(FIRMWARE_DATA).isEmpty());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fw).getResultCode());
    }
}
