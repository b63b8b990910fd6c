/*
 * Tests the audio recording dialog with a MediaRecorder shadow that can be set to fail once on
 * prepare or on stop. The record helper taps play, writes a small file at the path the app records
 * to, waits until the timer label shows one second, and taps play again to stop. It checks that
 * Continue is enabled only after a stop. The tests attach a recording from Home and from the
 * complaint screen, check the preview player's scale and its close at the end, show that Cancel
 * attaches nothing, and recover after recorder failures. ResourceUtils.audioPath is static, and
 * the base class clears it before each test.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.dialog.AudioDialog;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** AudioDialog records, Continue attaches the audio, AudioPreviewDialog plays it back. */
@Config(shadows = AudioTest.FailingRecorder.class)
public class AudioTest extends AppTest {

	/** The device's microphone: once busy, it cannot prepare; once stopped too early, it has recorded nothing. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * Static because each recorder has its own shadow instance, so the test can set the flag
		 * before it taps play; the shadow clears the flag so only the next attempt fails.
		 */
		static boolean busy;
		static boolean early;

		@Implementation
		@Override
		protected void prepare() {
			// The flag is cleared before the throw, so a retry prepares normally.
			if (busy) {
				busy = false;
				throw new IllegalStateException("prepare failed.");
			}
			super.prepare();
		}

		@Implementation
		@Override
		protected void stop() {
			// Cleared before the throw, like busy, so a later stop succeeds.
			if (early) {
				early = false;
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	/**
	 * The recording's path under the app's external files directory; the tests write the file here
	 * and compare ResourceUtils.audioPath with it.
	 */
	private File audio() {
		return new File(app.getExternalFilesDir(null), "MEDIA/ZALREVIO_AUDIO.m4a");
	}

	/** Records about a second in the audio dialog shown last and stops; returns the dialog. */
	private AudioDialog record() throws Exception {
		AudioDialog dialog = (AudioDialog) ShadowDialog.getLatestDialog();
		View play = dialog.findViewById(R.id.audio_dialog_button_play);
		View next = dialog.findViewById(R.id.audio_dialog_button_yes);
		// Continue starts disabled, because nothing has been recorded yet.
		assertFalse(next.isEnabled());
		play.performClick();
		// what the microphone's recorder writes
		Files.write(audio().toPath(), new byte[] {0, 0, 0, 28, 'f', 't', 'y', 'p', 'M', '4', 'A'});
		// await runs the main looper and sleeps in real time, so the dialog's timer can reach one
		// second in mm:ss form.
		await(() -> "00:01".equals(((TextView) dialog.findViewById(R.id.audio_dialog_progress_bar_value)).getText().toString()));
		// Continue stays disabled while recording is still running.
		assertFalse(next.isEnabled());
		play.performClick();
		// Only a completed stop enables Continue.
		assertTrue(next.isEnabled());
		return dialog;
	}

	@Test
	public void recordedAudioIsAttachedAndPlayedBack() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.NETWORK_PROVIDER);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_activity_linear_layout_audio).performClick();
		AudioDialog dialog = record();
		// From Home, Continue closes the dialog and queues the complaint screen, which is then
		// built from that intent.
		dialog.findViewById(R.id.audio_dialog_button_yes).performClick();
		assertFalse(dialog.isShowing());
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, nextStarted(home)).setup().get();
		// Continue records the file in the static audioPath, which the complaint screen reads.
		assertEquals(audio(), ResourceUtils.audioPath);
		View row = complaint.findViewById(R.id.complaint_activity_linear_layout_preview_audio_complaint);
		assertEquals(View.VISIBLE, row.getVisibility());

		// the device's player knows the file: 1.5 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio().getAbsolutePath()), new MediaInfo(1500, 0));
		// The 1500 ms MediaInfo above lets the preview player prepare this file.
		row.performClick();
		idle();
		// The preview is a DialogFragment; the idle before this lets its transaction commit, so
		// the tag lookup finds it.
		Dialog preview = ((DialogFragment) complaint.getSupportFragmentManager().findFragmentByTag("audio_preview_dialog_fragment")).getDialog();
		assertTrue(preview.isShowing());
		// ten ticks a whole second of the player's duration
		assertEquals(10, ((ProgressBar) preview.findViewById(R.id.audio_preview_dialog_progress_bar)).getMax());
		// the end of the playback closes the dialog
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Advancing the looper clock by the full 1500 ms duration reaches completion, so the
		// dialog is already gone here.
		assertFalse(preview.isShowing());
	}

	/** In the complaint, Cancel attaches nothing; a recording confirmed with Continue is attached there. */
	@Test
	public void complaintAttachesOnlyAConfirmedRecording() throws Exception {
		loggedInUser();
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
		View attach = complaint.findViewById(R.id.complaint_activity_linear_layout_attach_audio_complaint);
		View row = complaint.findViewById(R.id.complaint_activity_linear_layout_preview_audio_complaint);
		attach.performClick();
		AudioDialog dialog = record();
		// Cancel on a finished recording closes the dialog and leaves audioPath null and the
		// preview row hidden.
		dialog.findViewById(R.id.audio_dialog_button_no).performClick();
		assertFalse(dialog.isShowing());
		assertNull(ResourceUtils.audioPath);
		assertEquals(View.GONE, row.getVisibility());

		attach.performClick();
		// Tapping attach again opens a new dialog, and record() picks it up as the latest one.
		record().findViewById(R.id.audio_dialog_button_yes).performClick();
		assertEquals(audio(), ResourceUtils.audioPath);
		assertEquals(View.VISIBLE, row.getVisibility());
		// Once audio is attached, the attach entry is hidden and the preview row takes its place.
		assertEquals(View.GONE, attach.getVisibility());
	}

	/** A busy microphone, then a stop right after the start: each is told, attaches nothing, and a new recording still works. */
	@Test
	public void failedRecordingIsToldAndCanBeRetried() throws Exception {
		loggedInUser();
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
		complaint.findViewById(R.id.complaint_activity_linear_layout_attach_audio_complaint).performClick();
		AudioDialog dialog = (AudioDialog) ShadowDialog.getLatestDialog();
		View play = dialog.findViewById(R.id.audio_dialog_button_play);
		// The first play fails in prepare; the error toast appears and nothing starts.
		FailingRecorder.busy = true;
		play.performClick();
		assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
		// Clears toast history, so the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		FailingRecorder.early = true;
		// This play starts the recording, and the next play stops it at once, so the shadowed stop
		// throws.
		play.performClick();
		play.performClick();
		assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
		// A failed stop must not enable Continue.
		assertFalse(dialog.findViewById(R.id.audio_dialog_button_yes).isEnabled());
		// The same dialog still records and enables Continue after both failures.
		record();
	}
}
