/*
 * Checks that PreviewActivity shows the attached photo or video of a complaint. A 24 by 16 JPEG
 * and a short video file are written under MEDIA in the app's external files folder. A
 * ComplaintActivity is opened with the photo flag set, and a confirmed result is handed back from
 * the video recorder. Each preview row is then clicked, and the started intent opens a
 * PreviewActivity whose title, visible view and content are checked. A preview type of 3 makes the
 * screen finish.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.activity.PreviewActivity;
import br.com.zalrevio.grampsecurity.activity.VideoRecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** The complaint's attached photo and video open in PreviewActivity (types 2 and 1). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest extends AppTest {

	/**
	 * Clicks a row on the complaint and builds the activity from the intent that the click
	 * started, so it must run straight after the click, before anything else starts an activity.
	 */
	private PreviewActivity preview(ComplaintActivity complaint, int row) {
		complaint.findViewById(row).performClick();
		return Robolectric.buildActivity(PreviewActivity.class, nextStarted(complaint)).setup().get();
	}

	@Test
	public void attachedPhotoAndVideoArePreviewed() throws Exception {
		loggedInUser();
		File media = new File(app.getExternalFilesDir(null), "MEDIA");
		media.mkdirs();
		// The 24 by 16 size set here is what the test later reads back from the shown bitmap, so
		// changing one means changing the other.
		try (FileOutputStream photo = new FileOutputStream(new File(media, "ZALREVIO_PHOTO.jpg"))) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		File video = new File(media, "ZALREVIO_VIDEO.mp4");
		// Only a few fixed bytes are written, because the test checks the path handed to the
		// player and the player's state, not the decoded content.
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// the photo came with the screen, the video from the recorder
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class,
				new Intent(app, ComplaintActivity.class).putExtra(ComplaintActivity.PHOTO_KEY, 1)).setup().get();
		// Clicking the attach row starts the recorder, and its intent is then answered as if the
		// user confirmed the clip, with RESULT_OK and USER_CONFIRM_VIDEO set to true.
		complaint.findViewById(R.id.complaint_activity_linear_layout_attach_video_complaint).performClick();
		shadowOf(complaint).receiveResult(nextStarted(complaint), Activity.RESULT_OK, new Intent().putExtra(VideoRecorderActivity.USER_CONFIRM_VIDEO, true));

		PreviewActivity photo = preview(complaint, R.id.complaint_activity_linear_layout_preview_photo_complaint);
		// The photo preview is titled "FOTO", and the VideoView must be GONE while the ImageView
		// is visible.
		assertEquals("FOTO", photo.getSupportActionBar().getTitle());
		ImageView image = (ImageView) photo.findViewById(R.id.preview_activity_image_view_foto_preview);
		assertEquals(View.VISIBLE, image.getVisibility());
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(24, shown.getWidth());
		assertEquals(16, shown.getHeight());
		assertEquals(View.GONE, photo.findViewById(R.id.preview_activity_video_view_preview).getVisibility());

		PreviewActivity clip = preview(complaint, R.id.complaint_activity_linear_layout_preview_video_complaint);
		assertEquals("VIDEO", clip.getSupportActionBar().getTitle());
		VideoView player = (VideoView) clip.findViewById(R.id.preview_activity_video_view_preview);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(View.GONE, clip.findViewById(R.id.preview_activity_image_view_foto_preview).getVisibility());
		// The player must get the same absolute path that was written above, and playback must
		// already be started without any tap.
		assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
	}

	@Test
	public void unknownTypeCloses() {
		// A MEDIA_PREVIEW_KEY of 3, neither the photo type 2 nor the video type 1, leaves nothing
		// to show, so the activity is expected to be finishing right after setup.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
				new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, 3)).setup().get();
		assertTrue(preview.isFinishing());
	}
}
