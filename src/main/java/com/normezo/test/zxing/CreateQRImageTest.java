/*
 * Renders text as a QR or CODE_128 image into an ImageView. The two public entry points only
 * choose the format and size. createImage encodes with the ZXing writer, turns each matrix cell
 * into a black or white pixel, and sets the bitmap. Bad input or an encoding failure is logged and
 * leaves the view unchanged.
 */
package com.normezo.test.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.normezo.test.utils.Debug;

/**
 * 生成二维码 / 条形码图片, 放进 ImageView (黑码白底)
 */
public class CreateQRImageTest {

    private static final String TAG = "CreateQRImageTest";

    /**
     * Draws content as a size x size QR code into the ImageView. Empty content or a size of 0 or
     * less draws nothing.
     */
    public static void createQRImage(String content, ImageView imageView, int size) {
        createImage(content, BarcodeFormat.QR_CODE, size, size, imageView);
    }

    /**
     * Draws content as a width x height CODE_128 bar code into the ImageView.
     */
    public static void createBarCodeImage(String content, ImageView imageView, int height, int width) {
        // The parameters arrive as height, width but are passed on as width, height.
        createImage(content, BarcodeFormat.CODE_128, width, height, imageView);
    }

    private static void createImage(String content, BarcodeFormat format, int width, int height,
                                    ImageView imageView) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0 || imageView == null) {
            Debug.i(TAG, "nothing to encode: " + content + ", " + width + "x" + height);
            return;
        }
        try {
            // The writer scales the code to the requested size, with its default quiet zone.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
            // The matrix can be larger than requested when the code needs more modules than fit,
            // so the bitmap takes the matrix's own size.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // Row-major: pixel (x, y) goes to y * w + x, the layout that setPixels reads
                    // with stride w.
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            Debug.i(TAG, "encode " + format + " failed: " + e.getMessage());
        }
    }
}
