/*
 * Tests VideoRecorderActivity using Robolectric's camera, camcorder profile and media recorder
 * shadows. One test follows a clip from Home's Video button through recording, confirmation in
 * VideoRecorderPreviewActivity and the results passed back, to a ComplaintActivity with the video
 * attached. During that test, exceptions escaping any thread are collected and must stay empty.
 * The other two tests check that pausing and resuming leaves one child in the camera frame, and
 * that both leaving mid-recording and a stop that throws still open the preview.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.VideoRecorderActivity;
import br.com.zalrevio.grampsecurity.activity.VideoRecorderPreviewActivity;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

/** Home's Video records a clip, the preview confirms it, the complaint opens with it attached. */
public class VideoTest extends AppTest {

	/** A recorder whose stop throws, as one does after it ended at its maximum duration. */
	@Implements(MediaRecorder.class)
	public static class EndedRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new IllegalStateException();
		}
	}

	@Test
	public void clipIsRecordedConfirmedAndAttached() throws Exception {
		// an exception escaping one of the recorder's threads would end the app on a device
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// The previous default handler is put back in finally, even when the flow fails, so the
		// collector never leaks into later tests.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler may run on the recorder's own threads, which is why the list is a
		// CopyOnWriteArrayList.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			recordConfirmAndAttach();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Checked after the handler is restored, so this assertion's own failure is reported
		// normally.
		assertEquals(List.of(), crashes);
	}

	/** The device: a back camera with a QVGA profile. */
	private static void camera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		// Camera 0 is back-facing and gets a QVGA profile of 320 by 240 at 30 frames, MPEG-4 with
		// H.264 video and mono AAC audio.
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_QVGA,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 512000, 30, 320, 240,
				MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** Starts a recording and waits for the second after which it may be stopped. */
	private static View record(VideoRecorderActivity recorder) {
		View capture = recorder.findViewById(R.id.video_recorder_activity_button_capture);
		capture.performClick();
		// The button is disabled at start and enabled again once the first second has passed.
		await(capture::isEnabled);
		return capture;
	}

	private void recordConfirmAndAttach() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.NETWORK_PROVIDER);
		camera();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_activity_linear_layout_video).performClick();
		Intent toRecorder = nextStarted(home);
		VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, toRecorder).setup().get();
		View capture = recorder.findViewById(R.id.video_recorder_activity_button_capture);
		capture.performClick();
		// The capture button is disabled at once, so a second tap cannot stop the recording before
		// a second has passed.
		assertFalse(capture.isEnabled());
		// what the real recorder writes to its output file
		File clip = new File(app.getExternalFilesDir(null), "MEDIA/ZALREVIO_VIDEO.mp4");
		// The file is written after the recording starts, at the path the preview is later
		// expected to play.
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// a second counted: the stop is allowed, and wakes the timer from its sleep
		await(() -> capture.isEnabled() && "00:01".equals(text(recorder, R.id.video_recorder_activity_time_value)));
		capture.performClick();
		// the stopped timer hands the capture button back
		await(() -> capture.isEnabled() && capture.isClickable());

		// Stopping the recording starts the preview screen for the recorded clip.
		Intent toPreview = nextStarted(recorder);
		assertEquals(VideoRecorderPreviewActivity.class.getName(), toPreview.getComponent().getClassName());
		VideoRecorderPreviewActivity preview = Robolectric.buildActivity(VideoRecorderPreviewActivity.class, toPreview).setup().get();
		ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.video_recorder_preview_activity_video_view));
		assertEquals(clip.getAbsolutePath(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		preview.findViewById(R.id.video_recorder_preview_activity_button_confirm).performClick();
		// The preview's result is fed back to the recorder, which must then finish with RESULT_OK;
		// its result intent is what Home receives next.
		shadowOf(recorder).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

		// Home answers the recorder's result by starting ComplaintActivity, which finds the clip
		// through the static ResourceUtils.videoPath.
		shadowOf(home).receiveResult(toRecorder, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, nextStarted(home)).setup().get();
		assertEquals(clip, ResourceUtils.videoPath);
		// With a clip attached, the preview row shows and the attach row is hidden.
		assertEquals(View.VISIBLE, complaint.findViewById(R.id.complaint_activity_linear_layout_preview_video_complaint).getVisibility());
		assertEquals(View.GONE, complaint.findViewById(R.id.complaint_activity_linear_layout_attach_video_complaint).getVisibility());
	}

	@Test
	public void pausedScreenGetsItsCameraBackAndLeavingPreviewsTheClip() {
		camera();
		ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
		VideoRecorderActivity recorder = screen.get();
		// a dialog covers the screen for a moment
		screen.pause().resume();
		// Exactly one child after pause and resume, so resuming does not add a second view over
		// the first.
		assertEquals(1, ((FrameLayout) recorder.findViewById(R.id.video_recorder_activity_frame_layout)).getChildCount());
		record(recorder);
		// the home button while recording
		screen.pause().stop();
		assertEquals(VideoRecorderPreviewActivity.class.getName(), nextStarted(recorder).getComponent().getClassName());
	}

	@Test
	@Config(shadows = EndedRecorder.class)
	public void recorderEndedAtItsCapStillPreviewsTheClip() {
		camera();
		VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
		// The stop click hits the shadow that throws, and the preview must still be started.
		record(recorder).performClick();
		assertEquals(VideoRecorderPreviewActivity.class.getName(), nextStarted(recorder).getComponent().getClassName());
	}
}
