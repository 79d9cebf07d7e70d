/*
 * Full-screen camera screen that scans QR codes and hands back the first one that reads as a room
 * invitation or a LAN protocol message. The preview surface, permission result and lifecycle
 * callbacks all funnel into open, which sets up the camera only once the permission is granted and
 * the surface is valid. Preview frames are throttled and decoded one at a time on a single worker
 * thread, and the result is checked back on the UI thread. Shared flags keep decoding to one frame
 * at a time and stop further work once a result is returned or the screen is destroyed.
 */
package com.obtebex.zerohour;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobsikQrScannerActivity extends Activity implements SurfaceHolder.Callback {
    private SurfaceView preview;
    private TextView hint;
    private Camera camera;
    /**
     * Single thread, so at most one decode runs at a time and frames never race each other.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * Set from the camera, worker and UI threads, hence volatile; done ends scanning for good,
     * decoding marks a frame in progress.
     */
    private volatile boolean decoding, done;
    private long lastFrame;
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview); preview.getHolder().addCallback(this);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setPadding(24, 12, 24, 12); bottom.setBackgroundColor(0xDD101A16);
        // The "local" intent extra picks the friend-room prompt over the general room or login QR
        // prompt.
        hint = new TextView(this); hint.setText(getIntent().getBooleanExtra("local", false)
                ? MobsikLanText.t(
                        "Наведите камеру на QR комнаты друга",
                        "Point the camera at your friend’s room QR")
                : MobsikText.t("Наведите камеру на QR комнаты или личный QR входа с сайта"));
        hint.setTextColor(0xFFFFFFFF); hint.setTextSize(17);
        bottom.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = new Button(this); close.setText(MobsikText.t("Закрыть"));
        close.setOnClickListener(v -> finish()); bottom.addView(close);
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        // When the permission is already granted, nothing is requested here and open runs from
        // surfaceCreated instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 71);
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 71) {
            // Denial closes the scanner after pointing the user to the image or manual entry
            // options.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
            else {
                MobsikDialog.notice(this, MobsikText.t("Можно выбрать QR из изображения или ввести код вручную"));
                finish();
            }
        }
    }
    private void open() {
        // open is called from several callbacks, so it returns early if a camera is already held,
        // a result is done or the surface is not ready yet.
        if (camera != null || done || !preview.getHolder().getSurface().isValid()) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size selected = null;
            // Picks the narrowest preview size whose width falls between 640 and 1280; if none
            // qualifies the default size stays.
            for (Camera.Size size : parameters.getSupportedPreviewSizes())
                if (size.width >= 640 && size.width <= 1280
                        && (selected == null || size.width < selected.width)) selected = size;
            if (selected != null) parameters.setPreviewSize(selected.width, selected.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // getRotation returns 0 to 3, so this gives 0 to 270 degrees.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Rotates the preview to match the screen: sensor 90 and rotation 0 give 90, while
            // sensor 90 and rotation 90 give 0.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback((data, source) -> {
                long now = System.currentTimeMillis();
                // Skips frames while a decode is running or within 400 ms of the last accepted
                // frame.
                if (done || decoding || now - lastFrame < 400) return;
                lastFrame = now; decoding = true;
                Camera.Size frame = source.getParameters().getPreviewSize();
                // Copied so the worker keeps its own frame while the camera goes on delivering new
                // ones.
                byte[] frameBytes = data.clone();
                worker.execute(() -> {
                    String result;
                    try {
                        result = read(new PlanarYUVLuminanceSource(frameBytes,
                                frame.width, frame.height, 0, 0, frame.width, frame.height, false));
                    } finally { decoding = false; }
                    if (result != null) runOnUiThread(() -> {
                        // Re-checked because the screen may have finished while this task was
                        // queued.
                        if (done) return;
                        // Accepted when either parser recognises the text; any other QR only
                        // updates the hint and scanning goes on.
                        if (!MobsikRoomInvitation.parse(result, false).isEmpty()
                                || MobsikLanProtocol.parse(result) != null) {
                            done = true;
                            setResult(RESULT_OK, new Intent().putExtra("qr", result));
                            finish();
                        } else hint.setText(MobsikText.t("Это не QR комнаты Generals. Наведите камеру на приглашение."));
                    });
                });
            });
            camera.startPreview();
        } catch (Exception e) {
            Log.w("GeneralsQR", "Camera unavailable", e);
            // Shows the hint, then frees the camera so a later open can try again.
            hint.setText(MobsikText.t("Камера недоступна. Закройте сканер и выберите QR из картинки."));
            release();
        }
    }
    /** Tries the frame as is, then inverted for light-on-dark codes. */
    static String read(LuminanceSource source) {
        // Pass 0 decodes the frame as it is, pass 1 decodes its inverse; the first successful pass
        // returns.
        for (int pass = 0; pass < 2; ++pass) try {
            return new QRCodeReader().decode(new BinaryBitmap(
                    new HybridBinarizer(pass == 0 ? source : source.invert()))).getText();
        } catch (ReaderException expected) {
            // no code found in this pass
        }
        return null;
    }
    private void release() {
        if (camera != null) {
            // Clears the callback before stopping so no frame arrives on a released camera, and
            // nulls the field so open can run again.
            camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null;
        }
    }
    @Override public void surfaceCreated(SurfaceHolder holder) { open(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
    /**
     * Releases the camera when the screen loses focus; onResume reopens it if the surface is still
     * valid.
     */
    @Override protected void onPause() { release(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (preview != null) open(); }
    /**
     * Setting done first stops any queued result from acting, then the worker is shut down.
     */
    @Override protected void onDestroy() { done = true; release(); worker.shutdown(); super.onDestroy(); }
}
