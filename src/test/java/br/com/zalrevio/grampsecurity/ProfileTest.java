/*
 * Exercises ProfileActivity for a logged-in user against the test web service, whose user record
 * is read through `stub.userByEmail` to set what the screen loads and to check what the screen
 * sent. openLoaded waits until the city spinner has items, which marks that the profile and its
 * lists have arrived. The tests cover the prefilled form and an update, the password rules and a
 * change, the log-out button, and a session cut short when another login replaces the seed.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.activity.ProfileActivity;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/** `perfil` with state and city preselected, `atualizar`, `alterarSenha`, and log out. */
public class ProfileTest extends AppTest {

	/**
	 * Set by open(); spinner, field, changePassword and assertLoggedOut all read it, so open or
	 * openLoaded must run first in each test.
	 */
	private ProfileActivity activity;

	private void open() {
		activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	private void openLoaded() {
		open();
		// Loading is asynchronous, so the form is only complete once the city list has at least
		// one item.
		await(() -> spinner(R.id.profile_ativity_spinner_city).getCount() > 0);
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private String changePassword(String password, String confirmation) {
		field(R.id.profile_activity_edit_text_password).setText(password);
		field(R.id.profile_activity_edit_text_confirm_password).setText(confirmation);
		activity.findViewById(R.id.profile_activity_button_alter_password).performClick();
		// Returns the latest toast of the run; a click that shows no toast still returns an older
		// toast's text, which is why the successful change is checked by its dialog instead.
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertLoggedOut() {
		// A logged-out state means all three of these hold: no cached user, LoginActivity as the
		// next started screen, and the profile finishing.
		assertNull(UserCacheController.getUserCache(app));
		Intent login = nextStarted(activity);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void profileIsShownAndUpdated() throws Exception {
		String email = loggedInUser();
		// the service's record: a state and city that are not first in their lists
		WebServiceStub.User resident = stub.userByEmail(email);
		// The record is changed before the screen opens, so the spinners must select ids 3 and 302
		// by value; the test expects them to show as São Paulo and Campinas.
		resident.estado = "3";
		resident.cidade = "302";
		openLoaded();
		assertEquals("Maria Silva", text(activity, R.id.profile_activity_edit_text_name));
		assertEquals("12345678", text(activity, R.id.profile_activity_edit_text_rg));
		// The screen shows the birth date as dd/MM/yyyy, while the record holds yyyy-MM-dd, as the
		// update's expected "1981-06-21" shows.
		assertEquals("20/05/1980", text(activity, R.id.profile_activity_edit_text_born));
		assertEquals(email, text(activity, R.id.profile_activity_edit_text_email));
		assertEquals("Rua A, 10", text(activity, R.id.profile_activity_edit_text_address));
		assertEquals("São Paulo", spinner(R.id.profile_ativity_spinner_state).getSelectedItem().toString());
		assertEquals("Campinas", spinner(R.id.profile_ativity_spinner_city).getSelectedItem().toString());

		field(R.id.profile_activity_edit_text_name).setText("Maria Conceição Ávila");
		field(R.id.profile_activity_edit_text_address).setText("Rua B, 20");
		activity.findViewById(R.id.profile_activity_edit_text_born).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1980, picker.getDatePicker().getYear());
		// DatePicker months start at 0, so month 5 is June and the record must end up with
		// "1981-06-21".
		picker.updateDate(1981, 5, 21);
		clickDialogButton(DatePickerDialog.BUTTON_POSITIVE);
		// Position 2 in the city list becomes city id "303" in the record; the state stays "3"
		// because the service derives it from the city.
		spinner(R.id.profile_ativity_spinner_city).setSelection(2);
		activity.findViewById(R.id.profile_activity_button_ready).performClick();
		assertEquals("Perfil atualizado", awaitDialogTitle());
		assertEquals("Maria Conceição Ávila|303|3|1981-06-21|Rua B, 20",
				String.join("|", resident.nome, resident.cidade, resident.estado, resident.nascimento, resident.endereco));
	}

	@Test
	public void passwordRulesThenNewPasswordLogsIn() throws Exception {
		String email = loggedInUser();
		openLoaded();
		// The rules are checked in this order: an empty field first, then strength ("nova1234",
		// with no capital letter, is refused while "Nova1234" passes), then equality.
		assertEquals(app.getString(R.string.empty_passwords), changePassword("", "Nova1234"));
		assertEquals(app.getString(R.string.invalid_password), changePassword("nova1234", "nova1234"));
		assertEquals(app.getString(R.string.passwords_must_be_equals), changePassword("Nova1234", "Nova1235"));
		changePassword("Nova1234", "Nova1234");
		assertEquals("Senha alterada", awaitDialogTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After the confirmation dialog is dismissed, the password field is expected to be
		// cleared.
		assertEquals("", text(activity, R.id.profile_activity_edit_text_password));
		// Number 1 is a successful login and 2 a refusal, so the new password works and the old
		// "Senha123" no longer does.
		assertEquals(1, new UserBO().login(app, email, Md5Utils.passwordMd5("Nova1234")).getNumber());
		assertEquals(2, new UserBO().login(app, email, Md5Utils.passwordMd5("Senha123")).getNumber());
	}

	@Test
	public void logOutButtonClearsTheCacheAndOpensLogin() throws Exception {
		loggedInUser();
		openLoaded();
		activity.findViewById(R.id.profile_activity_button_logoff).performClick();
		assertLoggedOut();
	}

	@Test
	public void staleSeedEndsTheSession() throws Exception {
		String email = loggedInUser();
		// This login makes the service issue a new seed, so the seed cached by loggedInUser no
		// longer yields a valid token, and opening the profile must end the session.
		new UserBO().login(app, email, Md5Utils.passwordMd5("Senha123"));
		open();
		assertEquals("Sessão encerrada", awaitDialogTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertLoggedOut();
	}
}
