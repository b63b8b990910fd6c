/*
 * Records up to about fifteen seconds of microphone audio into a fixed file and lets the user
 * confirm or cancel through AudioDialogListener. The play button toggles between startAudio and
 * stopAudio. startAudio starts a MediaRecorder and a worker thread that posts one progress tick
 * every 105 ms to the main thread and, after 150 ticks, posts stopAudio itself. isPlay,
 * mrAudioRecorder and audioThread are shared by these paths, and Continue is enabled only after
 * stopAudio has finished a recording.
 */
package br.com.zalrevio.grampsecurity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.listener.AudioDialogListener;

import java.io.File;

public class AudioDialog extends Dialog implements View.OnClickListener {

    private AudioDialogListener audioDialogListener;
    private Button btContinuar;
    private Button btCancel;
    private Button btPlay;
    private ProgressBar pbAudio;
    private TextView tvProgressValue;
    private MediaRecorder mrAudioRecorder;
    private Context context;
    private boolean isPlay = false;
    private Thread audioThread;

    public AudioDialog(Context context, AudioDialogListener audioDialogListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_dialog);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lp);

        this.context = context;

        this.audioDialogListener = audioDialogListener;
        // Back cannot close the dialog, so it closes only through Cancel or Continue.
        setCancelable(false);

        btCancel = (Button) findViewById(R.id.audio_dialog_button_no);
        btCancel.setOnClickListener(this);

        btContinuar = (Button) findViewById(R.id.audio_dialog_button_yes);
        btContinuar.setEnabled(false);
        btContinuar.setOnClickListener(this);

        btPlay = (Button) findViewById(R.id.audio_dialog_button_play);
        btPlay.setOnClickListener(this);

        pbAudio = (ProgressBar) findViewById(R.id.audio_dialog_progress_bar);
        pbAudio.setProgress(0);
        // A max of 150 matches the 150 ticks of the worker loop, so the bar fills exactly when the
        // recording stops on its own.
        pbAudio.setMax(150);

        tvProgressValue = (TextView) findViewById(R.id.audio_dialog_progress_bar_value);
        tvProgressValue.setText("00:" + "00");
    }

    public void startAudio() {
        try {
            // Continue stays disabled while recording, so the file cannot be confirmed until
            // stopAudio has finished it.
            btContinuar.setEnabled(false);
            btPlay.setBackgroundResource(R.drawable.ic_audio_stop);
            tvProgressValue.setText("00:" + "00");
            mrAudioRecorder = new MediaRecorder();
            mrAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mrAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mrAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Each recording overwrites MEDIA/ZALREVIO_AUDIO.m4a, the same path AudioPreviewDialog
            // plays back.
            File file = new File(context.getExternalFilesDir(null), "MEDIA");
            if (!file.exists()) {
                file.mkdir();
            }
            mrAudioRecorder.setOutputFile(file + "/ZALREVIO_AUDIO.m4a");
            pbAudio.setProgress(0);
            mrAudioRecorder.prepare();
            mrAudioRecorder.start();
            audioThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        for (int sec = 0; sec < 150; sec++) {
                            // 150 sleeps of 105 ms take about 15.75 seconds. Views may only be
                            // changed on the main thread, so every tick is posted through a
                            // Handler on the main looper.
                            Thread.sleep(105);
                            Handler mainHandler = new Handler(context.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pbAudio.setProgress(pbAudio.getProgress() + 1);
                                    // Every tenth tick is one displayed second: at progress 70 the
                                    // label reads 00:07, at 120 it reads 00:12, and it ends at
                                    // 00:15.
                                    if (pbAudio.getProgress() % 10 == 0) {
                                        int progress = (pbAudio.getProgress() / 10);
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
                        // Reached only when the loop runs out. An interrupt from stopAudio throws
                        // out of sleep into the empty catch, so a manual stop does not post a
                        // second stop.
                        Handler mainStopHandler = new Handler(context.getMainLooper());
                        mainStopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopAudio();
                                isPlay = false;
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });

            audioThread.start();

        } catch (Exception e) {
            // The recorder could not start: it is let go and the next tap tries again.
            mrAudioRecorder.release();
            mrAudioRecorder = null;
            btPlay.setBackgroundResource(R.drawable.ic_audio_rec);
            Toast.makeText(context, context.getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    public void stopAudio() {
        try {
            btPlay.setBackgroundResource(R.drawable.ic_audio_rec);
            // Interrupting the worker first ends its ticks and keeps it from posting its own
            // stopAudio later.
            audioThread.interrupt();
            mrAudioRecorder.stop();
            mrAudioRecorder.release();
            // Nulling the recorder makes a second stopAudio throw into the catch, which then has
            // nothing to release, instead of stopping twice.
            mrAudioRecorder = null;
            // Continue is enabled only here, once stop has finished the file.
            btContinuar.setEnabled(true);
            isPlay = false;
        } catch (Exception e) {
            // stop throws when nothing was recorded yet: the recorder is still let go, and
            // Continue stays off.
            if (mrAudioRecorder != null) {
                mrAudioRecorder.release();
                mrAudioRecorder = null;
                isPlay = false;
                Toast.makeText(context, context.getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel stops any recording, resets the bar and label, then closes and notifies the
        // listener. With nothing recording, stopAudio ends in its catch with nothing to release
        // and shows no toast.
        if (v.getId() == btCancel.getId()) {
            stopAudio();
            btContinuar.setEnabled(false);
            tvProgressValue.setText("00:" + "00");
            pbAudio.setProgress(0);
            dismiss();
            isPlay = false;
            if (audioDialogListener != null) {
                audioDialogListener.onCancel();
            }

        } else if (v.getId() == btContinuar.getId()) {
            // Confirm dismisses first and then calls onConfirm, leaving the recorded file in
            // place.
            dismiss();
            if (audioDialogListener != null) {
                audioDialogListener.onConfirm();
            }
        } else if (v.getId() == btPlay.getId()) {
            // The play button toggles between starting and stopping using isPlay; a recorder that
            // failed to start leaves it false.
            if (!isPlay) {
                startAudio();
                isPlay = mrAudioRecorder != null;
            } else {
                stopAudio();
            }
        }
    }
}
