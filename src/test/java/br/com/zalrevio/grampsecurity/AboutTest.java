/*
 * Logs a new resident in, taps Home's about entry, builds the about screen from the intent that
 * tap started, and checks that the text gathered from its views holds the app name and both
 * expected phrases.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.activity.AboutActivity;
import br.com.zalrevio.grampsecurity.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Home's about entry shows the app's name and what it is for. */
public class AboutTest extends AppTest {

	/**
	 * Walks the view tree depth first in child order and returns the text of every TextView, one
	 * per line; any other leaf view adds an empty string.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void showsWhatTheAppIs() throws Exception {
		loggedInUser();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_activity_linear_layout_about).performClick();
		Activity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(home)).setup().get();
		String shown = texts(about.findViewById(android.R.id.content));
		// Passing the gathered text as the message shows everything on screen when the check
		// fails.
		assertTrue(shown, shown.contains(about.getString(R.string.app_name)));
		assertTrue(shown, shown.contains("denúncias") && shown.contains("alerta de pânico"));
	}
}
