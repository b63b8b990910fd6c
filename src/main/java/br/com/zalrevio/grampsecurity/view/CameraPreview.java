/*
 * Surface view that shows a camera's preview. The constructor registers it for surface callbacks.
 * surfaceCreated binds the camera to the surface, sets the display orientation and starts the
 * preview, and surfaceDestroyed stops the preview. The owner opens and releases the camera; this
 * class only uses it, and camera errors are printed rather than passed on.
 */
package br.com.zalrevio.grampsecurity.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that shows the preview of an opened camera, turned to the activity's display rotation.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Activity activity;
    private Camera camera;

    public CameraPreview(Context context, Activity activity, Camera camera) {
        super(context);
        this.activity = activity;
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Camera.open() opens camera 0, so its info gives the sensor orientation.
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);

        // ROTATION_0 keeps 0.
        int degrees = 0;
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
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the sum is taken and then reversed.
            // Example: sensor 270 with display 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example for the back camera: sensor 90 with display 0 gives 90, and with display 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
