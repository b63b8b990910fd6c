/*
 * Fills LoginActivity's fields, clicks login and checks the outcome. A good login finishes the
 * screen, starts HomeActivity and caches the id and seed the server holds. Empty fields and a
 * malformed e-mail are refused with a toast before any dialog can appear, while a wrong password
 * or a stopped server shows a dialog and keeps the screen. Tests that register a user with
 * loggedInUser clear the cache first, so the login starts from no cached user.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.cache.CacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.to.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/** The login form, `login` with the MD5 password, and its refusals. */
public class LoginTest extends AppTest {

	private LoginActivity login(String email, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_activity_edit_text_email)).setText(email);
		((EditText) activity.findViewById(R.id.login_activity_edit_text_password)).setText(password);
		// Each call builds a new screen, so the refusals below run on separate activities while
		// the latest toast is compared.
		activity.findViewById(R.id.login_activity_button_login).performClick();
		return activity;
	}

	private static String dialogMessage() {
		// String.valueOf turns a missing message into the text "null" instead of failing here.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void residentLogsInAndHomeOpens() throws Exception {
		String email = loggedInUser();
		CacheController.clearCache(app);
		// Spaces around the e-mail still log in, so the field is trimmed before it is checked.
		LoginActivity activity = login(" " + email + " ", "Senha123");
		// The screen finishes only after the server has accepted the login.
		await(activity::isFinishing);
		assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		WebServiceStub.User resident = stub.userByEmail(email);
		User cached = UserCacheController.getUserCache(app);
		assertEquals(resident.id, (int) cached.getUser_id());
		assertEquals(resident.seed, cached.getSeed());
	}

	@Test
	public void formAndServerRefusalsKeepTheScreen() throws Exception {
		String email = loggedInUser();
		CacheController.clearCache(app);
		login("", "Senha123");
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		// A password made of a single space counts as empty, so that field is trimmed as well.
		login(email, " ");
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		// An address with no dot after the at sign fails the e-mail check.
		login("morador@exemplo", "Senha123");
		assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		// None of these refusals opened a dialog, so none of them got as far as a request.
		assertNull(ShadowDialog.getLatestDialog());

		// Only the first letter's case differs from the registered password, so its MD5 differs
		// and the server refuses it.
		LoginActivity activity = login(email, "senha123");
		assertEquals("Acesso negado", awaitDialogTitle());
		assertEquals("E-mail ou senha incorretos.", dialogMessage());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertNull(nextStarted(activity));
		// A refused login leaves the cache empty.
		assertNull(UserCacheController.getUserCache(app));
	}

	@Test
	public void noServerShowsWithoutConnection() {
		// With the server stopped, the request cannot connect.
		stub.stop();
		stub = null;
		LoginActivity activity = login("morador@exemplo.com.br", "Senha123");
		assertEquals(app.getString(R.string.without_connection_server), awaitDialogTitle());
		assertEquals(app.getString(R.string.check_your_connection), dialogMessage());
		assertTrue(!activity.isFinishing() && nextStarted(activity) == null);
	}
}
