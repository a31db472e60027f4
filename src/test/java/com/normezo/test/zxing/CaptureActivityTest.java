/*
 * Starts the QR capture screen with Robolectric's camera shadow and feeds preview frames straight
 * to its callback. A blank frame must leave the screen open, while a frame carrying a QR code must
 * finish it with RESULT_OK and the code's text.
 */
package com.normezo.test.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void previewFrameWithQrCodeReturnsItsText() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An NV21 frame takes width * height * 3 / 2 bytes, a full luma plane plus half as much
        // interleaved chroma; for example, 640 x 480 gives 460800. A frame of zeros holds no code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(activity.isFinishing());

        shadowOf(camera).invokePreviewCallback(QrCodes.nv21Frame("http://x.cn//C80F10A1B2C3", size.width, size.height));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The whole decoded text comes back under mac_address, including everything before the hex
        // part, not cut down to it.
        assertEquals("http://x.cn//C80F10A1B2C3", shadow.getResultIntent().getStringExtra("mac_address"));
    }
}
