package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.MipDevices;
import com.normezo.test.device.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest {
    private StandInDevice weak;
    private StandInDevice strong;

    @After
    public void closeDevices() {
        if (weak != null) weak.close();
        if (strong != null) strong.close();
    }

    @Test
    public void scanListsByRssiAndConnectsTheStrongestAtTheEnd() {
        weak = MipDevices.mip("MIP-W", "C8:0F:10:00:00:01", -80, new byte[]{0, 40}, "V1.0.0", "H1");
        strong = MipDevices.mip("MIP-S", "C8:0F:10:00:00:02", -45, new byte[]{0, 90}, "V1.0.1", "H2");
        // Strongest signal of the three, yet it is left out of the list and not connected; it
        // lives in no field, so it is closed at the end of the test.
        StandInDevice other = MipDevices.mip("Other", "C8:0F:10:00:00:03", -30, new byte[]{0, 90}, "V1", "H");
        AppSession app = AppSession.start(7, -1);
        app.countdown();
        weak.advertise();
        strong.advertise();
        other.advertise();
        AppSession.idle(100);
        MainActivity main = app.main.get();

        ListView list = main.findViewById(R.id.searched_device_listview);
        // Rows run from strongest to weakest: -45 first, then -80.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).startsWith("MIP-S:C8:0F:10:00:00:02"));
        assertTrue(row(list, 1).startsWith("MIP-W:C8:0F:10:00:00:01"));

        // Ending the scan is what makes the app connect the device at the top of the list.
        app.scanEnds();
        ConnectedDeviceActivity connected = AppSession.next(main, ConnectedDeviceActivity.class).get();
        assertTrue(strong.isConnected());
        String summary = AppSession.text(connected, R.id.device_tv);
        // 90 is the second byte of the strong device's battery value.
        assertTrue(summary, summary.contains("C8:0F:10:00:00:02") && summary.contains("90"));
        other.close();
    }

    @Test
    public void scanAfterBluetoothIsAllowedOpensTheDeviceItConnects() {
        // -80 dBm: weaker than the -70 the tracking of the strongest device starts from on this path
        weak = MipDevices.mip("MIP-W", "C8:0F:10:00:00:01", -80, new byte[]{0, 40}, "V1.0.0", "H1");
        AppSession app = AppSession.start(7, -1);
        MainActivity main = app.main.get();
        // Switched off before the countdown, so the app asks for Bluetooth; that request is taken
        // and answered with RESULT_OK once the adapter is on again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.countdown();
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        weak.advertise();
        app.scanEnds();
        ConnectedDeviceActivity connected = AppSession.next(main, ConnectedDeviceActivity.class).get();
        assertTrue(weak.isConnected());
        String summary = AppSession.text(connected, R.id.device_tv);
        assertTrue(summary, summary.startsWith("C8:0F:10:00:00:01 (-80dB)"));
    }

    private static String row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row, which is read as a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void nothingFoundShowsItInTheTitle() {
        AppSession app = AppSession.start(7, -1);
        app.countdown();
        app.scanEnds();
        assertEquals("未搜索到设备!", AppSession.text(app.main.get(), R.id.search_title_tv));
        assertNull(shadowOf(app.main.get()).getNextStartedActivity());
    }
}
