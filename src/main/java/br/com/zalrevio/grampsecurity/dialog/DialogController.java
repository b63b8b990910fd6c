/*
 * Static entry points that build and show each dialog. The plain Dialogs, AudioDialog and
 * PanicAlertDialog, are shown directly. The two DialogFragment previews are added through the
 * given FragmentManager under a fixed tag.
 */
package br.com.zalrevio.grampsecurity.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import br.com.zalrevio.grampsecurity.listener.AudioDialogListener;

public class DialogController {

    /**
     * Each preview is added under its own tag; a repeated call adds a new instance with the same
     * tag.
     */
    private static final String AUDIO_PREVIEW_TAG = "audio_preview_dialog_fragment";
    private static final String HISTORY_DETAILS_AUDIO_TAG = "history_details_audio_preview_dialog_fragment";


    public static void showAudioDialog(Context context, AudioDialogListener audioDialogListener) {
        AudioDialog audioDialog = new AudioDialog(context, audioDialogListener);
        audioDialog.show();
    }
    
    public static void showAudioPreviewDialog(FragmentManager fragmentManager) {
        AudioPreviewDialog audioPreviewDialog = new AudioPreviewDialog();
        audioPreviewDialog.show(fragmentManager, AUDIO_PREVIEW_TAG);
    }

    /**
     * urlAudio reaches the fragment through its arguments, via newInstance, rather than a setter.
     */
    public static void showHistoryDetailsAudioPreviewDialog(FragmentManager fragmentManager, String urlAudio) {
        HistoryDetailsAudioPreviewDialog historyDetailsAudioPreviewDialog = HistoryDetailsAudioPreviewDialog.newInstance(urlAudio);
        historyDetailsAudioPreviewDialog.show(fragmentManager, HISTORY_DETAILS_AUDIO_TAG);
    }

    public static void showPanicAlertDialog(Activity activity) {
        PanicAlertDialog panicAlertDialog = new PanicAlertDialog(activity);
        panicAlertDialog.show();
    }
}
