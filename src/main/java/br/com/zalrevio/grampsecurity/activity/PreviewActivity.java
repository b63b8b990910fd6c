/*
 * Shows one photo or video full screen, chosen by an integer media-type extra in the launching
 * intent. onCreate reads that extra, makes either the image view or the video view visible, and
 * loads a fixed file under the app's external MEDIA folder or a URL passed under the second key.
 * For the remote types a wait dialog is shown, and is dismissed by the image completion callback,
 * by the video's prepared listener or by onStop. When a video reaches its end, onCompletion
 * finishes the activity. onStop reads the intent again to decide whether to pause video and drop
 * the dialog.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.components.SmartImageTask;
import br.com.zalrevio.grampsecurity.components.SmartImageView;
import br.com.zalrevio.grampsecurity.enums.MediaType;

import java.io.File;

public class PreviewActivity extends ActionBarActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Intent extra whose int value is compared with MediaType ids; if the extra is absent, nothing
     * is loaded and the screen stays open with no media.
     */
    public static final String MEDIA_PREVIEW_KEY = "MEDIA_PREVIEW_KEY";
    /**
     * Read only for the two history types; without it those branches do nothing.
     */
    public static final String URL_PREVIEW_KEY = "URL_PREVIEW_KEY";

    private VideoView vvVideoPreview;
    /**
     * Assigned only in the remote branches, so it stays null for local files, which is why onStop
     * checks for null.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_activity);

        // Any exception during setup is caught and ignored, leaving the screen partly set up
        // rather than closing it.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.preview_activity_toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = this.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            final SmartImageView sivFotoPreview = (SmartImageView) findViewById(R.id.preview_activity_image_view_foto_preview);
            vvVideoPreview = (VideoView) findViewById(R.id.preview_activity_video_view_preview);

            MediaController vidControl = new MediaController(this);
            vvVideoPreview.setMediaController(vidControl);
            vidControl.setAnchorView(vvVideoPreview);

            // The folder is created on first use so the fixed file paths below resolve inside it;
            // the mkdir result is not checked.
            File file = new File(getExternalFilesDir(null), "MEDIA");
            if (!file.exists()) {
                file.mkdir();
            }

            Intent intent = getIntent();
            if (intent != null && intent.hasExtra(MEDIA_PREVIEW_KEY)) {
                int mediaTypeId = intent.getIntExtra(MEDIA_PREVIEW_KEY, 0);
                // An id that matches none of the MediaType branches reaches the final else and
                // closes the screen.
                if(mediaTypeId == MediaType.VIDEO.getId()) {
                    actionBar.setTitle("VIDEO");
                    sivFotoPreview.setVisibility(View.GONE);
                    vvVideoPreview.setVisibility(View.VISIBLE);

                    // The file name is fixed, so this always previews the video last written to
                    // that path.
                    File filePath = new File(file.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");
                    Uri fileUri = Uri.fromFile(filePath);
                    // The path of a file Uri is the absolute file path, such as the external files
                    // dir plus /MEDIA/ZALREVIO_VIDEO.mp4.
                    vvVideoPreview.setVideoPath(fileUri.getPath());
                    previewVideo();

                } else if(mediaTypeId == MediaType.PHOTO.getId()) {
                    actionBar.setTitle("FOTO");
                    sivFotoPreview.setVisibility(View.VISIBLE);
                    vvVideoPreview.setVisibility(View.GONE);

                    File filePath = new File(file.getPath() + File.separator + "ZALREVIO_PHOTO.jpg");
                    Uri fileUri = Uri.fromFile(filePath);
                    sivFotoPreview.setImageURI(fileUri);

                } else if(mediaTypeId == MediaType.VIDEO_HISTORY_DETAILS.getId()) {
                    if (intent.hasExtra(URL_PREVIEW_KEY)) {
                        // Shown before the load starts so the prepared or completion callback has
                        // a dialog to dismiss.
                        progressDialog = ProgressDialog.show(PreviewActivity.this, null, getResources().getString(R.string.wait));
                        String urlVideo = intent.getStringExtra(URL_PREVIEW_KEY);

                        actionBar.setTitle("VIDEO");
                        sivFotoPreview.setVisibility(View.GONE);
                        vvVideoPreview.setVisibility(View.VISIBLE);

                        Uri fileUri = Uri.parse(urlVideo);
                        vvVideoPreview.setVideoURI(fileUri);
                        // The listeners are attached after the URI is set; VideoView prepares
                        // asynchronously, so onPrepared still reaches them.
                        previewUrlVideo();
                    }

                } else if(mediaTypeId == MediaType.PHOTO_HISTORY_DETAILS.getId()) {
                    if (intent.hasExtra(URL_PREVIEW_KEY)) {
                        progressDialog = ProgressDialog.show(PreviewActivity.this, null, getResources().getString(R.string.wait));
                        String urlPhoto = intent.getStringExtra(URL_PREVIEW_KEY);

                        actionBar.setTitle("FOTO");
                        sivFotoPreview.setVisibility(View.VISIBLE);
                        vvVideoPreview.setVisibility(View.GONE);

                        sivFotoPreview.setImageUrl(urlPhoto, new SmartImageTask.OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                // The field is non-null here because it was assigned just before
                                // the load started.
                                progressDialog.dismiss();
                            }
                        });
                    }

                } else {
                    finish();
                }
            }
        } catch (Exception e) {}
	}

	/**
	 * Remote playback waits for preparation, then hides the wait dialog and starts the video.
	 */
	private void previewUrlVideo() {
		try {
			vvVideoPreview.setOnCompletionListener(this);
            vvVideoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressDialog.dismiss();
                    vvVideoPreview.start();
                }
            });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * VideoView.start before preparation records the request and begins playback once the local
	 * file is ready.
	 */
	private void previewVideo() {
		try {
			vvVideoPreview.setOnCompletionListener(this);
			vvVideoPreview.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the preview instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
	}

    @Override
    protected void onStop() {
        super.onStop();

        // Reads the same intent as onCreate, so the same media type decides what needs releasing.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(MEDIA_PREVIEW_KEY)) {
            int mediaTypeId = intent.getIntExtra(MEDIA_PREVIEW_KEY, 0);
            // The video types hold a player, and the remote types the wait dialog, to release; a
            // local photo needs nothing here.
            if(mediaTypeId == MediaType.VIDEO.getId()
                    || mediaTypeId == MediaType.VIDEO_HISTORY_DETAILS.getId() || mediaTypeId == MediaType.PHOTO_HISTORY_DETAILS.getId()) {
                // The dialog may still be showing if the activity stops before the video is
                // prepared or the photo loaded, so it is dismissed here.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (vvVideoPreview != null && vvVideoPreview.isPlaying()) {
                    vvVideoPreview.pause();
                }
            }
        }
    }
}
