/*
 * Opens the ECG test screen from the connected-device screen for a StandInDevice band, then checks
 * the self-test results, the streamed ECG chart, the saved report and the teardown. The band's
 * answers are scripted with onWrite: a self-test command on the ECF characteristic, a config write
 * on the ECG control point, and a transfer request on the same control point that is answered with
 * notifications on the data characteristic. Each field is set when its screen or device opens and
 * reset to null once a test destroys it. That way closeAll tears down only what is still open: the
 * test screen first, then the connected screen, then the band.
 */
package com.normezo.test.ui.ecg;

import static com.normezo.test.AppSession.assertTextAndColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.belratro.selftest.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.normezo.test.AppSession;
import com.normezo.test.MipDevices;
import com.normezo.test.bluetooth.profile.ecg.IECGProfile;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.ui.ConnectedDeviceActivity;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J20: EcgTestActivity (EcgTestFragment, EcgTestPresenter, EcgChartFragment), opened from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EcgTestActivityTest {
    private StandInDevice mBand;
    private ActivityController<ConnectedDeviceActivity> mConnected;
    private ActivityController<EcgTestActivity> mTest;

    @After
    public void closeAll() {
        if (mTest != null) {
            mTest.pause().stop().destroy();
        }
        if (mConnected != null) {
            mConnected.pause().stop().destroy();
        }
        if (mBand != null) {
            mBand.close();
        }
        AppSession.settle();
    }

    @Test
    public void selfTestThenStreamedSamplesReachTheChartAndSaveAppends() throws IOException {
        // Read before the test, so the later check can require the new record to follow the
        // earlier contents, which shows that save appends.
        String saved = AppSession.readFile("EcgSelfTest.txt");
        // self-test code 0x12: flash OK, G-sensor read-ID error (1), charging; the config write is
        // acknowledged, and the transfer request starts a stream of two packets [count, index, samples LE]
        mBand = MipDevices.ecg("QinLing-21", "C8:0F:10:00:0C:21", -50, new byte[]{0, 70}, "V1.0", "E1")
                .onWrite(IMipProfile.UUID_CHARACTERISTIC_ECF, new byte[]{4, 1}, IMipProfile.UUID_CHARACTERISTIC_ECF,
                        new byte[]{0x10, 4, 1, 4, 0x12})
                .onWrite(IECGProfile.UUID_CHARACTERISTIC_CONTROL_POINT, new byte[]{1, 4, 0x32},
                        IECGProfile.UUID_CHARACTERISTIC_CONTROL_POINT, new byte[]{0x10, 1, 1})
                .onWrite(IECGProfile.UUID_CHARACTERISTIC_CONTROL_POINT, new byte[]{2}, IECGProfile.UUID_CHARACTERISTIC_ECG_DATA,
                        new byte[]{2, 0, (byte) 0xbc, 0x02, 0x20, 0x03},                  // 700, 800
                        new byte[]{2, 1, (byte) 0x84, 0x03, (byte) 0xbc, (byte) 0x82});  // 900, 700 with the tag bit
        // Samples are 16-bit little-endian: bc 02 is 700, 20 03 is 800 and 84 03 is 900, while bc
        // 82 is 0x82bc, which gives 700 once the tag bit 0x8000 is cleared.
        mConnected = AppSession.connect(12, -1, mBand);
        // Kept to check that the test screen shows the same title and that the saved record starts
        // with it.
        String title = AppSession.text(mConnected.get(), R.id.device_tv);
        mConnected.get().findViewById(R.id.start_test_btn).performClick();
        mTest = AppSession.next(mConnected.get(), EcgTestActivity.class);
        EcgTestActivity a = mTest.get();

        // Self-test answers arrive asynchronously, so this waits for the flash state before
        // checking the others.
        StandInDevice.waitFor(() -> "OK".equals(AppSession.text(a, R.id.flash_state)), AppSession.TIMEOUT_MS);
        assertEquals(title, AppSession.text(a, R.id.title));
        assertTextAndColor(a, R.id.gsensor_state, "G-Sensor读ID错误", R.color.test_fail);
        assertTextAndColor(a, R.id.charger_state, "OK", R.color.test_ok);
        assertTextAndColor(a, R.id.rssi_state, "OK", R.color.test_ok);

        LineChart chart = a.findViewById(R.id.chart_ecg);
        // Four entries means both packets have been plotted.
        StandInDevice.waitFor(() -> chart.getData().getDataSetByIndex(0).getEntryCount() == 4, AppSession.TIMEOUT_MS);
        List<Entry> line = ((LineDataSet) chart.getData().getDataSetByIndex(0)).getEntriesBetween(0, Integer.MAX_VALUE);
        int[] raw = {700, 800, 900, 700};
        for (int i = 0; i < raw.length; i++) {
            // X indices run from 0 to 3 across both packets, so the second packet continues where
            // the first ended instead of restarting at 0.
            assertEquals(i, line.get(i).getXIndex());
            // Each value is raw * 0.00251177 / 0.7; for 700 that comes to 2.51177, checked within
            // 1e-5.
            assertEquals(0.00251177f * raw[i] / 0.7f, line.get(i).getVal(), 1e-5f);
        }

        // Counting toasts first makes waitForToast accept only a toast shown after the click.
        int shown = AppSession.toasts().size();
        a.findViewById(R.id.save_test_btn).performClick();
        AppSession.waitForToast("保存成功！", shown);
        assertTrue(a.isFinishing());
        assertTrue(AppSession.readFile("EcgSelfTest.txt").startsWith(saved + title
                + "\nFLASH：OK\nG-sensor：G-Sensor读ID错误\ncharger：OK\nDate:"));

        // leaving the screen cancels the ECG stream
        mTest.pause().stop().destroy();
        mTest = null;
        List<byte[]> control = mBand.written(IECGProfile.UUID_CHARACTERISTIC_CONTROL_POINT);
        // Destroying the screen must leave the cancel command 3 as the last control-point write.
        assertArrayEquals(new byte[]{3}, control.get(control.size() - 1));
    }

    @Test
    public void leavingTheScreenEndsTheChartThread() {
        mBand = MipDevices.ecg("QinLing-22", "C8:0F:10:00:0C:22", -50, new byte[]{0, 70}, "V1.0", "E1");
        mConnected = AppSession.connect(12, -1, mBand);
        mConnected.get().findViewById(R.id.start_test_btn).performClick();
        mTest = AppSession.next(mConnected.get(), EcgTestActivity.class);
        // The count is taken relative to before, so chart threads left by other screens don't
        // affect the check.
        long charts = chartThreads();
        mTest.pause().stop().destroy();
        mTest = null;
        // The chart thread ends after destroy returns, so this polls until the count drops by one.
        StandInDevice.waitFor(() -> chartThreads() == charts - 1, AppSession.TIMEOUT_MS);
    }

    private static long chartThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "chart".equals(t.getName())).count();
    }
}
