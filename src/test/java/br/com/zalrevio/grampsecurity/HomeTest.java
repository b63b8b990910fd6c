/*
 * Checks HomeActivity on start and on taps. Each menu entry starts its screen, the audio entry
 * shows an AudioDialog, and a refused session seed goes through a dialog to LoginActivity with the
 * cache cleared. With no location provider a settings prompt appears, and the panic button needs a
 * connection. Providers are set with enableLocation before the activity is built, because the
 * prompt already shows right after setup. The last test checks that the location listener
 * registered while the screen is alive is removed when it is destroyed.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import br.com.zalrevio.grampsecurity.activity.AboutActivity;
import br.com.zalrevio.grampsecurity.activity.ComplaintActivity;
import br.com.zalrevio.grampsecurity.activity.ConfigurationActivity;
import br.com.zalrevio.grampsecurity.activity.HistoryActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.activity.PhotoCaptureActivity;
import br.com.zalrevio.grampsecurity.activity.ProfileActivity;
import br.com.zalrevio.grampsecurity.activity.VideoRecorderActivity;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.dialog.AudioDialog;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home starts every screen, logs out on a dead session and asks for the location. */
public class HomeTest extends AppTest {

	private HomeActivity home() {
		// setup runs create, start and resume, so the start-up checks run inside this call.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private void assertStarts(HomeActivity home, int entry, Class<?> screen) {
		home.findViewById(entry).performClick();
		// Only the class name of the started intent is compared; its extras are not checked.
		assertEquals(screen.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void entriesStartEveryScreen() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.NETWORK_PROVIDER);
		HomeActivity home = home();
		AtomicBoolean checked = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order. Waiting for this marker therefore
		// lets any start-up task queued before it finish first.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> checked.set(true));
		await(checked::get);
		// Idling then runs the main-thread work those tasks posted, so a refused session would
		// already show its dialog.
		idle();
		// No dialog and no started screen: a valid session passes without any visible reaction.
		assertNull(dialogTitle());
		assertNull(nextStarted(home));
		assertStarts(home, R.id.home_activity_linear_layout_photo, PhotoCaptureActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_video, VideoRecorderActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_text, ComplaintActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_profile, ProfileActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_history, HistoryActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_configuration, ConfigurationActivity.class);
		assertStarts(home, R.id.home_activity_linear_layout_about, AboutActivity.class);
		home.findViewById(R.id.home_activity_linear_layout_audio).performClick();
		// The audio entry shows a dialog on the home screen instead of starting an activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AudioDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/** validarSeed answers 8 to a seed replaced by a newer log-in, 9 to an unknown user; no user at all logs out at once. */
	@Test
	public void deadSessionLogsOut() throws Exception {
		enableLocation(LocationManager.NETWORK_PROVIDER);
		String email = loggedInUser();
		// Logging in again gives the account a new seed, which makes the cached one stale.
		new UserBO().login(app, email, Md5Utils.passwordMd5("Senha123"));
		assertLogsOut("Sessão encerrada");
		// A cache built from values the server has no user for gets the other refusal.
		UserCacheController.setUserCache(app, 9999, 1, 9999, "semente");
		assertLogsOut("Usuário não encontrado");
		// After assertLogsOut has cleared the cache, no user is left, so home goes to login at
		// once without a dialog.
		HomeActivity home = home();
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	private void assertLogsOut(String title) {
		HomeActivity home = home();
		await(() -> title.equals(dialogTitle()));
		// Nothing is started until the dialog is confirmed.
		assertNull(nextStarted(home));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNull(UserCacheController.getUserCache(app));
	}

	@Test
	public void noProviderAsksForLocation() throws Exception {
		loggedInUser();
		// Passing null enables no provider.
		enableLocation(null);
		HomeActivity home = home();
		assertEquals(app.getString(R.string.location), dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(home).getAction());
		home.findViewById(R.id.home_activity_image_view_panic).performClick();
		// With still no provider, panic shows the same prompt again instead of starting the
		// countdown.
		assertEquals(app.getString(R.string.location), dialogTitle());
	}

	@Test
	public void panicWithoutConnection() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.GPS_PROVIDER);
		HomeActivity home = home();
		// The network is removed only after setup, so only the panic tap sees the missing
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.home_activity_image_view_panic).performClick();
		assertEquals(app.getString(R.string.without_connection_server), dialogTitle());
	}

	@Test
	public void closedBeforeAFixStopsAskingForIt() throws Exception {
		loggedInUser();
		enableLocation(LocationManager.NETWORK_PROVIDER);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// While the screen is alive, exactly one listener asks for location updates.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		home.pause().stop().destroy();
		// Destroying the screen before any fix arrives removes that listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
