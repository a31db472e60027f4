/*
 * Drives MainActivity's QR path end to end under Robolectric. scanQrCode feeds a generated QR
 * frame to the capture screen's camera and passes its result back to MainActivity. One test checks
 * that a code holding a MAC connects that shoe. The other checks that a code without one only
 * shows the failure toast.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.ShoesDevices;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.zxing.CaptureActivity;
import com.normezo.test.zxing.QrCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityQrTest {
    private StandInDevice shoe;
    private ActivityController<ConnectedDeviceActivity> connected;

    @After
    public void closeAll() {
        if (connected != null) connected.pause().stop().destroy();
        if (shoe != null) shoe.close();
    }

    /** Waits for the capture screen MainActivity opens, shows it the QR code and hands its result back. */
    private static void scanQrCode(MainActivity main, String text) throws Exception {
        ActivityController<CaptureActivity> capture = AppSession.next(main, CaptureActivity.class);
        // The frame has to match the preview size the capture screen's own camera reports, so that
        // camera is read from its private field.
        Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(QrCodes.nv21Frame(text, size.width, size.height));
        ShadowActivity shadow = shadowOf(capture.get());
        // Decoding a valid frame must have finished the capture screen; its result is then
        // delivered by hand, as Robolectric does not route it back to the caller.
        assertTrue(capture.get().isFinishing());
        shadowOf(main).receiveResult(capture.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        capture.pause().stop().destroy();
    }

    @Test
    public void qrScanModeConnectsTheShoeWhoseMacTheCodeHolds() throws Exception {
        shoe = ShoesDevices.shoe(8, "HM05", "C8:0F:10:A1:B2:C3", -50, "v2.0.7", "0a");
        // Set before the session starts; in this mode MainActivity opens the capture screen by
        // itself, with no countdown or button click.
        Keeper.keepScanMode(1);
        AppSession app = AppSession.start(8, -1);
        MainActivity main = app.main.get();

        // The last twelve characters, taken in pairs, are the shoe's address C8:0F:10:A1:B2:C3.
        scanQrCode(main, "http://x.cn//C80F10A1B2C3");
        connected = AppSession.next(main, ConnectedDeviceActivity.class);
        assertTrue(shoe.isConnected());
        String summary = AppSession.text(connected.get(), R.id.device_tv);
        // The QR path shows 0dB, not the shoe's -50.
        assertTrue(summary, summary.startsWith("C8:0F:10:A1:B2:C3 (0dB)"));
    }

    @Test
    public void qrButtonWithACodeWithoutMacGivesTheFailureToastAndNoConnection() throws Exception {
        shoe = ShoesDevices.shoe(3, "D157", "C8:0F:10:A1:B2:C4", -50, "v0.1.2", "2");
        AppSession app = AppSession.start(3, -1);
        MainActivity main = app.main.get();
        app.countdown();

        main.findViewById(R.id.scan_qrcode_btn).performClick();
        // ZZ is not hex, so the code yields no MAC.
        scanQrCode(main, "http://x.cn//C80F10A1B2ZZ");
        assertEquals(main.getString(R.string.shoes_qr_failed), ShadowToast.getTextOfLatestToast());
        // Gives a late connection attempt time to show up before the checks below.
        AppSession.idle(1000);
        assertFalse(shoe.isConnected());
        assertNull(shoe.gatt());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
