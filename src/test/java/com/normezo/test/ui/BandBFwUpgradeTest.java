package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.BandDevices;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** J10: firmware upgrade of the D155 (type 2) and D156 (type 5) from the connected-device screen. */
@RunWith(RobolectricTestRunner.class)
public class BandBFwUpgradeTest {
    private static final UUID NOTIFICATION = ID156Profile.UUID_CHARACTERISTIC_NOTIFICATION;
    private static final UUID USER_INFO = ID156Profile.UUID_CHARACTERISTIC_USER_INFO;
    private static final UUID CONTROL_POINT = ID156Profile.UUID_CHARACTERISTIC_CONTROL_POINT;
    private static final UUID FIRMWARE_DATA = ID156Profile.UUID_CHARACTERISTIC_FIRMWARE_DATA;

    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Frames run only as the test moves the clock on: else one idle() (StandInDevice.waitFor,
     * ActivityController.setup) runs the progress animations' frames and polls, and with them the
     * whole upgrade, at once.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /** A band that pairs (user info answered with 5, authentication success) and passes the firmware check (12). */
    private StandInDevice band(int type, String address) {
        // Type 5 gets its name and versions, any other type those of type 2. The second script
        // answers each info command (0x07) with the check success 12, so every part passes its
        // check unattended.
        StandInDevice d = BandDevices.mili(type == 5 ? "AF-D156" : "D155", address, -50,
                BandDevices.deviceInfo(type == 5 ? 9 : 4, 0x01000000, type == 5 ? 0x06000102 : 0x04010203),
                BandDevices.battery(80))
                .onWrite(USER_INFO, null, NOTIFICATION, new byte[]{5})
                .onWrite(CONTROL_POINT, new byte[]{0x07}, NOTIFICATION, new byte[]{12});
        devices.add(d);
        return d;
    }

    /**
     * Scan and connect as AppSession.countdown()/scanEnds() do, with the clock moved on in 50 ms
     * steps: frames are paused (see pauseFrames) and run only at each step.
     */
    private ConnectedDeviceActivity connect(int type, StandInDevice device) throws Exception {
        // Factory mode off keeps the connected screen open instead of moving to the test screen.
        Keeper.keepFactoryMode(false);
        AppSession app = AppSession.start(type, -1);
        // Keeper times are in seconds, hence the factor 1000. The band advertises only after the
        // search delay plus 500 ms; the scan time plus 100 ms then ends the scan, which connects.
        step(Keeper.readSearchDelayTime() * 1000L + 500);
        device.advertise();
        step(Keeper.readScanTime() * 1000L + 100);
        AppSession.advanceUntil(() -> shadowOf(app.main.get()).peekNextStartedActivity() != null);
        ActivityController<ConnectedDeviceActivity> c = AppSession.next(app.main.get(), ConnectedDeviceActivity.class);
        screens.add(c);
        return c.get();
    }

    private static void step(long ms) {
        // Moves the clock in 50 ms slices, so step(1100) makes 22 idle calls and paused frames run
        // at each one rather than in one jump.
        for (long t = 0; t < ms; t += 50) {
            AppSession.idle(50);
        }
    }

    private ActivityController<FwUpgradeActivity> upgradeScreen(ConnectedDeviceActivity connected, int deviceType, File file)
            throws Exception {
        // The upgrade screen starts only after pairing, hence the wait before taking it.
        AppSession.advanceUntil(() -> shadowOf(connected).peekNextStartedActivity() != null);
        ActivityController<FwUpgradeActivity> c = AppSession.next(connected, FwUpgradeActivity.class);
        screens.add(c);
        // Type 2 upgrades as device_type 4, type 5 as 5.
        assertEquals(deviceType, c.get().getIntent().getIntExtra("device_type", -1));
        assertEquals(file.getPath(), c.get().getIntent().getStringExtra("REF_PATH"));
        return c;
    }

