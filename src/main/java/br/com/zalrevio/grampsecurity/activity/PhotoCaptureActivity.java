/*
 * Runs one photo capture. onResume opens the camera and puts a CameraPreview into the frame
 * layout. A tap on the capture button takes a JPEG, and onPictureTaken turns it, saves it as
 * ZALREVIO_PHOTO.jpg in the MEDIA folder and starts the preview activity for a result. onPause
 * releases the camera and removes the preview, so each resume starts with a new camera and
 * surface. A failure to open the camera, decode the picture or write the file goes through
 * onCameraError, which shows a toast and finishes.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.listener.CameraFragmentListener;
import br.com.zalrevio.grampsecurity.listener.CameraOrientationListener;
import br.com.zalrevio.grampsecurity.view.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes one picture into the app's external MEDIA folder, then hands it to
 * PhotoCapturePreviewActivity. The result comes back with USER_CONFIRM_PHOTO set to true only if
 * the user confirms the picture.
 */
public class PhotoCaptureActivity extends ActionBarActivity implements View.OnClickListener, CameraFragmentListener
{
    /**
     * Links onActivityResult to the preview activity that onPictureTaken starts.
     */
    private static final int CAMERA_CAPTURE_PHOTO_PREVIEW_REQUEST_CODE = 100;
    /**
     * Null whenever the camera is not held: before onResume, after onPause, or when opening
     * failed; onClick and onPause check for this.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    private Button btCapture;
    private FrameLayout flPreview;
    /**
     * The MEDIA folder under the app's external files directory; every capture writes the same
     * file name in it, so a new picture replaces the last one.
     */
    private File file;
    /**
     * Tracks the device orientation while enabled, between onResume and onPause, and keeps the
     * value saved at the tap for the rotation.
     */
    private CameraOrientationListener orientationListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_capture_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.photo_capture_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        flPreview = (FrameLayout) findViewById(R.id.photo_capture_activity_frame_layout);
        btCapture = (Button) findViewById(R.id.photo_capture_activity_button_capture);
        btCapture.setOnClickListener(this);

        orientationListener = new CameraOrientationListener(this);

        // Created only when absent; onPictureTaken writes the photo file inside it later.
        file = new File(getExternalFilesDir(null), "MEDIA");
        if(!file.exists())
            file.mkdir();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The camera is opened here and released in onPause, so it is free while the preview
        // screen is shown and open again when the user comes back to take another picture.
        try
        {
            // Camera.open() with no argument returns null when the device has no back-facing
            // camera and throws when the camera cannot be opened; both cases end in onCameraError.
            camera = Camera.open();
        }
        catch(Exception e)
        {
            camera = null;
        }

        if(camera == null)
        {
            onCameraError();
            return;
        }

        // The preview registers itself with its surface holder; the camera preview starts only
        // once the surface exists after addView.
        cameraPreview = new CameraPreview(this, this, camera);
        flPreview.addView(cameraPreview);
        // Re-enabled here because onClick disables it for each shot, and the user may come back
        // from the preview to take another picture.
        btCapture.setEnabled(true);
        orientationListener.enable();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        orientationListener.disable();

        if(camera != null)
        {
            // The preview is built around this camera object, so it is dropped along with the
            // camera; onResume builds a new one for the next camera.
            flPreview.removeView(cameraPreview);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        // The camera check covers a tap that arrives after onPause has released the camera.
        if(v.getId() == btCapture.getId() && camera != null)
        {
            // The orientation at the tap is the one the picture is turned by.
            orientationListener.rememberOrientation();
            // Stays disabled until the next onResume, so a second tap cannot call takePicture
            // while a shot is in progress.
            btCapture.setEnabled(false);
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback()
            {
                @Override
                public void onPictureTaken(byte[] data, Camera camera)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null for data it cannot decode, and this is handled
                    // like a camera failure.
                    if(bitmap == null)
                        onCameraError();
                    else
                        PhotoCaptureActivity.this.onPictureTaken(bitmap);
                }
            });
        }
    }

    @Override
    public void onPictureTaken(Bitmap bitmap)
    {
        // Same turn as the video's orientation hint: the remembered 0, 90, 180 or 270 plus 90.
        Matrix matrix = new Matrix();
        // Example: a remembered 270 gives (270 + 90) % 360 = 0, so no turn; a remembered 0 gives a
        // 90-degree turn.
        matrix.postRotate((orientationListener.getRememberedOrientation() + 90) % 360);
        // Builds a new bitmap of the turned picture; filter true smooths it, and with a 90 or 270
        // turn the width and height swap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        try
        {
            FileOutputStream outputStream = new FileOutputStream(new File(file, "ZALREVIO_PHOTO.jpg"));
            // JPEG quality 90 out of 100.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
        }
        catch(Exception e)
        {
            // A failure to open, write or close the file stops the flow before the preview
            // activity is started.
            onCameraError();
            return;
        }

        // Started only after the file is fully written and closed.
        startActivityForResult(new Intent(this, PhotoCapturePreviewActivity.class), CAMERA_CAPTURE_PHOTO_PREVIEW_REQUEST_CODE);
    }

    @Override
    public void onCameraError()
    {
        Toast.makeText(this, getResources().getString(R.string.photo_capture_camera_error), Toast.LENGTH_SHORT).show();
        // No result has been set, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancel in the preview returns RESULT_OK with the extra false: the user stays here to
        // take another picture.
        if(requestCode == CAMERA_CAPTURE_PHOTO_PREVIEW_REQUEST_CODE && resultCode == RESULT_OK && data != null)
        {
            // A missing extra counts as false, so only an explicit confirmation closes this
            // screen.
            if(data.getBooleanExtra(PhotoCapturePreviewActivity.USER_CONFIRM_PHOTO, false))
            {
                // The preview's intent, with all its extras, becomes this activity's result.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
