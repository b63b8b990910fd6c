/*
 * Plays the clip saved as MEDIA/ZALREVIO_VIDEO.mp4 in the app's external files directory, with
 * playback controls, and returns the user's decision to VideoRecorderActivity. The confirm and
 * cancel buttons both finish with RESULT_OK and a USER_CONFIRM_VIDEO extra of true or false.
 * onStop detaches the controller and pauses playback, and onRestart attaches a new controller.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import br.com.zalrevio.grampsecurity.R;

import java.io.File;

public class VideoRecorderPreviewActivity extends ActionBarActivity implements View.OnClickListener
{
    private VideoView videoView;
    private LinearLayout btConfirm;
    private LinearLayout btCancel;
    /**
     * Must equal VideoRecorderActivity.USER_CONFIRM_VIDEO, the key the recorder reads.
     */
    public static final String USER_CONFIRM_VIDEO = "USER_CONFIRM_VIDEO";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder_preview_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.video_recorder_preview_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        File video;
        // Same directory and file name the recorder writes to; the directory is created if absent.
        File file = new File(getExternalFilesDir(null), "MEDIA");

        if(!file.exists())
            file.mkdir();

        video = new File(file.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");

        btConfirm = (LinearLayout) findViewById(R.id.video_recorder_preview_activity_button_confirm);
        btConfirm.setOnClickListener(this);

        btCancel = (LinearLayout) findViewById(R.id.video_recorder_preview_activity_button_cancel);
        btCancel.setOnClickListener(this);

        videoView = (VideoView) findViewById(R.id.video_recorder_preview_activity_video_view);
        videoView.setVideoPath(video.getAbsolutePath());

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        // Playback begins as soon as the screen is built.
        videoView.start();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onStop set the controller to null, so a new one is attached and anchored here.
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == btConfirm.getId())
        {
            Intent data = new Intent();
            data.putExtra(USER_CONFIRM_VIDEO, true);
            setResult(RESULT_OK, data);
            finish();
        }
        else if(v.getId() == btCancel.getId())
        {
            // Cancel also returns RESULT_OK; the false extra, not the result code, makes the
            // recorder reset its label.
            Intent data = new Intent();
            data.putExtra(USER_CONFIRM_VIDEO, false);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(videoView != null)
        {
            // Detaching the controller keeps it from showing while the screen is hidden.
            videoView.setMediaController(null);
            if(videoView.isPlaying())
                videoView.pause();
        }
    }
}