    private static File file(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] image(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The i*7+3 pattern gives each position a recognisable byte, so misplaced or reordered
            // data shows in the comparisons.
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    /** A type 2 image: fw1 ({@code fw1Size} bytes at 0x40), then fw2 (500 bytes at 0x298); fw2 goes first. */
    private static byte[] d155Image(int fw1Size) {
        byte[] data = image(1200);
        // Big-endian fields at fixed positions: fw1's offset 0x40 at bytes 12..15 and its size at
        // 16..19, fw2's offset 0x298 at 26..29 and size 0x01F4 (500) at 30..33. With fw1Size 600,
        // fw2 starts at 0x40 + 600 = 0x298, right after fw1.
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 0x04, 0x01, 0x02, 0x04, 0, 0, 0, 0x40, 0, 0,
                (byte) (fw1Size >> 8), (byte) fw1Size, 0, 0, 0x04, 0x01, 0x02, 0x05, 0, 0, 0x02, (byte) 0x98, 0, 0,
                0x01, (byte) 0xF4};
        System.arraycopy(header, 0, data, 0, header.length);
        return data;
    }

    private static byte[] sent(StandInDevice d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] v : d.written(FIRMWARE_DATA)) {
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    /**
     * Every control point write starting with code, in order, so the two info commands of type 2
     * can be read apart.
     */
    private static List<byte[]> commands(StandInDevice d, int code) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] v : d.written(CONTROL_POINT)) {
            if (v.length > 0 && v[0] == code) {
                out.add(v);
            }
        }
        return out;
    }

    /** The data sent reaches `total` bytes and the ring and its percent text show all of `part` sent. */
    private static void sentWithProgress(StandInDevice d, FwUpgradeActivity fw, int total, int part) throws Exception {
        RoundProgressBar bar = fw.findViewById(R.id.fw_progress_pb);
        // The ring's max must equal the current part's length, and so must its private mProgress
        // field, read by reflection. Together with the 100% text, this holds only once that whole
        // part shows as sent.
        AppSession.advanceUntil(() -> sent(d).length == total && bar.getMax() == part
                && (int) ReflectionHelpers.getField(bar, "mProgress") == part
                && "100%".equals(AppSession.text(fw, R.id.fw_progress_tv)));
    }

    @Test
    public void upgradeSendsTheFileWithProgressAndShowsTheResult() throws Exception {
        // type 2: the image holds fw1 (600 bytes at 0x40) and fw2 (500 bytes after it); fw2 goes first
        byte[] d155Image = d155Image(600);
        // Cut at the header's offsets, so the sent bytes are compared with exactly each part.
        byte[] fw1 = Arrays.copyOfRange(d155Image, 0x40, 0x40 + 600);
        byte[] fw2 = Arrays.copyOfRange(d155Image, 0x40 + 600, 0x40 + 1100);
        File d155File = file("d155.fw", d155Image);
        StandInDevice d155 = band(2, "C8:0F:10:00:07:55");
        ConnectedDeviceActivity connected = connect(2, d155);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        // no saved path: after pairing the chooser; its answer is saved for next time
        ShadowActivity shadow = shadowOf(connected);
        AppSession.advanceUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(d155File)));
        assertEquals(d155File.getPath(), Keeper.readD155FwPath());
        FwUpgradeActivity fw = upgradeScreen(connected, 4, d155File).get();

        // fw2's 500 bytes go first, and the ring counts 500 for this part.
        sentWithProgress(d155, fw, 500, 500);
        assertArrayEquals(fw2, sent(d155));
        d155.notify(NOTIFICATION, new byte[]{2}); // fw2 updated
        // After fw2's update reply the second info command and fw1's 600 bytes follow; the ring
        // restarts with max 600 while the total reaches 1100.
        sentWithProgress(d155, fw, 1100, 600);
        assertArrayEquals(fw1, Arrays.copyOfRange(sent(d155), 500, 1100));
        List<byte[]> infos = commands(d155, 0x07);
        // Each info command carries its part's length little-endian at bytes 9..10: 500 first,
        // then 600.
        assertEquals(500, (infos.get(0)[9] & 0xff) | (infos.get(0)[10] & 0xff) << 8);
        assertEquals(600, (infos.get(1)[9] & 0xff) | (infos.get(1)[10] & 0xff) << 8);
        d155.notify(NOTIFICATION, new byte[]{2}); // fw1 updated
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级成功", AppSession.toast());
        assertEquals(2, shadowOf(fw).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));
        // Exactly one reboot, after both parts rather than one per part.
        assertEquals(1, commands(d155, 0x0C).size()); // reboot

        // type 5: the saved path, one image
        byte[] d156Image = image(1100);
        File d156File = file("d156.fw", d156Image);
        // With a saved path, type 5 goes to the upgrade screen without a chooser.
        Keeper.keepD156FwPath(d156File.getPath());
        StandInDevice d156 = band(5, "C8:0F:10:00:07:56");
        connected = connect(5, d156);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        fw = upgradeScreen(connected, 5, d156File).get();
        sentWithProgress(d156, fw, 1100, 1100);
        assertArrayEquals(d156Image, sent(d156));
        d156.notify(NOTIFICATION, new byte[]{2});
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级成功", AppSession.toast());
        assertEquals(2, shadowOf(fw).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1));
        assertEquals(1, commands(d156, 0x0C).size());
    }

    /** Type 2 from the connected screen to the upgrade screen, with the saved image path. */
    private FwUpgradeActivity d155Upgrade(StandInDevice band) throws Exception {
        ConnectedDeviceActivity connected = connect(2, band);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        // Takes the path from Keeper, so callers must save it first.
        return upgradeScreen(connected, 4, new File(Keeper.readD155FwPath())).get();
    }

    @Test
    public void d155EndsAfterTheLastValidPartAndWaitsForEachPartsCheck() throws Exception {
        // fw1 empty (size 0), fw2 500 bytes: after fw2's update the upgrade ends, rebooted and passed
        Keeper.keepD155FwPath(file("d155.fw", d155Image(0)).getPath());
        StandInDevice d155 = band(2, "C8:0F:10:00:09:55");
        FwUpgradeActivity fw = d155Upgrade(d155);
        AppSession.advanceUntil(() -> sent(d155).length == 500);
        d155.notify(NOTIFICATION, new byte[]{2});
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级成功", AppSession.toast());
        assertEquals(1, commands(d155, 0x0C).size());

        // both parts, a band answering each check only when told: fw2 checked (12) and updated,
        // then fw1's own check fails (11): no fw1 data goes out
        file("d155.fw", d155Image(600));
        // Built without the check script, so each info command waits until the test notifies 12 or
        // 11.
        StandInDevice band = BandDevices.mili("D155", "C8:0F:10:00:0A:55", -50,
                BandDevices.deviceInfo(4, 0x01000000, 0x04010203), BandDevices.battery(80))
                .onWrite(USER_INFO, null, NOTIFICATION, new byte[]{5});
        devices.add(band);
        FwUpgradeActivity fw2 = d155Upgrade(band);
        AppSession.advanceUntil(() -> commands(band, 0x07).size() == 1);
        band.notify(NOTIFICATION, new byte[]{12});
        AppSession.advanceUntil(() -> sent(band).length == 500);
        band.notify(NOTIFICATION, new byte[]{2});
        AppSession.advanceUntil(() -> commands(band, 0x07).size() == 2);
        band.notify(NOTIFICATION, new byte[]{11});
        AppSession.advanceUntil(fw2::isFinishing);
        assertEquals("固件升级失败", AppSession.toast());
        // The total stays 500: after its failed check, none of fw1's data went out.
        assertEquals(500, sent(band).length);
    }

    @Test
    public void aDeviceAnsweringUpdateFailedEndsInTheFailureText() throws Exception {
        File d156File = file("d156.fw", image(1100));
        Keeper.keepD156FwPath(d156File.getPath());
        StandInDevice d156 = band(5, "C8:0F:10:00:08:56");
        ConnectedDeviceActivity connected = connect(5, d156);
        connected.findViewById(R.id.fw_upgrade_btn).performClick();
        FwUpgradeActivity fw = upgradeScreen(connected, 5, d156File).get();
        sentWithProgress(d156, fw, 1100, 1100);
        // An update failure after all the data gives RESULT_CANCELED and sends no reboot command.
        d156.notify(NOTIFICATION, new byte[]{1}); // firmware update failed
        AppSession.advanceUntil(fw::isFinishing);
        assertEquals("固件升级失败", AppSession.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fw).getResultCode());
        assertTrue(commands(d156, 0x0C).isEmpty());
    }
}
