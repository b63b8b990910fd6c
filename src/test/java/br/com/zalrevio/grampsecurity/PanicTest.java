/*
 * Covers the panic flow: HomeActivity's PanicAlertDialog countdown, PanicActivity's dark screen,
 * and PanicService. By the "panic_mode" setting, the service records video through a SurfaceView
 * added to the window manager, or records audio, then waits for a location fix and uploads the
 * file with its coordinates. The tests write into the MEDIA folder the file the recorder would
 * have produced before making the recording end. BusyRecorder makes MediaRecorder.prepare throw,
 * to cover failed recordings. A custom AsyncTask executor counts the upload attempts, and device()
 * resets the static flags that outlive a single test.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import br.com.zalrevio.grampsecurity.activity.ConfigurationActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.PanicActivity;
import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.dialog.PanicAlertDialog;
import br.com.zalrevio.grampsecurity.service.PanicService;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.WebServiceStub;

/** The countdown, the dark panic screen, the recording service and its upload, by the panic_mode setting. */
@Config(shadows = PanicTest.BusyRecorder.class)
public class PanicTest extends AppTest {

	/**
	 * Folder from which the service reads the recorded files; the tests write them there by hand.
	 */
	private File media;
	private String email;
	private int userId;

	/** The device: a back camera with a low-quality profile, a location provider, and mobile data without Wi-Fi. */
	@Before
	public void device() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 is back-facing, so a search for the back camera finds it.
		ShadowCamera.addCameraInfo(0, back);
		// A low-quality profile (176x144 MPEG-4, H.264 video, AAC audio) registered for camera 0
		// lets the service's profile lookup return data.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_LOW,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 15, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi exists but is disconnected while mobile data is connected and active, so uploads
		// run over mobile data.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(cm).setActiveNetworkInfo(mobile);
		enableLocation(LocationManager.NETWORK_PROVIDER);
		media = new File(app.getExternalFilesDir(null), "MEDIA");
		// no panic screen is left open by another test
		ApplicationProperties.panicActivityActive = false;
		// busy is static as well, so only the busy test sees prepare fail.
		BusyRecorder.busy = false;
		email = loggedInUser();
		// The user id is read once and used to look up this user's calls on the server.
		userId = UserCacheController.getUserCache(app).getUser_id();
	}

	/** The camera's surface the service put on the window manager, or null. */
	private static SurfaceView surface(Context context) {
		// Robolectric's window manager shadow lists the views added to it, and the service's only
		// SurfaceView there is the camera preview.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof SurfaceView) {
				return (SurfaceView) view;
			}
		}
		return null;
	}

	/** The user's panic call, once the stand-in holds it. */
	private WebServiceStub.Call uploaded() {
		await(() -> !stub.calls(userId).isEmpty());
		WebServiceStub.Call call = stub.calls(userId).get(0);
		assertTrue(call.panic);
		// These coordinates are the fix each test simulates, so a different value means the upload
		// did not use that fix.
		assertEquals("-23.5", call.latitude);
		assertEquals("-46.6", call.longitude);
		return call;
	}

	private static void doubleTap(View view) {
		// Two taps 100 ms apart, each lasting 10 ms, at the same point, well within a double tap's
		// usual timing.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void countdownDarkScreenVideoAndUpload() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View panic = home.findViewById(R.id.home_activity_image_view_panic);
		panic.performClick();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		assertTrue(cancelled instanceof PanicAlertDialog);
		// The cancel button closes the countdown; the assertions below expect it to start nothing.
		cancelled.findViewById(R.id.panic_alert_dialog_button).performClick();
		assertFalse(cancelled.isShowing());
		// a second countdown, left to run, opens the panic screen once: the cancelled one opened nothing
		panic.performClick();
		// Home finishes when the countdown opens the panic screen. The sleep and idle give a
		// cancelled timer time to post a second start, which the next null check would then catch.
		await(home::isFinishing);
		Thread.sleep(300);
		idle();
		Intent started = nextStarted(home);
		assertEquals(PanicActivity.class.getName(), started.getComponent().getClassName());
		assertNull(nextStarted(home));

		ActivityController<PanicActivity> screen = Robolectric.buildActivity(PanicActivity.class, started).setup();
		PanicActivity p = screen.get();
		// A window brightness of 0 makes the screen dark.
		assertEquals(0f, p.getWindow().getAttributes().screenBrightness, 0f);
		// Setting up the panic screen starts the service. Robolectric only records that start, so
		// the service is built here from the same intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PanicService.class.getName(), service.getComponent().getClassName());
		// Runs onStartCommand with flags 0 and start id 1.
		PanicService s = Robolectric.buildService(PanicService.class, service).create().startCommand(0, 1).get();
		SurfaceView surface = surface(s);
		// the camera's surface comes up; the recorder writes its file
		byte[] video = "video gravado".getBytes();
		// Robolectric's recorder writes nothing, so the test writes the file under the name the
		// service uploads.
		Files.write(new File(media, "ZALREVIO_VIDEO.mp4").toPath(), video);
		// Robolectric never creates the surface on its own; calling surfaceCreated on each
		// registered callback starts the recording.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		View panicView = p.findViewById(R.id.panic_view);
		// A double tap while recording leaves the screen open.
		doubleTap(panicView);
		assertFalse(p.isFinishing());
		// 15 s of recording on the app's own thread, then the overlay goes and a fix is asked for
		long end = System.currentTimeMillis() + 20000;
		while (surface(s) != null) {
			assertTrue("still recording", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		idle();
		// The upload waits for a location fix, so it starts only after this one.
		simulateLocation(-23.5, -46.6);
		WebServiceStub.Call call = uploaded();
		assertArrayEquals(video, Files.readAllBytes(stub.file(call.video).toPath()));
		// A video panic uploads no audio.
		assertNull(call.audio);
		// the service's finish_panic broadcast lets a double tap close the screen
		await(() -> {
			doubleTap(panicView);
			return p.isFinishing();
		});
		screen.pause().stop().destroy();
	}

	@Test
	public void audioOnMobileDataWhenConfigured() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_activity_linear_layout_configuration).performClick();
		ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class, nextStarted(home)).setup().get();
		// Choosing the audio radio button saves "AUDIO" under panic_mode, which the service reads
		// when it is created.
		configuration.findViewById(R.id.configuration_activity_radio_button_audio).performClick();
		assertEquals("AUDIO", PreferenceManager.getDefaultSharedPreferences(app).getString("panic_mode", null));

		PanicService s = Robolectric.buildService(PanicService.class).create().startCommand(0, 1).get();
		// In audio mode no camera surface is added.
		assertNull(surface(s));
		// the microphone's file; then what the service's 15 s timer does
		byte[] audio = "audio gravado".getBytes();
		Files.write(new File(media, "ZALREVIO_AUDIO.m4a").toPath(), audio);
		// Calling stopAudio ends the recording directly instead of waiting 15 s.
		s.stopAudio();
		simulateLocation(-23.5, -46.6);
		WebServiceStub.Call call = uploaded();
		assertArrayEquals(audio, Files.readAllBytes(stub.file(call.audio).toPath()));
		assertNull(call.video);
	}

	/** The device's recorder: while busy, the camera or the microphone is held by another app. */
	@Implements(MediaRecorder.class)
	public static class BusyRecorder extends ShadowMediaRecorder {
		static boolean busy;

		@Implementation
		@Override
		protected void prepare() {
			// Throwing here fails the recording the way a recorder already held by another app
			// would.
			if (busy) {
				throw new IllegalStateException("prepare failed.");
			}
			super.prepare();
		}
	}

	/** Neither the video nor the audio can record: the camera's overlay goes, nothing is sent, and the screen tells of the error. */
	@Test
	public void busyRecorderEndsThePanicWithAnError() throws Exception {
		BusyRecorder.busy = true;
		for (String mode : new String[] {"VIDEO", "AUDIO"}) {
			// commit writes the setting at once, so the service built next reads this mode.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("panic_mode", mode).commit();
			ActivityController<PanicActivity> screen = Robolectric.buildActivity(PanicActivity.class).setup();
			PanicService s = Robolectric.buildService(PanicService.class).create().startCommand(0, 1).get();
			SurfaceView surface = surface(s);
			// In video mode the surface exists, and the failed prepare in surfaceCreated has to
			// remove it at once.
			if (surface != null) {
				for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(surface.getHolder());
				}
				assertNull(surface(s));
			} else {
				// what the service's 15 s timer does
				s.stopAudio();
			}
			// After a failed recording no location updates are requested, so nothing can be
			// uploaded.
			assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
			await(() -> {
				doubleTap(screen.get().findViewById(R.id.panic_view));
				return screen.get().isFinishing();
			});
			// The error toast appears once the screen closes.
			assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void failedUploadRetriesThreeTimesAndEndedSessionClearsCache() throws Exception {
		AtomicInteger uploads = new AtomicInteger();
		// Each AsyncTask start is counted and then passed to THREAD_POOL_EXECUTOR, so it still
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			uploads.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		// the recording ended without a file: no answer, three retries, then the error
		new File(media, "ZALREVIO_VIDEO.mp4").delete();
		PanicService s = Robolectric.buildService(PanicService.class).create().get();
		s.sendComplaint();
		simulateLocation(-23.5, -46.6);
		await(() -> app.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, uploads.get());
		assertTrue(stub.calls(userId).isEmpty());

		// a login elsewhere ended the session: number 8 clears the cache
		new UserBO().login(app, email, Md5Utils.passwordMd5("Senha123"));
		// The file is back, so this attempt reaches the server and is refused for the stale seed
		// instead of failing on the file.
		Files.write(new File(media, "ZALREVIO_VIDEO.mp4").toPath(), "video gravado".getBytes());
		s.sendComplaint();
		simulateLocation(-23.5, -46.6);
		await(() -> "Sua sessão expirou. Entre novamente no aplicativo.".equals(ShadowToast.getTextOfLatestToast()));
		// That refusal clears the user cache, and no call is stored.
		assertNull(UserCacheController.getUserCache(app));
		assertTrue(stub.calls(userId).isEmpty());
	}
}
