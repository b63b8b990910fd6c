/*
 * Downloads an audio file from a URL, plays it once and deletes the local copy when playback ends.
 * onResume shows a wait dialog and runs playAudio on a new thread. playAudio calls
 * downloadFromUrl, which writes MEDIA/test.m4a and sets file, then prepares a MediaPlayer and
 * starts a worker thread that posts progress steps to the main thread. Cancel, onCompletion and
 * onPause all call stop, which sets the stop flag, interrupts the worker, releases the player,
 * deletes the file and dismisses.
 */
package br.com.zalrevio.grampsecurity.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class HistoryDetailsAudioPreviewDialog extends DialogFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static final String URL_AUDIO_ID_KEY = "URL_AUDIO_ID_KEY";

    private Button btCancel;
    private ProgressBar pbAudioPreview;
    private TextView tvProgressValue;
    private MediaPlayer mediaPlayer;
    private Context context;
    private File file;
    private Thread audioPreviewThread;
    private String urlAudio;
    private ProgressDialog progressDialog;
    /**
     * Set by stop and read by playAudio after the download, so a dialog cancelled or paused
     * mid-download does not start playback.
     */
    private boolean stop;

    /**
     * The URL is kept in the arguments Bundle, which the platform restores with the fragment
     * through the no-argument constructor.
     */
    public static HistoryDetailsAudioPreviewDialog newInstance(String urlAudio) {

        Bundle args = new Bundle();
        args.putString(URL_AUDIO_ID_KEY, urlAudio);

        HistoryDetailsAudioPreviewDialog historyDetailsAudioPreviewDialog = new HistoryDetailsAudioPreviewDialog();
        historyDetailsAudioPreviewDialog.setArguments(args);

        return historyDetailsAudioPreviewDialog;
    }

    public HistoryDetailsAudioPreviewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        Bundle bundle = getArguments();
        // Without arguments no view is inflated and onCreateView returns null, so none of the view
        // fields are set.
        if (bundle != null) {
            urlAudio = bundle.getString(URL_AUDIO_ID_KEY);

            view = inflater.inflate(R.layout.history_details_audio_preview_dialog, container);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);

            context = getActivity();

            pbAudioPreview = (ProgressBar) view.findViewById(R.id.history_details_audio_preview_dialog_progress_bar);
            pbAudioPreview.setProgress(0);
            pbAudioPreview.setEnabled(false);
            tvProgressValue = (TextView) view.findViewById(R.id.history_details_audio_preview_dialog_progress_bar_value);

            btCancel = (Button) view.findViewById(R.id.history_details_audio_preview_dialog_cancel);
            btCancel.setOnClickListener(this);
        }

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

    @Override
    public void onResume() {
        super.onResume();

        // The download does network I/O, so playAudio runs on a new thread while the wait dialog
        // is shown.
        progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wait));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playAudio();
            }
        });
        thread.start();
    }

    public void playAudio() {

        try {

            if (urlAudio != null) {

                // downloadFromUrl blocks this thread until the whole file is written or the
                // download has failed.
                downloadFromUrl();

                // stop may have been set while the download ran; then nothing plays, because stop
                // has already dismissed the dialog.
                if (!stop) {
                    if (file != null) {

                        mediaPlayer = new MediaPlayer();
                        // A failed download leaves the file unset, but prepare can still throw
                        // here on a file the player cannot read.
                        mediaPlayer.setDataSource(getActivity(), Uri.fromFile(file));
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.prepare();

                        // The duration is cut to whole seconds: 75,400 ms gives 75, so the bar's
                        // max is 750 steps of 100 ms.
                        final int duration = mediaPlayer.getDuration() / 1000;
                        pbAudioPreview.setMax(duration * 10);

                        // The wait dialog is dismissed only once the player is prepared, just
                        // before playback starts.
                        progressDialog.dismiss();
                        mediaPlayer.start();
                        audioPreviewThread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    for (int sec = 0; sec < (duration * 10); sec++) {
                                        Thread.sleep(100);
                                        Handler mainHandler = new Handler(context.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pbAudioPreview.setProgress(pbAudioPreview.getProgress() + 1);
                                                // Every tenth step is a new second shown as mm:ss:
                                                // at step 750 progress is 75, giving minutes 01 and
                                                // seconds 15, so the label reads 01:15.
                                                if (pbAudioPreview.getProgress() % 10 == 0) {
                                                    int progress = (pbAudioPreview.getProgress() / 10);
                                                    String minutes = String.format("%02d", progress / 60);
                                                    progress = progress % 60;
                                                    String progressString = null;
                                                    if (progress <= 9) {
                                                        progressString = minutes + ":" + "0" + progress;
                                                    } else if (progress > 9) {
                                                        progressString = minutes + ":" + progress;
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
                    } else {
                        progressDialog.dismiss();
                        dismiss();
                    }
                }

            } else {
                // With no URL there is nothing to fetch, so the wait dialog and this dialog both
                // close.
                progressDialog.dismiss();
                dismiss();
            }
        } catch (RuntimeException rte) {
            // Any failure while preparing or starting playback closes both the wait dialog and
            // this dialog.
            rte.printStackTrace();
            progressDialog.dismiss();
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            dismiss();
        }
    }

    public void downloadFromUrl() {
        try {
            URL url = new URL(urlAudio);

            // Each download goes to the same MEDIA/test.m4a path and replaces whatever was there.
            file = new File(getActivity().getExternalFilesDir(null) + File.separator + "MEDIA" + File.separator + "test.m4a");

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // The body is read one byte at a time into a buffer that grows from 50 bytes, so the
            // whole file is held in memory before it is written.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                // The finally closes the stream even if a read fails; the exception still reaches
                // the outer catch.
                bis.close();
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(baf.toByteArray());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Nothing is played from a failed download; playAudio then closes the dialog.
            file = null;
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
        stop = true;
        if (audioPreviewThread != null) {
            audioPreviewThread.interrupt();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The downloaded copy is removed on every exit, so each opening downloads it again.
        if (file != null && file.exists()) {
            file.delete();
        }
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The wait dialog is closed here because stop does not touch it and a pause can come
        // mid-download.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        stop();
    }
}
