/*
 * Runs a camera preview and tries each delivered frame as a QR code. Flags shared by the lifecycle
 * and surface callbacks gate the work: startPreview runs only with both mCamera and mHasSurface
 * set, mPreviewing stops it starting twice, and mDecoded ends the work once a result is out. Two
 * handler runnables drive the loops, one asking for the next frame and one repeating auto focus.
 */
package com.normezo.test.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.normezo.test.utils.Debug;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码: 相机预览, 逐帧解码 QR 码, 解出的文本以 mac_address 返回
 * <p>
 * The camera is opened and the one-shot preview callback is set in onResume; the preview starts
 * once the SurfaceView's surface exists. Each preview frame (NV21, the camera's preview size) is
 * decoded on the thread that delivers it (the main thread, which opened the camera). A hit gives
 * RESULT_OK with the raw text in "mac_address" and finishes; a miss asks for the next frame a
 * little later. Back gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    private static final String EXTRA_MAC_ADDRESS = "mac_address";

    /** pause between a missed frame and the next one, so the main thread stays responsive */
    private static final long DELAY_NEXT_FRAME = 100;
    /** repeat period of the auto focus when the camera has no continuous focus */
    private static final long DELAY_AUTO_FOCUS = 2000;
    /** the largest preview size chosen, enough for a close QR code */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed. The surface may appear before or after
     * onResume opens the camera, so both paths call startPreview, and it runs once both are ready.
     */
    private boolean mHasSurface = false;

    private Camera mCamera;
    /**
     * True only after startPreview succeeded; stopPreview clears it even when stopping threw.
     */
    private boolean mPreviewing = false;
    /**
     * True only when the camera uses FOCUS_MODE_AUTO, which needs autoFocus to be called again and
     * again.
     */
    private boolean mAutoFocus = false;
    /**
     * Set on the first decoded frame. Later frames and pending requests are then ignored, so the
     * result is set and finish called once per opened camera; openCamera clears it.
     */
    private boolean mDecoded = false;

    private final QRCodeReader mReader = new QRCodeReader();
    private final Handler mHandler = new Handler();

    private final Runnable mRequestFrame = new Runnable() {
        @Override
        public void run() {
            // A pending request can run after a decode; the checks stop it asking a missing camera
            // for frames or asking once done.
            if (mCamera != null && !mDecoded) {
                mCamera.setOneShotPreviewCallback(CaptureActivity.this);
            }
        }
    };

    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            // Posted on every preview start, but continuous focus needs no calls, so mAutoFocus
            // makes this a no-op there.
            if (mCamera != null && mPreviewing && mAutoFocus) {
                try {
                    // Its callback posts this runnable again after DELAY_AUTO_FOCUS, forming a
                    // loop that stopPreview breaks by removing the pending post.
                    mCamera.autoFocus(mFocusCallback);
                } catch (RuntimeException e) {
                    Debug.i(TAG, "autoFocus failed: " + e.getMessage());
                }
            }
        }
    };

    private final Camera.AutoFocusCallback mFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mHandler.postDelayed(mRequestFocus, DELAY_AUTO_FOCUS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // needed before API 11 for camera preview surfaces; ignored later
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        // When no camera can be opened, the screen ends as cancelled instead of showing an empty
        // preview.
        if (mCamera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCamera.setOneShotPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened by onResume.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        // The preview needs its surface, so it stops here; with mHasSurface false, startPreview
        // won't restart it until the surface returns.
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoded) {
            return;
        }
        String text = null;
        if (data != null) {
            text = decode(data, camera);
        }
        if (text != null) {
            mDecoded = true;
            Debug.i(TAG, "decoded: " + text);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_MAC_ADDRESS, text));
            finish();
        } else {
            // Removing first keeps at most one request pending.
            mHandler.removeCallbacks(mRequestFrame);
            mHandler.postDelayed(mRequestFrame, DELAY_NEXT_FRAME);
        }
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 frame of the camera's preview size as a QR code.
     * Returns null when the frame holds no readable QR code.
     */
    private String decode(byte[] data, Camera camera) {
        int width;
        int height;
        try {
            // The frame array carries no size, so width and height come from the camera's current
            // parameters; if they can't be read, the frame is skipped.
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        } catch (RuntimeException e) {
            Debug.i(TAG, "no preview size: " + e.getMessage());
            return null;
        }
        // NV21 holds width*height luminance bytes first: a 640x480 frame needs at least 307200
        // bytes, and the chroma bytes after them are never read.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            Debug.i(TAG, "frame of " + data.length + " bytes for " + width + "x" + height);
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = mReader.decode(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset in finally leaves the reader clean for the next frame, whether or not this one
            // decoded.
            mReader.reset();
        }
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        // The first back-facing camera, like Camera.open(); else the first camera there is.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int number = Camera.getNumberOfCameras();
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // With no back camera, index 0 is used and info is refilled for it, so the orientation
        // math uses that camera's data.
        if (cameraId < 0 && number > 0) {
            cameraId = 0;
            Camera.getCameraInfo(cameraId, info);
        }
        try {
            // With no cameras at all, cameraId stays -1 and Camera.open() is tried; it returns
            // null when there is no back camera.
            mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            Debug.i(TAG, "open camera failed: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            Debug.i(TAG, "no camera");
            return;
        }
        mDecoded = false;
        if (cameraId >= 0) {
            setDisplayOrientation(info);
        }
        setParameters();
    }

    /**
     * Turns the preview upright for the current screen rotation.
     */
    private void setDisplayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera images are mirrored, so the angle is mirrored too: sensor 270 at
            // rotation 90 gives (360 - 0) % 360 = 0.
            orientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: sensor 90 gives 90 at rotation 0 and 0 at rotation 90.
            orientation = (info.orientation - degrees + 360) % 360;
        }
        try {
            mCamera.setDisplayOrientation(orientation);
        } catch (RuntimeException e) {
            Debug.i(TAG, "setDisplayOrientation failed: " + e.getMessage());
        }
    }

    /**
     * The largest supported preview size up to MAX_PREVIEW_PIXELS, and a continuous focus when
     * there is one (else auto focus repeated while previewing). A camera that lists no sizes or
     * focus modes keeps its own.
     */
    private void setParameters() {
        mAutoFocus = false;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                Camera.Size best = null;
                for (Camera.Size size : sizes) {
                    // Keeps the most pixels not above 1280x720; from 1920x1080, 1280x720 and
                    // 640x480, the choice is 1280x720.
                    int pixels = size.width * size.height;
                    if (pixels <= MAX_PREVIEW_PIXELS
                            && (best == null || pixels > best.width * best.height)) {
                        best = size;
                    }
                }
                if (best != null) {
                    parameters.setPreviewSize(best.width, best.height);
                }
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                // Continuous picture focus needs no repeated calls; auto focus sets mAutoFocus so
                // that startPreview's focus loop keeps refocusing.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mAutoFocus = true;
                }
            }
            // All changes reach the camera in one call; if it throws, mAutoFocus is cleared so no
            // focus loop starts.
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Debug.i(TAG, "setParameters failed: " + e.getMessage());
            mAutoFocus = false;
        }
    }

    private void startPreview() {
        if (mCamera == null || !mHasSurface || mPreviewing) {
            return;
        }
        try {
            // The holder must be set before startPreview. Any failure leaves mPreviewing false, so
            // a later surfaceCreated or onResume can try again.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mPreviewing = true;
        } catch (IOException | RuntimeException e) {
            Debug.i(TAG, "startPreview failed: " + e.getMessage());
            return;
        }
        mHandler.post(mRequestFocus);
    }

    private void stopPreview() {
        // Removing the pending focus post first keeps the loop from calling autoFocus on a stopped
        // preview.
        mHandler.removeCallbacks(mRequestFocus);
        if (mCamera != null && mPreviewing) {
            try {
                if (mAutoFocus) {
                    mCamera.cancelAutoFocus();
                }
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Debug.i(TAG, "stopPreview failed: " + e.getMessage());
            }
        }
        mPreviewing = false;
    }

    private void closeCamera() {
        mHandler.removeCallbacks(mRequestFrame);
        stopPreview();
        if (mCamera != null) {
            // The preview callback is cleared before release; after release the camera can't be
            // used, so the field is nulled for the null checks elsewhere.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
}
