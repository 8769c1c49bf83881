/*
 * Scans the computer's pairing QR code with the back camera, building its small view tree in code.
 * The camera opens on resume once CAMERA permission is granted, or from the permission callback.
 * The preview surface may arrive before or after the camera, so both openCamera and surfaceCreated
 * call startPreview, and whichever runs second attaches the display. Each preview frame's
 * luminance plane is decoded with ZXing. The first successful decode sets done, releases the
 * camera and finishes. onPause releases the camera, so it is reopened on every resume.
 */
package com.calvanex.display;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Opens the back camera and reads QR codes from its preview frames. The first code read goes
 * back to MainActivity as the "pairingCode" extra with RESULT_OK; back cancels.
 */
public final class PairingScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Matched in onRequestPermissionsResult to ignore results of any other request.
     */
    private static final int CAMERA_PERMISSION = 53;
    /**
     * One reader is reused for every frame and is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Limiting formats to QR_CODE with TRY_HARDER trades decode time per frame for fewer missed
     * codes.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private Camera camera;
    private SurfaceHolder holder;
    private TextView hint;
    /**
     * Once set, openCamera and onPreviewFrame return at once, so no later frame or resume can
     * produce a second result.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the preview fills the screen and the hint
        // sits along the bottom.
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        hint = new TextView(this);
        hint.setText("将电脑上的配对二维码放入取景框内");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(24, 24, 24, 48);
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        // Released before super so the camera is free for other apps while this one is paused.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != CAMERA_PERMISSION) return;
        // An empty results array means the request was cancelled; it counts as a denial and only
        // changes the hint.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else hint.setText("需要相机权限才能扫描配对二维码");
    }

    private void openCamera() {
        // Guards against a second open while one camera is held, and against reopening after a
        // code was read.
        if (camera != null || done) return;
        try {
            // Opens the first back-facing camera; it returns null when there is none and throws
            // when the camera is busy, and both cases end in the same hint.
            camera = Camera.open();
        } catch (RuntimeException error) {
            camera = null;
        }
        if (camera == null) {
            hint.setText("无法打开相机");
            return;
        }
        // Rotates only what is shown for portrait; the bytes passed to onPreviewFrame are not
        // rotated.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null) return;
        try {
            // With no surface yet, the preview starts without a display; surfaceCreated calls this
            // again once one exists.
            if (holder != null) camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception error) {
            hint.setText("无法打开相机");
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        // The callback is cleared before stopping and releasing, so no frame is handled against a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // camera is null once closeCamera has run, so frames queued after release are dropped.
        if (done || data == null || camera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 starts with the full-resolution luminance plane, which is all the decoder needs.
        if (size == null || data.length < size.width * size.height) return;
        String code;
        try {
            // Decodes the full frame as the crop with reverseHorizontal false; a frame of 640x480
            // needs at least 307200 bytes, as checked above.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))), hints);
            code = result.getText();
        } catch (Exception unreadable) {
            return;
        } finally {
            reader.reset();
        }
        // done is set before closeCamera and finish, so nothing that runs afterwards repeats the
        // result.
        done = true;
        closeCamera();
        setResult(RESULT_OK, new Intent().putExtra("pairingCode", code));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder created) {
        // Stored so that an openCamera that ran earlier, or one that runs later, can attach the
        // preview.
        holder = created;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder destroyed) {
        // The camera is not stopped here; onPause releases it.
        holder = null;
    }
}
