/*
 * Follows the photo path from HomeActivity through PhotoCaptureActivity and
 * PhotoCapturePreviewActivity to ComplaintActivity. Intents and results are handed from screen to
 * screen by hand, because Robolectric only records them. PictureCamera replaces takePicture so
 * that a 40x30 JPEG goes straight to the jpeg callback, and the capture screen saves it as
 * MEDIA/ZALREVIO_PHOTO.jpg. Cancel in the preview keeps the camera screen for another picture;
 * confirm gives the capture screen RESULT_OK, and home then opens the complaint with the photo
 * shown. NATIVE graphics mode makes bitmap encoding and decoding real.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.PhotoCaptureActivity;
import br.com.zalrevio.grampsecurity.activity.PhotoCapturePreviewActivity;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Home's Photo takes a picture, the preview confirms it, the complaint opens with it attached. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.PictureCamera.class)
public class PhotoTest extends AppTest {

	/** The device's camera: its picture is a 40x30 JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			// An empty 40x30 ARGB_8888 bitmap is encoded as JPEG at quality 90; the shutter and
			// raw callbacks are never called.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), null);
		}
	}

	/** Takes a picture and answers its preview with the button; hands the preview's result back. */
	private void takeAndAnswer(PhotoCaptureActivity capture, int button) {
		capture.findViewById(R.id.photo_capture_activity_button_capture).performClick();
		// Idling runs the work the capture posted, including the start of the preview.
		idle();
		Intent toPreview = nextStarted(capture);
		assertEquals(PhotoCapturePreviewActivity.class.getName(), toPreview.getComponent().getClassName());
		PhotoCapturePreviewActivity preview = Robolectric.buildActivity(PhotoCapturePreviewActivity.class, toPreview).setup().get();
		// the picture, turned upright
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.photo_capture_preview_activity_image_view_foto_preview)).getDrawable()).getBitmap();
		// Width and height are swapped, 40x30 becoming 30x40, so the preview turned the picture a
		// quarter turn.
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		preview.findViewById(button).performClick();
		assertTrue(preview.isFinishing());
		// The preview's result is handed back to the capture screen by hand.
		shadowOf(capture).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
	}

	@Test
	public void pictureIsConfirmedAndAttached() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.NETWORK_PROVIDER);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_activity_linear_layout_photo).performClick();
		Intent toCapture = nextStarted(home);
		ActivityController<PhotoCaptureActivity> controller = Robolectric.buildActivity(PhotoCaptureActivity.class, toCapture).setup();
		PhotoCaptureActivity capture = controller.get();
		File photo = new File(app.getExternalFilesDir(null), "MEDIA/ZALREVIO_PHOTO.jpg");
		// No photo exists before the first capture.
		assertFalse(photo.exists());

		// cancel in the preview: the camera screen stays for another picture
		takeAndAnswer(capture, R.id.photo_capture_preview_activity_button_cancel);
		// The file is already saved even when the preview is cancelled.
		assertTrue(photo.length() > 0);
		assertFalse(capture.isFinishing());
		// Going through pause and resume brings the camera screen back to the resumed state before
		// the second picture.
		controller.pause().resume();
		takeAndAnswer(capture, R.id.photo_capture_preview_activity_button_confirm);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// Handing the capture's result to home makes it start the complaint screen.
		shadowOf(home).receiveResult(toCapture, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		Intent toComplaint = nextStarted(home);
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, toComplaint).setup().get();
		// The complaint screen takes the photo from the static ResourceUtils.imagePath, which
		// points at the saved file.
		assertEquals(photo, ResourceUtils.imagePath);
		// The photo preview is shown and the attach-photo option is hidden.
		assertEquals(View.VISIBLE, complaint.findViewById(R.id.complaint_activity_linear_layout_preview_photo_complaint).getVisibility());
		assertEquals(View.GONE, complaint.findViewById(R.id.complaint_activity_linear_layout_attach_photo_complaint).getVisibility());
	}
}
