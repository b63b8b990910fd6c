package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.CacheController;
import br.com.zalrevio.grampsecurity.response.UserResponse;
import br.com.zalrevio.grampsecurity.util.Md5Utils;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebServiceStub;

/** Base of the tests: the stand-in web service on the app's port, a clean app, and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so every test in a class shares it. It is stopped after the class so the port is
	 * free for the next class.
	 */
	protected static WebServiceStub stub;
	/**
	 * The stub lives across the tests of a class, so each registration takes a new, never repeated
	 * e-mail.
	 */
	private static final AtomicInteger users = new AtomicInteger();

	protected Application app;

	@AfterClass
	public static void stopStub() {
		if (stub != null) {
			stub.stop();
			stub = null;
		}
	}

	/** Starts the stand-in on the port of the app's web_service_url setting, once a class. */
	@Before
	public void cleanApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (stub == null) {
			stub = new WebServiceStub();
			// The port comes from the app's own configured URL, so the app reaches the stub
			// without any change.
			stub.start(Uri.parse(ApplicationProperties.getWebServiceURL(app)).getPort());
		}
		// Cached data and the static media paths outlive a test in the same JVM. Without clearing
		// them, one test's user or attachment would show up in the next.
		CacheController.clearCache(app);
		ResourceUtils.imagePath = null;
		ResourceUtils.videoPath = null;
		ResourceUtils.audioPath = null;
	}

	@After
	public void settle() {
		// Runs what a test left on the main looper so it cannot spill into the next test.
		idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	protected static void await(BooleanSupplier condition) {
		// Gives up after 30 s with a failed assert, not a hung build.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// moves the looper's clock on, and gives the background threads real time
			SystemClock.sleep(20);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a new resident with the app's own BO and logs them in; returns the e-mail. */
	protected String loggedInUser() throws Exception {
		String email = "morador" + users.incrementAndGet() + "@exemplo.com.br";
		String password = Md5Utils.passwordMd5("Senha123");
		new UserBO().addUser(app, "Maria Silva", "101", "1", email, "12345678", "1980-05-20", "Rua A, 10", password);
		UserResponse login = new UserBO().login(app, email, password);
		// Stores the login answer's id, type, recipient and seed in the user cache, which later
		// helpers read back.
		br.com.zalrevio.grampsecurity.cache.UserCacheController.setUserCache(app, login.getDados().getUser_id(), login.getDados().getTipo(), login.getDados().getDestinatario(), login.getDados().getSeed());
		return email;
	}

	protected static void enableLocation(String provider) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// At most one provider ends up enabled, and null disables both.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, LocationManager.GPS_PROVIDER.equals(provider));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, LocationManager.NETWORK_PROVIDER.equals(provider));
	}

	/** The device's fix, as the network provider reports it. */
	protected static void simulateLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	/** The title of the dialog shown last, or null. */
	protected static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed alert counts as none, so a closed dialog's title never matches.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
		}
		return null;
	}

	/** Waits until an alert other than a wait (progress) dialog shows, and returns its title. */
	protected static String awaitDialogTitle() {
		// ProgressDialog is an AlertDialog too. Without the exclusion, the wait dialog's title
		// would be returned.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return dialogTitle();
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the click's effects, such as dismiss and finish, before the test checks them.
		idle();
	}

	protected static Intent nextStarted(Activity activity) {
		// Takes the intent off the queue, so a second call returns the next one or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
