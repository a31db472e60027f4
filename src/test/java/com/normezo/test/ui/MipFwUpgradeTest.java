package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.MipDevices;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.view.RoundProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J10 for type 7: HM auth, the firmware file, FwUpgradeActivity with MipProfile.runFwUpgradeTask. */
@RunWith(RobolectricTestRunner.class)
public class MipFwUpgradeTest {
    private static final java.util.UUID CPT = MipDevices.UUID_CHARACTERISTIC_DFU_CPT;
    private static final java.util.UUID PKT = MipDevices.UUID_CHARACTERISTIC_DFU_PKT;
    /** fade-in (400 ms + 200 ms offset) before the upgrade starts */
    private static final long FADE_IN_MS = 700;
    /** the last progress animation (1000 ms) and the fade-out (400 ms + 100 ms offset) */
    private static final long SETTLE_MS = 1100;

    private final List<StandInDevice> mDevices = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(mScreens, mDevices);
    }

    @Test
    public void authThenTheChosenFileReachesTheDeviceWithProgressAndSuccess() throws IOException {
        // Byte i is i % 251, and the packets are 20 bytes. A packet start with the same bytes as
        // the last packet at 980 would have to be 227, 478 or 729, and none of these is a multiple
        // of 20. So the transfer reply cannot fire early, and a lost or reordered packet changes
        // the received bytes.
        byte[] fw = new byte[1000];
        for (int i = 0; i < fw.length; i++) {
            fw[i] = (byte) (i % 251);
        }
        File file = write("mip_fw.bin", fw);
        // the DFU exchange: start [01 len] -> [10 01 01]; after the last packet -> [10 03 01];
        // CRC [04 ..] -> [10 04 01]; restart [05] -> [10 05 01]
        StandInDevice band = dfuReplies(MipDevices.authReplies(
                MipDevices.mip("MIP-31", "C8:0F:10:00:07:31", -50, new byte[]{0, 80}, "V0.9.1", "H7"), 0x01), 0x01)
                .onWrite(PKT, Arrays.copyOfRange(fw, 980, 1000), CPT, new byte[]{0x10, 0x03, 0x01});
        // By the time the chooser opens, the auth characteristic has had three writes, which is
        // checked below.
        ConnectedDeviceActivity connected = connect(band);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();

        // nothing saved yet: the chooser, answered with the file
        StandInDevice.waitFor(() -> shadowOf(connected).peekNextStartedActivity() != null, AppSession.TIMEOUT_MS);
        Intent chooser = shadowOf(connected).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals(3, band.written(MipDevices.UUID_CHARACTERISTIC_AUTH).size());
        // Answering with a file Uri makes the screen save the path, which Keeper.readMipFwPath
        // checks, and start FwUpgradeActivity with that path as REF_PATH.
        shadowOf(connected).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        FwUpgradeActivity upgrade = next(connected);
        assertEquals(7, upgrade.getIntent().getIntExtra("device_type", -1));
        assertEquals(file.getAbsolutePath(), upgrade.getIntent().getStringExtra("REF_PATH"));
        assertEquals(file.getAbsolutePath(), Keeper.readMipFwPath());
        // The recorder is attached before the clock moves so that the first 0% text isn't missed.
        List<String> percents = new ArrayList<>();
        ((TextView) upgrade.findViewById(R.id.fw_progress_tv)).addTextChangedListener(recorder(percents));
        // Toasts already shown are counted so that the wait below takes only a new toast as the
        // outcome.
        int shown = AppSession.toasts().size();
        // The upgrade starts only after the fade-in, so the clock moves 700 ms, 100 ms beyond the
        // 600 ms fade, before the wait for the success toast.
        AppSession.idle(FADE_IN_MS);
        AppSession.waitForToast("升级固件成功!!!", shown);
        AppSession.idle(SETTLE_MS);

        // Joined in order, the PKT writes must equal the file exactly, with no byte lost, repeated
        // or reordered.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] p : band.written(PKT)) {
            received.write(p);
        }
        assertArrayEquals(fw, received.toByteArray());
        List<byte[]> commands = band.written(CPT);
        // 1000 is 0x0003E8, sent little-endian in three bytes after opcode 01: e8 03 00.
        assertArrayEquals(new byte[]{0x01, (byte) 0xe8, 0x03, 0x00}, commands.get(0)); // length 1000
        assertArrayEquals(new byte[]{0x03}, commands.get(1));
        // Only the CRC opcode is checked here, not the CRC bytes that follow it.
        assertEquals(0x04, commands.get(2)[0]);
        assertArrayEquals(new byte[]{0x05}, commands.get(3));

        RoundProgressBar ring = upgrade.findViewById(R.id.fw_progress_pb);
        // Ring max and progress are counted in bytes, so a finished 1000-byte file leaves both at
        // 1000; mProgress is read by reflection.
        assertEquals(1000, ring.getMax());
        assertEquals(1000, (int) ReflectionHelpers.getField(ring, "mProgress"));
        assertEquals("0%", percents.get(0));
        assertEquals("100%", percents.get(percents.size() - 1));
        // percent parses each recorded text, for example "37%" becomes 37, and no value may be
        // lower than the one before it.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.toString(), percent(percents.get(i - 1)) <= percent(percents.get(i)));
        }
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        // Result 0 in KEY_UPGRADE_RESULT is the success case; the failure test expects 4 for a
        // refused start and 10 for an unreadable file.
        assertEquals(0, shadowOf(upgrade).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));
    }

    /** The saved file with a device that refuses the start, then a chosen file that can't be read. */
    @Test
    public void deviceErrorOrUnreadableFileEndsInTheFailureText() throws IOException {
        // The path of 100 zero bytes is saved, so the upgrade button skips the chooser and goes
        // straight to FwUpgradeActivity.
        File file = write("mip_fw_saved.bin", new byte[100]);
        Keeper.keepMipFwPath(file.getAbsolutePath());
        StandInDevice refusing = dfuReplies(MipDevices.authReplies(
                MipDevices.mip("MIP-32", "C8:0F:10:00:07:32", -50, new byte[]{0, 80}, "V0.9.1", "H7"), 0x01), 0x02);
        ConnectedDeviceActivity connected = connect(refusing);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        FwUpgradeActivity upgrade = next(connected);
        assertEquals(file.getAbsolutePath(), upgrade.getIntent().getStringExtra("REF_PATH"));
        int shown = AppSession.toasts().size();
        AppSession.idle(FADE_IN_MS);
        AppSession.waitForToast("升级固件失败!!!", shown);
        AppSession.idle(SETTLE_MS);
        assertTrue(refusing.written(PKT).isEmpty());
        assertTrue(upgrade.isFinishing());
        assertEquals(4, shadowOf(upgrade).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));

        assertTrue(file.delete()); // the saved path is gone: the chooser, which gives a file that isn't there
        StandInDevice band = dfuReplies(MipDevices.authReplies(
                MipDevices.mip("MIP-33", "C8:0F:10:00:07:33", -50, new byte[]{0, 80}, "V0.9.1", "H7"), 0x01), 0x01);
        ConnectedDeviceActivity connected2 = connect(band);
        connected2.findViewById(R.id.fw_upgrade_btn).performClick();
        StandInDevice.waitFor(() -> shadowOf(connected2).peekNextStartedActivity() != null, AppSession.TIMEOUT_MS);
        Intent chooser = shadowOf(connected2).getNextStartedActivity();
        shadowOf(connected2).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        upgrade = next(connected2);
        shown = AppSession.toasts().size();
        AppSession.idle(FADE_IN_MS);
        AppSession.waitForToast("升级固件失败!!!", shown);
        AppSession.idle(SETTLE_MS);
        assertTrue(band.written(CPT).isEmpty());
        assertEquals(10, shadowOf(upgrade).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));
    }

    private ConnectedDeviceActivity connect(StandInDevice band) {
        mDevices.add(band);
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(7, -1, band);
        mScreens.add(c);
        return c.get();
    }

    private FwUpgradeActivity next(ConnectedDeviceActivity from) {
        ActivityController<FwUpgradeActivity> c = AppSession.next(from, FwUpgradeActivity.class);
        mScreens.add(c);
        return c.get();
    }

    /** The DFU control point's answers to start (with startStatus), CRC and restart. */
    private static StandInDevice dfuReplies(StandInDevice band, int startStatus) {
        // Each key is a bare opcode, while the start and CRC commands carry more bytes, so these
        // replies answer commands by their leading byte. The transfer reply 10 03 isn't set here;
        // each test adds it as needed.
        return band.onWrite(CPT, new byte[]{0x01}, CPT, new byte[]{0x10, 0x01, (byte) startStatus})
                .onWrite(CPT, new byte[]{0x04}, CPT, new byte[]{0x10, 0x04, 0x01})
                .onWrite(CPT, new byte[]{0x05}, CPT, new byte[]{0x10, 0x05, 0x01});
    }

    private static File write(String name, byte[] content) throws IOException {
        // The file is written under the app's external files dir, and that path is what Keeper
        // stores and Uri.fromFile points to.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static int percent(String text) {
        // Drops the trailing percent sign, so "37%" gives 37. A text without digits before the
        // sign makes parseInt throw NumberFormatException.
        return Integer.parseInt(text.substring(0, text.length() - 1));
    }

    private static TextWatcher recorder(List<String> texts) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the finished text is recorded, once per change.
                texts.add(s.toString());
            }
        };
    }
}
