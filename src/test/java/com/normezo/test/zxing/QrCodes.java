/*
 * Makes QR test images: nv21Frame draws a code into the luminance plane of an NV21 camera buffer,
 * and decode reads the text back from a Bitmap through ZXing.
 */
package com.normezo.test.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

/** Test helper: QR codes as a camera's NV21 preview frame, and decoding of shown bitmaps. */
public final class QrCodes {

    /** An NV21 frame of width x height whose luminance plane shows a QR code of text. */
    public static byte[] nv21Frame(String text, int width, int height) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // Only the first width*height luminance bytes are written below; the chroma half after
        // them stays 0.
        byte[] frame = new byte[width * height * 3 / 2];
        // Centres the code horizontally: a 640x480 frame gets a 480-wide matrix, so left = 80 and
        // columns outside 80..559 stay white.
        int left = (width - m.getWidth()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - left;
                boolean black = mx >= 0 && mx < m.getWidth() && y < m.getHeight() && m.get(mx, y);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    public static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // ZXing throws NotFoundException when no code is found.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private QrCodes() {
    }
}
