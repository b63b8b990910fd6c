/*
 * Shows a progress bar and seconds label that advance while AudioDialog's recording in MEDIA
 * plays. onCreateView builds the views and calls playAudio at once. playAudio prepares a
 * MediaPlayer and starts a worker thread that posts one step every 100 ms to the main thread.
 * Cancel, onCompletion and onPause all go through stop, which interrupts that worker, releases the
 * player and dismisses.
 */
package br.com.zalrevio.grampsecurity.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;

import java.io.File;

/**
 * Plays back ZALREVIO_AUDIO.m4a once and dismisses itself on completion, on cancel or when paused.
 */
public class AudioPreviewDialog extends DialogFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private Button btCancel;
    private ProgressBar pbAudioPreview;
    private TextView tvProgressValue;
    private MediaPlayer mediaPlayer;
    private Context context;
    private File file;
    private Thread audioPreviewThread;

    public AudioPreviewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_preview_dialog, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot close the dialog, so playback ends only through stop.
        setCancelable(false);

        context = getActivity();

        pbAudioPreview = (ProgressBar) view.findViewById(R.id.audio_preview_dialog_progress_bar);
        pbAudioPreview.setProgress(0);
        pbAudioPreview.setEnabled(false);
        tvProgressValue = (TextView) view.findViewById(R.id.audio_preview_dialog_progress_bar_value);

        btCancel = (Button) view.findViewById(R.id.audio_preview_dialog_cancel);
        btCancel.setOnClickListener(this);

        // The MEDIA folder must be set before playAudio, which builds the file path from it. If
        // the folder has just been created, the player fails in playAudio and the exception is
        // only printed.
        file = new File(context.getExternalFilesDir(null), "MEDIA");
        if (!file.exists()) {
            file.mkdir();
        }

        playAudio();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getDialog().getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(lp);
    }

    public void playAudio() {

        try {
            File audioPath = new File(file.getPath() + File.separator + "ZALREVIO_AUDIO.m4a");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioPath.getAbsolutePath());
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepare();

            // The duration is cut to whole seconds: a 4,700 ms file gives 4, so the bar's max is
            // 40 steps and the label stops at 00:04 while the last 0.7 s still plays.
            final int duration = mediaPlayer.getDuration() / 1000;
            pbAudioPreview.setMax(duration * 10);

            mediaPlayer.start();
            audioPreviewThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Each of the duration × 10 steps sleeps 100 ms and moves the bar by one.
                        // Views change only on the main thread, so each step is posted to a
                        // Handler on the main looper.
                        for (int sec = 0; sec < (duration * 10); sec++) {
                            Thread.sleep(100);
                            Handler mainHandler = new Handler(context.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pbAudioPreview.setProgress(pbAudioPreview.getProgress() + 1);
                                    // Every tenth step shows a new whole second, padded to two
                                    // digits after a fixed 00 for minutes.
                                    if (pbAudioPreview.getProgress() % 10 == 0) {
                                        int progress = (pbAudioPreview.getProgress() / 10);
                                        String progressString = null;
                                        if (progress <= 9) {
                                            progressString = "00" + ":" + "0" + progress;
                                        } else if (progress > 9) {
                                            progressString = "00" + ":" + progress;
                                        }
                                        tvProgressValue.setText(progressString);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });

            audioPreviewThread.start();
        } catch (RuntimeException rte) {
            rte.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == btCancel.getId()) {
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    private void stop() {
        // Interrupting throws the worker out of sleep into its empty catch, so no more steps are
        // posted once the player is gone.
        if (audioPreviewThread != null) {
            audioPreviewThread.interrupt();
        }
        // isPlaying guards stop(), which MediaPlayer rejects in some states. The player is then
        // released, and cleared so a later stop does not touch it again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback ends on pause, so the dialog does not outlive the screen going to the
        // background.
        stop();
    }
}
