package io.pov.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Surface showing the camera's preview, as CaptureFragment drives it: setCamera hands over an
 * opened camera (or null once it is released), startPreview restarts the preview of the camera
 * held, and the flash calls switch the camera's torch while the preview runs.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * The capture screen is portrait, the camera's sensor landscape.
     */
    private static final int DISPLAY_ORIENTATION = 90;

    private SurfaceHolder holder;
    private Camera camera;
    private boolean flashEnabled = false;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Starts the preview of the given camera at once; null only drops the reference, the caller
     * stops and releases the camera itself.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        flashEnabled = false;

        if (camera != null) {
            camera.setDisplayOrientation(DISPLAY_ORIENTATION);
            startPreview();
        }
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error starting camera preview", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error starting camera preview", e);
        }
    }

    public boolean isFlashSupported() {
        if (camera == null) {
            return false;
        }

        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void enableFlash() {
        flashEnabled = setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void disableFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        flashEnabled = false;
    }

    private boolean setFlashMode(String mode) {
        if (!isFlashSupported()) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The preview is restarted on the new surface.
        if (camera != null && surfaceHolder.getSurface() != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                // The preview was not running.
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // CaptureFragment stops and releases the camera in its onPause.
    }
}
