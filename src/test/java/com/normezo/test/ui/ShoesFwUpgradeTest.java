/*
 * Runs the shoe firmware upgrade end to end. The connected-device screen picks a firmware file,
 * either from the path saved for the shoe's type or through a content chooser, and hands it to the
 * upgrade screen. That screen writes a header and commands to the DFU control point and the file
 * bytes to the packet characteristic of a StandInDevice shoe. connect scripts the shoe's answer to
 * each command, chooseFile answers the chooser and upgradeScreen checks the hand-off, so a test
 * calls them in that order. Results are read from the toast, the result intent and the progress
 * views. The last test checks that a link drop mid-upgrade ends the screen without any crash being
 * logged.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.ShoesDevices;
import com.normezo.test.bluetooth.profile.lnshoes.IRunningProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.utils.CrashHandler;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.RoundProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShoesFwUpgradeTest {
    /**
     * Same shape as the other success answers in connect: 16, the command, then status 1; the
     * refused init in the failure test answers with status 6 instead.
     */
    private static final byte[] OK_INIT = {16, 1, 1};

    /**
     * Holds the firmware files written by the tests, removed after each one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeAll() {
        AppSession.closeAll(screens, devices);
    }

    /**
     * A shoe whose DFU control point answers each command (init 1, transfer 3, validate 4, reboot 5)
     * with initReply for the init (none if null) and success for the others; scanned, connected, and its
     * connected-device screen open (factory mode off, so the screen stays).
     */
    private ConnectedDeviceActivity connect(int type, String address, byte[] initReply) {
        // Every shoe here reports firmware v4.0.1 and hardware 0d whatever its type; only the
        // scripted control-point answers differ between tests.
        StandInDevice shoe = ShoesDevices.shoe(type, "Shoe", address, -50, "v4.0.1", "0d");
        // With no init answer, the upgrade stalls after sending the init header, which the drop
        // test relies on to catch the task mid-upgrade.
        if (initReply != null) {
            shoe.onWrite(IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{1}, IRunningProfile.UUID_CHARACTERISTIC_CPT, initReply);
        }
        shoe.onWrite(IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{3}, IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{16, 3, 1})
                .onWrite(IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{4}, IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{16, 4, 1})
                .onWrite(IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{5}, IRunningProfile.UUID_CHARACTERISTIC_CPT, new byte[]{16, 5, 1});
        devices.add(shoe);
        // Keeps the screen from forwarding to the shoe test screen after 500 ms, so the upgrade
        // button stays reachable.
        Keeper.keepFactoryMode(false);
        ActivityController<ConnectedDeviceActivity> c = AppSession.connect(type, -1, shoe);
        screens.add(c);
        return c.get();
    }

    /** The chooser the screen opened, answered with the file's Uri. */
    private static void chooseFile(ConnectedDeviceActivity screen, File file) {
        // The screen must already have started the chooser; otherwise this returns null and the
        // next line throws.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        // Delivers the result as if the user had picked the file, with RESULT_OK and a file Uri
        // that the screen turns into the path it passes on.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private FwUpgradeActivity upgradeScreen(ConnectedDeviceActivity screen, String path) {
        ActivityController<FwUpgradeActivity> c = AppSession.next(screen, FwUpgradeActivity.class);
        screens.add(c);
        // Every shoe type in these tests passes device_type 2 to the upgrade screen, with the
        // chosen or saved path as REF_PATH, and the connected screen finishes on hand-off.
        assertEquals(2, c.get().getIntent().getIntExtra("device_type", -1));
        assertEquals(path, c.get().getIntent().getStringExtra("REF_PATH"));
        assertTrue(screen.isFinishing());
        return c.get();
    }

    /** Pumps the main looper, the clock running on (the screen's animations), until cond holds. */
    private static void waitFor(BooleanSupplier cond) {
        // Each poll advances the main looper by 20 ms, so posted progress updates and animation
        // frames run; the wait gives up after 60000 ms.
        StandInDevice.waitFor(() -> {
            AppSession.idle(20);
            return cond.getAsBoolean();
        }, 60000);
    }

    private static int result(FwUpgradeActivity fw) {
        // Returns -1 if the result intent lacks the extra; the tests expect 0 on success and 1 on
        // failure.
        return shadowOf(fw).getResultIntent().getIntExtra(FwUpgradeActivity.KEY_UPGRADE_RESULT, -1);
    }

    @Test
    public void chosenFileReachesTheShoeWithProgressAndSuccess() throws Exception {
        // The file is 4321 bytes, which is 0x0010E1, so the init header sends its size as E1 10
        // 00, low byte first, after the init length 1.
        byte[] firmware = new byte[4321];
        // The fixed seed gives the same bytes on every run.
        new Random(157).nextBytes(firmware);
        File file = folder.newFile("hm05.bin");
        Files.write(file.toPath(), firmware);

        ConnectedDeviceActivity screen = connect(8, "C8:0F:10:00:05:01", OK_INIT);
        StandInDevice shoe = devices.get(0);
        screen.findViewById(R.id.fw_upgrade_btn).performClick();
        chooseFile(screen, file);
        // Choosing a file also saves its path, read back here through readHM05Path for this type 8
        // shoe.
        assertEquals(file.getAbsolutePath(), Keeper.readHM05Path());
        FwUpgradeActivity fw = upgradeScreen(screen, file.getAbsolutePath());

        waitFor(fw::isFinishing);
        assertEquals("升级固件成功!!!", AppSession.toast());
        assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
        assertEquals(0, result(fw));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The packet writes, joined in order, must equal the file exactly, so no byte may be
        // dropped, repeated or reordered.
        for (byte[] packet : shoe.written(IRunningProfile.UUID_CHARACTERISTIC_PKT)) sent.write(packet);
        assertArrayEquals(firmware, sent.toByteArray());
        // init header: init length 1, then the file size in 3 bytes little-endian
        assertArrayEquals(new byte[]{1, (byte) 0xE1, 0x10, 0}, shoe.written(IRunningProfile.UUID_CHARACTERISTIC_CPT).get(0));

        RoundProgressBar ring = fw.findViewById(R.id.fw_progress_pb);
        TextView percent = fw.findViewById(R.id.fw_progress_tv);
        // The percentage label can trail the finish, so the wait runs until it reads 100%; by then
        // the ring's max and its private mProgress both equal the file length.
        waitFor(() -> "100%".equals(percent.getText().toString()));
        assertEquals(firmware.length, ring.getMax());
        assertEquals(firmware.length, (int) ReflectionHelpers.getField(ring, "mProgress"));
    }

    @Test
    public void anErrorAnswerOrAFileThatCannotBeReadEndsInTheFailureText() throws Exception {
        // saved path (HM07): the device refuses the init packet
        File file = folder.newFile("hm07.bin");
        Files.write(file.toPath(), new byte[100]);
        // With a saved path, the button skips the chooser and goes straight to the upgrade screen.
        Keeper.keepHM07Path(file.getAbsolutePath());
        ConnectedDeviceActivity screen = connect(9, "C8:0F:10:00:05:02", new byte[]{16, 1, 6});
        screen.findViewById(R.id.fw_upgrade_btn).performClick();
        FwUpgradeActivity fw = upgradeScreen(screen, file.getAbsolutePath());
        waitFor(fw::isFinishing);
        assertEquals("升级固件失败!!!", AppSession.toast());
        assertEquals(1, result(fw));
        // The refused init stops the upgrade before any packet reaches the shoe.
        assertTrue(devices.get(0).written(IRunningProfile.UUID_CHARACTERISTIC_PKT).isEmpty());

        // D157: the saved file is gone, so the chooser opens; the chosen file cannot be read
        File missing = new File(folder.getRoot(), "missing.bin");
        // The saved path names a file that was never created, so the screen falls back to the
        // chooser. Choosing that same file still opens the upgrade screen, which then fails on
        // reading it.
        Keeper.keepLNShoesPath(missing.getAbsolutePath());
        screen = connect(3, "C8:0F:10:00:05:03", OK_INIT);
        screen.findViewById(R.id.fw_upgrade_btn).performClick();
        chooseFile(screen, missing);
        fw = upgradeScreen(screen, missing.getAbsolutePath());
        waitFor(fw::isFinishing);
        assertEquals("升级固件失败!!!", AppSession.toast());
        assertEquals(1, result(fw));
    }

    @Test
    public void aDeviceDroppingDuringTheUpgradeEndsItsScreen() throws Exception {
        File file = folder.newFile("hm08.bin");
        Files.write(file.toPath(), new byte[100]);
        Keeper.keepHM08Path(file.getAbsolutePath());
        ConnectedDeviceActivity screen = connect(10, "C8:0F:10:00:05:04", null);
        screen.findViewById(R.id.fw_upgrade_btn).performClick();
        FwUpgradeActivity fw = upgradeScreen(screen, file.getAbsolutePath());
        // The first control-point write shows that the task has started, so upgradeTask can find
        // it by its stack.
        StandInDevice.waitFor(() -> devices.get(0).written(IRunningProfile.UUID_CHARACTERISTIC_CPT).size() > 0, 10000);
        // Must run before the drop, while the task is still inside upgradeFirmware.
        Thread task = upgradeTask();

        devices.get(0).drop();
        StandInDevice.waitFor(fw::isFinishing, 10000);
        // A dropped link ends the screen with no result intent at all, unlike success or failure,
        // which both set one.
        assertEquals(null, shadowOf(fw).getResultIntent());

        // the task waits out the init answer and reports to the destroyed screen, crashing nothing
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // The wait ends once the task thread has ended or sits in a getTask frame, as an idle pool
        // worker would, meaning it has left upgradeFirmware.
        StandInDevice.waitFor(() -> !task.isAlive() || Arrays.stream(task.getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("getTask")), 15000);
        String log = AppSession.readFile(Debug.LOG_FILE);
        // The crash handler writes its TAG followed by ": \n" as the header of each exception it
        // logs, so no header means nothing was thrown uncaught.
        assertFalse(log, log.contains(CrashHandler.TAG + ": \n"));
    }

    /** The thread running the shoe's firmware upgrade. */
    private static Thread upgradeTask() {
        // Scans every live thread and returns the first one whose stack holds an upgradeFirmware
        // frame; finding none fails the test.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("upgradeFirmware"))) {
                return t.getKey();
            }
        }
        throw new AssertionError("no upgrade task");
    }
}
