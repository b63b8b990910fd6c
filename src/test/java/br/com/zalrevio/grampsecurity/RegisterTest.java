/*
 * Tests RegisterActivity, reached through Login's register button. It checks that the state and
 * city spinners are filled from the test web service, the input filters and the order of the
 * form's checks, a successful registration that opens Home, and a refusal for an e-mail already in
 * use. The first test stops the service partway through to show that cities already fetched for a
 * state are reused, while a state not yet fetched fails with a dialog.
 */
package br.com.zalrevio.grampsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.zalrevio.grampsecurity.activity.HomeActivity;
import br.com.zalrevio.grampsecurity.activity.LoginActivity;
import br.com.zalrevio.grampsecurity.activity.RegisterActivity;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/** States and cities from the service, the form's filters and rules, and `cadastrar`. */
public class RegisterTest extends AppTest {

	/**
	 * The cities of the state at spinner position 1, with the placeholder first, joined by "|" as
	 * cities() returns them.
	 */
	private static final String MG = "Selecione a cidade|Belo Horizonte|Uberlândia|Juiz de Fora";

	private RegisterActivity activity;

	private void open() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_activity_button_register).performClick();
		Intent intent = nextStarted(login);
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// The state spinner starts with only its placeholder, so a count above 1 means the states
		// have arrived.
		await(() -> spinner(R.id.register_ativity_spinner_state).getCount() > 1);
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void chooseState(int position) {
		spinner(R.id.register_ativity_spinner_state).setSelection(position);
		// The selection listener's work is queued, so it must be allowed to run before the city
		// spinner is read.
		idle();
	}

	private String cities() {
		Spinner city = spinner(R.id.register_ativity_spinner_city);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < city.getCount(); i++) {
			names.add(String.valueOf(city.getItemAtPosition(i)));
		}
		return String.join("|", names);
	}

	private String ready() {
		activity.findViewById(R.id.register_ativity_button_ready).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void citiesAreLoadedOncePerState() {
		open();
		Spinner state = spinner(R.id.register_ativity_spinner_state);
		Spinner city = spinner(R.id.register_ativity_spinner_city);
		assertEquals("Selecione o estado", state.getItemAtPosition(0).toString());
		assertEquals("São Paulo", state.getItemAtPosition(3).toString());
		// Four items: the placeholder plus three states.
		assertEquals(4, state.getCount());
		// Cities stay disabled until a state is chosen and its cities are loaded.
		assertFalse(city.isEnabled());
		chooseState(1);
		await(city::isEnabled);
		assertEquals(MG, cities());
		chooseState(2);
		await(() -> cities().contains("Niterói"));

		// without the service, the state loaded before still gets its cities, a new one does not
		stub.stop();
		stub = null;
		chooseState(1);
		// State 1's cities reappear with no service, so they come from the first load; no dialog
		// is expected either.
		assertEquals(MG, cities());
		assertTrue(city.isEnabled());
		assertNull(dialogTitle());
		// State 3 was never loaded, so the choice fails with the no-connection dialog and leaves
		// only the placeholder in a disabled spinner.
		chooseState(3);
		assertEquals(app.getString(R.string.without_connection_server), awaitDialogTitle());
		assertEquals("Selecione a cidade", cities());
		assertFalse(city.isEnabled());
	}

	@Test
	public void formRulesThenRegistrationAndTheSameEmailRefused() {
		open();
		EditText name = field(R.id.register_ativity_edit_text_name);
		EditText address = field(R.id.register_ativity_edit_text_address);
		EditText born = field(R.id.register_ativity_edit_text_born);
		name.setText("Conceição Úrsula");
		assertEquals("Conceição Úrsula", name.getText().toString());
		name.setText("José da Silva");
		// The name filter accepts accented letters but rejects the digit, so the appended "7" is
		// dropped.
		name.append("7");
		assertEquals("José da Silva", name.getText().toString());
		address.setText("Rua das Flores, 120 - apto. 3");
		// The address filter keeps digits, commas, hyphens and periods but drops "#".
		address.append("#");
		assertEquals("Rua das Flores, 120 - apto. 3", address.getText().toString());
		born.setText("1980-05-20");
		// Typed text is rejected in the date field, so the date can only come from the picker.
		assertEquals("", born.getText().toString());
		field(R.id.register_ativity_edit_text_rg).setText("MG1234567");
		field(R.id.register_ativity_edit_text_email).setText("jose@exemplo");
		field(R.id.register_ativity_edit_text_password).setText("senha123");
		field(R.id.register_ativity_edit_text_confirm_password).setText("senha123");
		// The date and the city are still empty, so the empty-fields check fires before the e-mail
		// and password checks.
		assertEquals(app.getString(R.string.empty_fields), ready());

		born.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is May, because DatePicker months start at 0; the field shows "20/05/1980" and
		// the service later receives "1980-05-20".
		picker.updateDate(1980, 4, 20);
		clickDialogButton(DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("20/05/1980", born.getText().toString());
		chooseState(1);
		await(spinner(R.id.register_ativity_spinner_city)::isEnabled);
		// Position 2 of state 1's cities is sent as city "102".
		spinner(R.id.register_ativity_spinner_city).setSelection(2);
		// Each fix exposes the next check, in this order: e-mail format, password strength
		// ("senha123" has no capital letter), equal passwords, accepted terms. No screen may start
		// while any of them fails.
		assertEquals(app.getString(R.string.invalid_email), ready());
		field(R.id.register_ativity_edit_text_email).setText("jose@exemplo.com.br");
		assertEquals(app.getString(R.string.invalid_password), ready());
		field(R.id.register_ativity_edit_text_password).setText("Senha123");
		assertEquals(app.getString(R.string.passwords_must_be_equals), ready());
		field(R.id.register_ativity_edit_text_confirm_password).setText("Senha123");
		assertEquals(app.getString(R.string.you_need_accept_terms_of_use), ready());
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// Clicking the terms text is what lets the next ready() go through.
		activity.findViewById(R.id.register_ativity_text_view_terms).performClick();
		ready();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		WebServiceStub.User resident = stub.userByEmail("jose@exemplo.com.br");
		assertEquals(resident.id, (int) UserCacheController.getUserCache(app).getUser_id());
		// The service must hold the MD5 of the password, not the typed text, and the state id "1"
		// matching the chosen city.
		assertEquals("José da Silva|102|1|MG1234567|1980-05-20|Rua das Flores, 120 - apto. 3|" + Md5Utils.passwordMd5("Senha123"),
				String.join("|", resident.nome, resident.cidade, resident.estado, resident.rg, resident.nascimento, resident.endereco, resident.senha));

		// The screen is still open, so a second send with the same e-mail gets the service's
		// refusal title, and after the dialog no new screen is started.
		ready();
		assertEquals("E-mail já cadastrado", awaitDialogTitle());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(nextStarted(activity));
	}
}
