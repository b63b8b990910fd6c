/*
 * Records one short clip from the device camera with sound, hands it to
 * VideoRecorderPreviewActivity, and passes the user's choice back to this screen's caller. A tap
 * on the capture button prepares a MediaRecorder on the open camera and starts it. A worker thread
 * then counts seconds into the time label, and a UI-thread callback stops the recording when the
 * count reaches 15; a second tap stops it sooner. Stopping releases the recorder and opens the
 * preview for a result, and a confirm there finishes this screen with USER_CONFIRM_VIDEO set. The
 * lifecycle methods release the camera and preview when the screen leaves the foreground and
 * rebuild them on return, while the orientation listener sets the recorder's orientation hint and
 * rotates the time label.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.listener.CameraOrientationListener;
import br.com.zalrevio.grampsecurity.listener.VideoOrientationListener;
import br.com.zalrevio.grampsecurity.view.CameraPreview;

import java.io.File;
import java.io.IOException;

public class VideoRecorderActivity extends ActionBarActivity implements View.OnClickListener, VideoOrientationListener
{
    /**
     * Request code that lets onActivityResult recognise the preview's answer.
     */
    private static final int CAMERA_CAPTURE_VIDEO_PREVIEW_REQUEST_CODE = 200;
    /**
     * Read from the preview's result and put on this screen's own result; it holds the same string
     * as the key in VideoRecorderPreviewActivity, which is what lets the value pass between them.
     */
    public static final String USER_CONFIRM_VIDEO = "USER_CONFIRM_VIDEO";
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private CameraPreview cameraPreview;
    private ImageView ivCapture;
    private FrameLayout flPreview;
    /**
     * The MEDIA directory under the app's external files directory, where each clip is written.
     */
    private File file;
    private CameraOrientationListener orientationListener;
    private TextView tvTimeValue;
    /**
     * Seconds shown in the label; the worker thread writes it and UI-thread runnables read it to
     * format the label and to decide when to stop.
     */
    private int recordedSeconds = 0;
    /**
     * Set true by the worker thread once it starts counting, and false by stopVideo or a stop
     * request; onClick uses it to choose between starting and stopping, and onOrientationChanged
     * skips the label rotation while it is true.
     */
    private boolean isRecording = false;
    /**
     * Counting thread of the latest recording; stopVideo and onActivityResult interrupt it to end
     * it early.
     */
    private Thread videoThread;
    /**
     * Set by onStop and cleared by onRestart; the worker checks it after each sleep and, when it
     * is set, returns without touching the label.
     */
    private boolean stopThread = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.video_recorder_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // getCameraInstance returns null if the camera can't be opened, and that null is what the
        // preview receives.
        camera = getCameraInstance();
        cameraPreview = new CameraPreview(this, this, camera);

        flPreview = (FrameLayout) findViewById(R.id.video_recorder_activity_frame_layout);
        tvTimeValue = (TextView) findViewById(R.id.video_recorder_activity_time_value);

        ivCapture = (ImageView) findViewById(R.id.video_recorder_activity_button_capture);
        ivCapture.setOnClickListener(this);
        ivCapture.setEnabled(true);
        ivCapture.setClickable(true);

        // Adding the preview here gives it a parent, so the first onResume keeps this camera
        // instead of opening a second one.
        flPreview.addView(cameraPreview);

        // Reports turns through onOrientationChanged and keeps the orientation that
        // prepareVideoRecorder later reads.
        orientationListener = new CameraOrientationListener(this, this);

        // The directory is created if absent; the result of mkdir is not checked.
        file = new File(getExternalFilesDir(null), "MEDIA");
        if(!file.exists())
            file.mkdir();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        orientationListener.enable();
        // A pause that did not stop the screen released the camera and its preview; they are
        // opened again here.
        if(cameraPreview.getParent() == null)
        {
            camera = getCameraInstance();
            cameraPreview = new CameraPreview(this, this, camera);
            flPreview.addView(cameraPreview);
        }
    }

    /**
     * Opens the default camera with Camera.open; any exception is printed and null is returned
     * instead.
     */
    public static Camera getCameraInstance()
    {
        Camera camera = null;

        try
        {
            camera = Camera.open();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return camera;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The camera and preview surface are released whenever the activity leaves the foreground.
        // onRestart, or onResume after a pause alone, opens a new camera and builds a new preview
        // to replace them. A recording in progress is first ended and sent to preview, unless the
        // screen is closing.
        if(!isFinishing())
            stopVideo();
        // The recorder is released before the camera because releaseMediaRecorder calls lock() on
        // the camera, which must still be open.
        flPreview.removeView(cameraPreview);
        releaseMediaRecorder();
        releaseCamera();
        // Resets the label so the screen shows zero when it returns.
        tvTimeValue.setText("00:00");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopVideo does nothing when no recorder exists, as onPause has already ended any
        // recording.
        stopVideo();
        // Makes the worker thread return after its current sleep instead of counting on while the
        // screen is hidden.
        stopThread = true;
        orientationListener.disable();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reopens the camera released in onPause; adding the new preview gives it a parent, so the
        // onResume that follows does not open another.
        camera = getCameraInstance();
        cameraPreview = new CameraPreview(this, this, camera);
        flPreview.addView(cameraPreview);
        isRecording = false;
        tvTimeValue.setText("00:00");
        stopThread = false;
        // stopVideo left the button disabled, so it is enabled here for the next recording.
        ivCapture.setEnabled(true);
        ivCapture.setClickable(true);
    }

    /**
     * Frees the recorder if one exists and hands the camera back to this activity with lock(),
     * undoing the unlock in prepareVideoRecorder.
     */
    private void releaseMediaRecorder()
    {
        if(mediaRecorder != null)
        {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * Releases the camera and removes the preview as a callback of its surface, so later surface
     * changes no longer reach it.
     */
    private void releaseCamera()
    {
        if(camera != null)
        {
            camera.release();
            cameraPreview.getHolder().removeCallback(cameraPreview);
            camera = null;
        }
    }

    /**
     * Builds a recorder that writes camera video with sound to MEDIA/ZALREVIO_VIDEO.mp4, capped at
     * 15 s, and prepares it; if prepare throws, the recorder is freed and false is returned. It
     * reads the orientation stored by rememberOrientation, so onClick calls that first.
     */
    private boolean prepareVideoRecorder()
    {
        boolean success = true;

        File fileMedia = new File(file.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");
        mediaRecorder = new MediaRecorder();
        int orientation = orientationListener.getRememberedOrientation();

        // On API 11 to 13 the remembered angle becomes the hint unchanged; on other versions the
        // hint is the angle plus 90, mod 360, so 0 gives 90 and 270 gives 0. An angle that is not
        // one of 0, 90, 180 or 270 sets no hint.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            if(orientation == 0)
                mediaRecorder.setOrientationHint(0);
            else if(orientation == 90)
                mediaRecorder.setOrientationHint(90);
            else if(orientation == 180)
                mediaRecorder.setOrientationHint(180);
            else if(orientation == 270)
                mediaRecorder.setOrientationHint(270);
        }
        else
        {
            if(orientation == 0)
                mediaRecorder.setOrientationHint(90);
            else if(orientation == 90)
                mediaRecorder.setOrientationHint(180);
            else if(orientation == 180)
                mediaRecorder.setOrientationHint(270);
            else if(orientation == 270)
                mediaRecorder.setOrientationHint(0);
        }

        if(camera != null)
        {
            // The camera is unlocked so the recorder can take it over through setCamera;
            // releaseMediaRecorder locks it again.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // The sources are set before setProfile, which depends on them, and all setup comes
            // before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Below API 15 the profile stays QUALITY_LOW. From API 15 on, QVGA is requested.
            int codecLevel = CamcorderProfile.QUALITY_LOW;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                codecLevel = CamcorderProfile.QUALITY_QVGA;
            CamcorderProfile profile = CamcorderProfile.get(codecLevel);
            // The chosen profile's audio codec is replaced with AAC before the profile is applied.
            profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            mediaRecorder.setProfile(profile);
            // 15000 ms caps the clip at 15 seconds, the same count at which the worker's label
            // triggers a stop.
            mediaRecorder.setMaxDuration(15000);
            // Every recording overwrites the same ZALREVIO_VIDEO.mp4. VideoRecorderPreviewActivity
            // reads this exact path.
            mediaRecorder.setOutputFile(fileMedia.getAbsolutePath());
            // The recorder draws onto the preview's surface, so the camera image stays on screen
            // while recording.
            mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
        }

        try
        {
            mediaRecorder.prepare();
        }
        catch (IllegalStateException | IOException e)
        {
            releaseMediaRecorder();
            success = false;
        }

        return success;
    }

    @Override
    public void onOrientationChanged(int fromOrientation, int toOrientation)
    {
        if(!isRecording)
        {
            RotateAnimation animation;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {

                animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_landscape_portrait);
                if (fromOrientation == PORTRAIT && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_portrait_landscape);
                else if (fromOrientation == PORTRAIT && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_portrait_reverse_landscape);
                else if (fromOrientation == LANDSCAPE && toOrientation == PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_landscape_portrait);
                else if (fromOrientation == LANDSCAPE && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_landscape_reverse_portrait);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_portrait_landscape);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_portrait_reverse_landscape);
                else if (fromOrientation == REVERSE_LANDSCAPE && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_landscape_reverse_portrait);
                else if (fromOrientation == PORTRAIT && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_portrait_reverse_portrait);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_portrait_portrait);
                else if (fromOrientation == LANDSCAPE && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_landscape_reverse_landscape);
                else if (fromOrientation == REVERSE_LANDSCAPE && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.honeycomb_rotate_reverse_landscape_landscape);
            }
            else
            {
                animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_landscape_portrait);
                if (fromOrientation == PORTRAIT && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_portrait_landscape);
                else if (fromOrientation == PORTRAIT && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_portrait_reverse_landscape);
                else if (fromOrientation == LANDSCAPE && toOrientation == PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_landscape_portrait);
                else if (fromOrientation == LANDSCAPE && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_landscape_reverse_portrait);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_portrait_landscape);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_portrait_reverse_landscape);
                else if (fromOrientation == REVERSE_LANDSCAPE && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_landscape_reverse_portrait);
                else if (fromOrientation == PORTRAIT && toOrientation == REVERSE_PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_portrait_reverse_portrait);
                else if (fromOrientation == REVERSE_PORTRAIT && toOrientation == PORTRAIT)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_portrait_portrait);
                else if (fromOrientation == LANDSCAPE && toOrientation == REVERSE_LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_landscape_reverse_landscape);
                else if (fromOrientation == REVERSE_LANDSCAPE && toOrientation == LANDSCAPE)
                    animation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse_landscape_landscape);
            }
            tvTimeValue.startAnimation(animation);
        }
    }

    /**
     * Ends a recording and opens the preview; it does nothing when no recorder exists. The
     * recorder is stopped and released before the preview starts, so the file is complete before
     * it is played. The button disabled here is enabled again when the interrupt wakes the worker
     * thread from its sleep and runs its catch block.
     */
    public void stopVideo()
    {
        if(mediaRecorder != null)
        {
            try
            {
                ivCapture.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_record));
                ivCapture.setEnabled(false);
                ivCapture.setClickable(false);
                isRecording = false;
                try
                {
                    mediaRecorder.stop();
                }
                catch(RuntimeException e)
                {
                    // stop throws when the recorder has already ended at its 15 s cap; the clip
                    // it wrote is still released and previewed below.
                }
                releaseMediaRecorder();
                // Wakes the counting thread so it stops updating the label.
                videoThread.interrupt();
                camera.lock();
                Intent intent = new Intent(VideoRecorderActivity.this, VideoRecorderPreviewActivity.class);
                // The answer comes back through onActivityResult.
                startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_PREVIEW_REQUEST_CODE);
            }
            catch(Exception e)
            {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the preview's RESULT_OK answer is handled; leaving the preview another way, such as
        // with the back key, gives a different result code and leaves this screen as it is.
        if (requestCode == CAMERA_CAPTURE_VIDEO_PREVIEW_REQUEST_CODE && resultCode == RESULT_OK && data != null)
        {
            boolean userConfirm = data.getBooleanExtra(USER_CONFIRM_VIDEO, false);

            if(userConfirm)
            {
                // A confirm is passed on to this screen's caller and the screen closes; the clip
                // stays in its file.
                Intent videoIntent = new Intent();
                videoIntent.putExtra(USER_CONFIRM_VIDEO, true);
                setResult(RESULT_OK, videoIntent);
                finish();
            }
            else
            {
                // On cancel the worker is interrupted in case it is still running, and the label
                // goes back to 00:00.
                if(videoThread != null)
                    videoThread.interrupt();
                tvTimeValue.setText("00:00");
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == ivCapture.getId())
        {
            if(isRecording)
            {
               stopVideo();
            }
            else
            {
                // The orientation is fixed at the moment of the tap, so turning the device during
                // recording does not change the hint.
                orientationListener.rememberOrientation();
                ivCapture.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_stop));

                // The button stays disabled until enableThread turns it back on one second after
                // the recorder starts, so a stop tap cannot come sooner.
                ivCapture.setEnabled(false);
                ivCapture.setClickable(false);

                if(prepareVideoRecorder())
                {
                    mediaRecorder.start();
                    final Activity activity = this;
                    // Sleeps 1000 ms off the UI thread, then posts to the main looper because
                    // views may be changed only there.
                    Thread enableThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(1000);
                                Handler handler = new Handler(activity.getMainLooper());
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ivCapture.setEnabled(true);
                                        ivCapture.setClickable(true);
                                    }
                                });
                            }
                            catch(Exception e)
                            {}
                        }
                    });
                    enableThread.start();

                    // Counts ticks of 1100 ms up to 15, so the label reaches 00:15 after about
                    // 16.5 s, later than the recorder's 15000 ms cap.
                    videoThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // isRecording turns true only once this thread runs, so a tap
                                // before then still reads false; the button is disabled during
                                // that gap.
                                isRecording = true;
                                recordedSeconds = 0;
                                while(recordedSeconds < 15)
                                {
                                    Thread.sleep(1100);
                                    if(stopThread)
                                    {
                                        isRecording = false;
                                        recordedSeconds = 0;
                                        return;
                                    }
                                    recordedSeconds++;
                                    // The label is formatted on the UI thread: 7 shows as 00:07
                                    // and 12 as 00:12.
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {

                                            if(recordedSeconds <= 9)
                                            {
                                                tvTimeValue.setText("00:0"+recordedSeconds);
                                            }
                                            else if(recordedSeconds > 9)
                                            {
                                                tvTimeValue.setText("00:"+recordedSeconds);

                                                // The value is read on the UI thread, after this
                                                // worker has counted the pass. Reaching 15 here
                                                // stops the video and opens the preview.
                                                if(recordedSeconds == 15)
                                                    stopVideo();
                                            }
                                        }
                                    });

                                    // Ends the loop once a stop has cleared isRecording.
                                    if(!isRecording)
                                        return;
                                }
                            }
                            catch(Exception e)
                            {
                                // This also runs when interrupt() wakes the sleep, which
                                // re-enables the capture button, on the UI thread like the
                                // other view changes (a view touched from here throws).
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        ivCapture.setEnabled(true);
                                        ivCapture.setClickable(true);
                                    }
                                });
                            }

                        }
                    });
                    videoThread.start();
                }
                else
                {
                    releaseMediaRecorder();
                }
            }
        }
    }
}
