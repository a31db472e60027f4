package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.ScaleDevices;
import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.weight.IWeightProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.view.RoundProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** J10 for the scales: D152 (FwUpgradeActivity device_type 1) and D153 (device_type 6), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScaleFwUpgradeTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final ScaleApp app = new ScaleApp();

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Byte i is (i * 7 + 3) truncated to a byte, a non-constant pattern, so the comparison catches
     * bytes out of place. The file lives in the TemporaryFolder.
     */
    private File firmware(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        File f = folder.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The chooser the screen started (ACTION_GET_CONTENT) answered with the file, under its request code. */
    private static void choose(Activity screen, int requestCode, File file) {
        ShadowActivity shadow = shadowOf(screen);
        // The request code is read with peek before getNextStartedActivity removes the record.
        assertEquals(requestCode, shadow.peekNextStartedActivityForResult().requestCode);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answering under the chooser intent delivers the Uri back to the screen, which then
        // starts the upgrade screen.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the upgrade screen to its end; its result goes back to the screen that started it. */
    private FwUpgradeActivity upgrade(Activity from, int deviceType, String path) {
        FwUpgradeActivity up = app.open(from, FwUpgradeActivity.class);
        assertEquals(deviceType, up.getIntent().getIntExtra("device_type", -1));
        assertEquals(path, up.getIntent().getStringExtra("REF_PATH"));
        // The clock moves until the screen finishes, then 1500 ms more so that the ring and text
        // reach their last values.
        AppSession.advanceUntil(up::isFinishing);
        AppSession.idle(1500); // the last progress animation
        // Robolectric doesn't pass the result to the caller by itself, so it is delivered by hand.
        // A caller that has already finished, like the connected screen after its chooser, gets
        // nothing.
        if (!from.isFinishing()) {
            shadowOf(from).receiveResult(up.getIntent(), shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());
        }
        return up;
    }

    private static int result(FwUpgradeActivity up) {
        // result also requires RESULT_OK, which the tests expect even for failures; the outcome
        // itself is in KEY_UPGRADE_RESULT, with 0 for success.
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        return shadowOf(up).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1);
    }

    /** The file reached the stand-in: start 01 + size, transfer 03, the data, validate 04 + CRC16, restart 05. */
    private static void assertSent(StandInDevice scale, byte[] data) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] packet : scale.written(ScaleDevices.DFU_PACKET)) {
            sent.write(packet, 0, packet.length);
        }
        assertArrayEquals(data, sent.toByteArray());
        List<byte[]> cmds = scale.written(ScaleDevices.DFU_CONTROL_POINT);
        int n = data.length;
        // The CRC16 starts from 0xffff, runs over the whole file, and is masked to 16 bits; it is
        // sent low byte first.
        int crc = GattUtils.CRC16(0xffff, data, 0, n) & 0xffff;
        // The size goes out as three little-endian bytes: 1000 gives 01 e8 03 00, and 700 gives 01
        // bc 02 00.
        assertArrayEquals(new byte[]{0x01, (byte) n, (byte) (n >> 8), (byte) (n >> 16)}, cmds.get(0));
        assertArrayEquals(new byte[]{0x03}, cmds.get(1));
        assertArrayEquals(new byte[]{0x04, (byte) crc, (byte) (crc >> 8)}, cmds.get(2));
        assertArrayEquals(new byte[]{0x05}, cmds.get(3));
    }

    private static void assertProgressDone(FwUpgradeActivity up, int size) {
        RoundProgressBar bar = up.findViewById(R.id.fw_progress_pb);
        assertEquals(size, bar.getMax());
        assertEquals(size, (int) ReflectionHelpers.getField(bar, "mProgress")); // the ring has no getter
        // The percent text must be the fw_upgrade_progress string formatted with 100.
        assertEquals(up.getString(R.string.fw_upgrade_progress, 100), AppSession.text(up, R.id.fw_progress_tv));
    }

    @Test
    public void upgradeRunsFromTheWeightScreenAndTheConnectedScreen() throws Exception {
        // D152 with firmware V0.1.9: mode switch off, upgrade flagged; no saved path: the chooser (8196)
        File d152Fw = firmware("d152.bin", 1000);
        StandInDevice d152 = ScaleDevices.d152("MI_SCALE", "C8:0F:10:00:01:21", -50, "V0.1.9", new byte[]{0x03, 0x00});
        // Start status 0x01 accepts the start; the refusing case below uses 0x02.
        ScaleDevices.dfuReplies(d152, 0x01);
        WeightTestActivity weight = app.test(1, d152, WeightTestActivity.class);
        View button = weight.findViewById(R.id.fw_weight_upgrade_btn);
        // V0.1.9 is flagged as needing an upgrade, so the button shows need_upgrade_fw on the fail
        // color and the mode switch is off.
        assertEquals(weight.getString(R.string.need_upgrade_fw), ((TextView) button).getText().toString());
        assertEquals(ScaleApp.color(weight, R.color.test_fail), ScaleApp.background(button));
        assertFalse(weight.findViewById(R.id.weight_test_mode_switch).isEnabled());
        button.performClick();
        choose(weight, 8196, d152Fw);
        // Choosing the file saves its path, which the failure tests use to skip the chooser.
        assertEquals(d152Fw.getPath(), Keeper.readWeightFwPath());
        FwUpgradeActivity up = upgrade(weight, 1, d152Fw.getPath());
        assertSent(d152, Files.readAllBytes(d152Fw.toPath()));
        assertProgressDone(up, 1000);
        assertEquals("升级固件成功!!!", AppSession.toast());
        assertEquals(0, result(up));
        // The forwarded result makes the weight screen finish with RESULT_OK too.
        assertTrue(weight.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(weight).getResultCode());

        // D153 from the connected screen's upgrade button: always the chooser (2004)
        File d153Fw = firmware("d153.bin", 700);
        StandInDevice d153 = ScaleDevices.d153("MI_SCALE", "C8:0F:10:00:06:21", -50, "V0.0.7", "H1", new byte[]{0x03, 0x01});
        ScaleDevices.dfuReplies(d153, 0x01);
        ConnectedDeviceActivity connected = app.connect(6, d153);
        View upgradeBtn = connected.findViewById(R.id.fw_upgrade_btn);
        assertEquals(View.VISIBLE, upgradeBtn.getVisibility());
        upgradeBtn.performClick();
        choose(connected, 2004, d153Fw);
        // The connected screen finishes as soon as the file is chosen, so upgrade() forwards no
        // result to it.
        assertTrue(connected.isFinishing());
        up = upgrade(connected, 6, d153Fw.getPath());
        assertSent(d153, Files.readAllBytes(d153Fw.toPath()));
        assertProgressDone(up, 700);
        assertEquals("升级固件成功!!!", AppSession.toast());
        assertEquals(0, result(up));
    }

    @Test
    public void unreadableFileOrDeviceErrorEndsInFailure() throws Exception {
        // D152, saved path of a file that is gone
        File gone = new File(folder.getRoot(), "gone.bin");
        // The file is never created, so the saved path leads straight to FwUpgradeActivity, which
        // can't read it. The result is nonzero and no packet is sent.
        Keeper.keepWeightFwPath(gone.getPath());
        StandInDevice d152 = ScaleDevices.d152("MI_SCALE", "C8:0F:10:00:01:22", -50, "V0.1.5", new byte[]{0x03, 0x00});
        ScaleDevices.dfuReplies(d152, 0x01);
        WeightTestActivity weight = app.test(1, d152, WeightTestActivity.class);
        weight.findViewById(R.id.fw_weight_upgrade_btn).performClick();
        FwUpgradeActivity up = upgrade(weight, 1, gone.getPath());
        assertEquals("升级固件失败!!!", AppSession.toast());
        assertTrue(result(up) != 0);
        assertTrue(d152.written(ScaleDevices.DFU_PACKET).isEmpty());
        // After a failed upgrade the weight screen stays open.
        assertFalse(weight.isFinishing());

        // D153 with firmware V0.0.1 (upgrade flagged on its test screen), saved path; the device refuses the start
        File fw = firmware("d153.bin", 500);
        Keeper.keepWeightFwPath(fw.getPath());
        StandInDevice d153 = ScaleDevices.d153("MI_SCALE", "C8:0F:10:00:06:22", -50, "V0.0.1", "H1", new byte[]{0x03, 0x01});
        ScaleDevices.dfuReplies(d153, 0x02);
        D153TestActivity test = app.test(6, d153, D153TestActivity.class);
        View button = test.findViewById(R.id.fw_weight_upgrade_btn);
        assertEquals(test.getString(R.string.need_upgrade_fw), ((TextView) button).getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
        up = upgrade(test, 6, fw.getPath());
        assertEquals("升级固件失败!!!", AppSession.toast());
        assertTrue(result(up) != 0);
        assertTrue(d153.written(ScaleDevices.DFU_PACKET).isEmpty());
        assertFalse(test.isFinishing());
    }

    /** A D152 that takes the file and its CRC but refuses the restart: told apart from a CRC error. */
    @Test
    public void refusedRestartGivesTheRestartCodeNotTheCrcOne() throws Exception {
        File fw = firmware("d152.bin", 300);
        Keeper.keepWeightFwPath(fw.getPath());
        StandInDevice d152 = ScaleDevices.d152("MI_SCALE", "C8:0F:10:00:01:23", -50, "V0.1.5", new byte[]{0x03, 0x00});
        // Each of the four opcodes gets a 10 op status reply, with status 0x01 for all but the
        // restart (5), which gets 0x02.
        for (int op : new int[]{1, 3, 4, 5}) {
            d152.onWrite(ScaleDevices.DFU_CONTROL_POINT, new byte[]{(byte) op}, ScaleDevices.DFU_CONTROL_POINT,
                    new byte[]{0x10, (byte) op, (byte) (op == 5 ? 0x02 : 0x01)});
        }
        WeightTestActivity weight = app.test(1, d152, WeightTestActivity.class);
        weight.findViewById(R.id.fw_weight_upgrade_btn).performClick();
        FwUpgradeActivity up = upgrade(weight, 1, fw.getPath());
        assertEquals("升级固件失败!!!", AppSession.toast());
        // All four commands were sent, so the failure came at the restart, after the CRC had been
        // accepted.
        assertEquals(4, d152.written(ScaleDevices.DFU_CONTROL_POINT).size()); // start, transfer, CRC, restart
        assertEquals(IWeightProfile.FW_ERROR_RESTART_DEVICE_FAILED, result(up));
        // The two codes must differ, so a refused restart can't be read as a CRC error.
        assertNotEquals(IWeightProfile.FW_ERROR_CRC_ERROR, result(up));
    }
}
