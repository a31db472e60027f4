/*
 * Checks that GenQRActivity turns the MAC in its REF_QR extra into a QR image and a label, both
 * with the colons removed.
 */
package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.zxing.QrCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenQRActivityTest {

    @Test
    public void showsTheMacAsQrCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenQRActivity.class)
                .putExtra(GenQRActivity.REF_QR, "C8:0F:10:A1:B2:C3");
        GenQRActivity activity = Robolectric.buildActivity(GenQRActivity.class, intent).setup().get();

        assertEquals("C80F10A1B2C3", ((TextView) activity.findViewById(R.id.barcode_txt)).getText().toString());
        ImageView image = activity.findViewById(R.id.qr_image);
        // Decoding the ImageView's bitmap with QrCodes tests the rendered code itself, not only
        // the label.
        assertEquals("C80F10A1B2C3", QrCodes.decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
    }
}
