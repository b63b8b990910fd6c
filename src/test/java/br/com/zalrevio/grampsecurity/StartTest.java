/*
 * Starts SplashActivity, waits until it finishes, and returns the class name of the activity it
 * launched. With no cached user the launched activity is LoginActivity; after loggedInUser it is
 * HomeActivity.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher waits 2 s and opens Login without a cached user, Home with one. */
public class StartTest extends AppTest {

	private String start() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash hands over only after its delay, so the test waits for it to finish rather
		// than reading the next intent right away.
		await(() -> splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		System.out.println("Screen reached: " + next.getComponent().getShortClassName());
		return next.getComponent().getClassName();
	}

	@Test
	public void freshStartOpensLogin() {
		assertEquals(LoginActivity.class.getName(), start());
	}

	@Test
	public void cachedUserOpensHome() throws Exception {
		loggedInUser();
		assertEquals(HomeActivity.class.getName(), start());
	}
}
