package br.com.zalrevio.grampsecurity.util;

import android.app.Activity;
import android.content.Intent;

import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.cache.CacheController;

public class SessionUtils {

	/**
	 * Clears every cache and opens the login screen as a new task.
	 */
	public static void logout(Activity activity) {
		CacheController.clearCache(activity);

		Intent intent = new Intent(activity, LoginActivity.class);
		// CLEAR_TASK empties the back stack, so back from login cannot return to a logged-in
		// screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
