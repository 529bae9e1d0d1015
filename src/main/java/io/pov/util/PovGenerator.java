package io.pov.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import io.pov.ui.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives the camera's JPEG (camera.takePicture(null, null, povGenerator)) and makes the POV from
 * it: turned upright, cropped to the centred square, at most POV_SIZE pixels a side. The POV is
 * saved as a JPEG in getPictureFile(context), the app's files dir, where PovUploaderService reads
 * it for the next upload; then the listener gets the Bitmap on the main thread, or null when the
 * picture could not be decoded or saved. The work runs off the main thread.
 */
public class PovGenerator implements Camera.PictureCallback {

    private static final String TAG = PovGenerator.class.getSimpleName();

    /**
     * File name of the last POV in the app's files dir (Context.getFilesDir()); see
     * getPictureFile.
     */
    public static final String PICTURE_FILE_NAME = "pov_upload.jpg";

    /**
     * Side of the square POV in pixels; smaller pictures are not scaled up.
     */
    public static final int POV_SIZE = 640;

    private static final int JPEG_QUALITY = 90;

    public interface OnPictureGeneratedListener {
        /**
         * @param picture the square POV, or null when it could not be made
         */
        void onPictureGenerated(Bitmap picture);
    }

    private final Context context;
    private Activity activity;
    private OnPictureGeneratedListener listener;
    private MultithreadedAsyncTask<byte[], Integer, Bitmap> task;

    /**
     * The preview is not read: the POV is the centred square of the picture, which the capture
     * screen shows the same way.
     */
    public PovGenerator(Activity activity, CameraPreview cameraPreview) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * The last POV made, as read by the upload: &lt;files dir&gt;/pov_upload.jpg.
     */
    public static File getPictureFile(Context context) {
        return new File(context.getFilesDir(), PICTURE_FILE_NAME);
    }

    public void setOnPictureGeneratedListener(OnPictureGeneratedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        if (activity == null) {
            return;
        }
        final int rotation = pictureRotation(activity);
        task = new MultithreadedAsyncTask<byte[], Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(byte[]... params) {
                return generate(data, rotation);
            }

            @Override
            protected void onPostExecute(Bitmap picture) {
                if (listener != null) {
                    listener.onPictureGenerated(picture);
                }
            }
        };
        task.executeParallel();
    }

    /**
     * Called by CaptureFragment.onDestroy: a picture still being made is dropped, and nothing is
     * delivered any more.
     */
    @Override
    public void finalize() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        listener = null;
        activity = null;
    }

    private Bitmap generate(byte[] data, int rotation) {
        if (data == null || data.length == 0) {
            Log.w(TAG, "No picture data");
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int shortSide = Math.min(options.outWidth, options.outHeight);
            if (shortSide <= 0) {
                Log.w(TAG, "Picture could not be decoded");
                return null;
            }
            // Decode no larger than needed: halve while the short side stays at least POV_SIZE.
            int sample = 1;
            while (shortSide / (sample * 2) >= POV_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (decoded == null) {
                Log.w(TAG, "Picture could not be decoded");
                return null;
            }

            int side = Math.min(decoded.getWidth(), decoded.getHeight());
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (side > POV_SIZE) {
                float scale = POV_SIZE / (float) side;
                matrix.postScale(scale, scale);
            }
            Bitmap pov = Bitmap.createBitmap(decoded, (decoded.getWidth() - side) / 2,
                    (decoded.getHeight() - side) / 2, side, side, matrix, true);
            if (pov != decoded) {
                decoded.recycle();
            }

            save(pov);
            return pov;
        } catch (IOException e) {
            Log.e(TAG, "Error saving picture", e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory making picture", e);
        }
        return null;
    }

    /**
     * Writes a temporary file first and renames it, so the upload never reads a half-written one.
     */
    private void save(Bitmap pov) throws IOException {
        File file = getPictureFile(context);
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            if (!pov.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Could not move " + tmp + " to " + file);
        }
    }

    /**
     * Degrees to turn the JPEG upright: the first back camera's (the one Camera.open() opens)
     * sensor orientation less the screen's rotation. Without camera info, 90, the portrait turn
     * CameraPreview gives the preview.
     */
    private static int pictureRotation(Activity activity) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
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
                degrees = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return (info.orientation - degrees + 360) % 360;
            }
        }
        return 90;
    }
}
