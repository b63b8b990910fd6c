/*
 * Shows the cached user's profile for editing, lets the user change the password, and offers
 * logout. On creation the activity reads the user from UserCacheController and starts a chain of
 * background tasks. LoadProfile fetches the profile and fills the form, then starts LoadState,
 * which fills and selects the state spinner and starts LoadCity for that state's cities. The three
 * loaders share one progress dialog: LoadProfile shows it, and it is dismissed by whichever task
 * ends the chain or reports an error. Button clicks validate input on the UI thread and pass it to
 * AsyncUpdateProfile or AsyncUpdatePassword, whose results appear in dialogs; response numbers 8
 * or 9 end the session.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.CityBO;
import br.com.zalrevio.grampsecurity.bo.ProfileBO;
import br.com.zalrevio.grampsecurity.bo.StateBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.CityResponse;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.ProfileResponse;
import br.com.zalrevio.grampsecurity.response.StateResponse;
import br.com.zalrevio.grampsecurity.to.City;
import br.com.zalrevio.grampsecurity.to.State;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;
import br.com.zalrevio.grampsecurity.util.RegexUtils;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own click listener for the three buttons and the birth date field, and as the date
 * listener for the picker that fills that field.
 */
public class ProfileActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private EditText etRg;
    private EditText etName;
    private EditText etBorn;
    private EditText etEmail;
    private Button   btUpdateProfile;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private Button   btUpdatePassword;
    private Button   btLogout;
    private EditText etAddress;
    private Spinner  spCity;
    private Spinner  spState;
    /**
     * Shared by LoadProfile, LoadState and LoadCity: it is created in LoadProfile.onPreExecute and
     * dismissed by LoadCity when the chain finishes, or earlier by whichever loader shows an error
     * dialog.
     */
    private ProgressDialog loadProfileProgressDialog;
    /**
     * Cached user whose seed and id go with every request. It stays null when no cache exists;
     * onCreate then logs out, and the two update branches of onClick do nothing.
     */
    private User user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.profile_activity_toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected handles by
        // finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etRg = (EditText) findViewById(R.id.profile_activity_edit_text_rg);

        etName = (EditText) findViewById(R.id.profile_activity_edit_text_name);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();

                int editableLength = name.length();

                // Each failed check removes only the last character. Changing the Editable here
                // calls afterTextChanged again, so deletions repeat until the text holds only
                // letters, the listed accented letters and spaces, or is empty; typing "Ana1"
                // leaves "Ana".
                if (!(RegexUtils.isRegex("^[a-zA-ZáãàâêéèìîíòôõóùúçÁÃÀÂÊÉÈÌÎÍÒÔÕÓÙÚÇ ]*$", name)) && editableLength > 0) {
                    editable.delete(editableLength - 1, editableLength);
                }
            }
        });
        // Focus starts on the name field, as the first editable profile value.
        etName.requestFocus();

        etBorn = (EditText) findViewById(R.id.profile_activity_edit_text_born);
        // Tapping the field opens a DatePickerDialog through onClick, so the value normally comes
        // from onDateSet rather than from typing.
        etBorn.setOnClickListener(this);
        etBorn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String born = editable.toString();

                // Any text that is not exactly ten characters in day/month/year form is wiped, so
                // the field keeps only dates written whole, as onDateSet and LoadProfile write
                // them. "05/03/1990" stays, while "5/3/1990", with eight characters, is cleared.
                if (born.length() != 10 || !RegexUtils.isRegex("^(0?[1-9]|[12][0-9]|3[01])[\\/](0?[1-9]|1[012])[\\/]\\d{4}$", born)) {
                    editable.clear();
                }
            }
        });

        spCity = (Spinner) findViewById(R.id.profile_ativity_spinner_city);
        spState = (Spinner) findViewById(R.id.profile_ativity_spinner_state);
        // The state spinner is set only by LoadState from the profile's state and cannot be
        // changed here, so cities are always loaded for that state.
        spState.setEnabled(false);

        etAddress = (EditText) findViewById(R.id.profile_activity_edit_text_address);
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();

                int editableLength = name.length();

                // As with the name field, removing the last character triggers this watcher again.
                // Trailing characters keep being dropped while RegexUtils.isRegex rejects the text
                // against letters, an accented letter range, digits, period, comma, parentheses,
                // semicolon, hyphen and space.
                if (!(RegexUtils.isRegex("([A-Za-z\u00C0-\u00FA0-9.,();\\- ])+", name)) && editableLength > 0) {
                    editable.delete(editableLength - 1, editableLength);
                }
            }
        });

        etEmail = (EditText) findViewById(R.id.profile_activity_edit_text_email);

        btUpdateProfile = (Button) findViewById(R.id.profile_activity_button_ready);
        btUpdateProfile.setOnClickListener(this);

        etPassword = (EditText) findViewById(R.id.profile_activity_edit_text_password);
        etConfirmPassword = (EditText) findViewById(R.id.profile_activity_edit_text_confirm_password);

        btUpdatePassword = (Button) findViewById(R.id.profile_activity_button_alter_password);
        btUpdatePassword.setOnClickListener(this);

        btLogout = (Button) findViewById(R.id.profile_activity_button_logoff);
        btLogout.setOnClickListener(this);

        // Without a cached user no profile can be requested, so the else branch ends the session
        // instead.
        user = UserCacheController.getUserCache(this);

        if (user != null) {
            // Starts the LoadProfile, LoadState, LoadCity chain; each later task is created only
            // from the previous one's onPostExecute.
            LoadProfile loadProfile = new LoadProfile(this, user.getSeed(), user.getUser_id());
            loadProfile.execute();
        } else {
            SessionUtils.logout(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard through KeyboardUtils each time the screen pauses, with etRg as
        // the reference view.
        KeyboardUtils.hideKeyboard(this, etRg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The checks run in order: both fields filled, password strong enough, then both equal.
        // The first one that fails shows its own toast and stops the request.
        if (view.getId() == btUpdatePassword.getId()) {
            if (user != null) {
                String password = etPassword.getText().toString();
                String confirmPassword = etConfirmPassword.getText().toString();

                if (StringUtils.isNotBlank(password) && StringUtils.isNotBlank(confirmPassword)) {
                    // The lookaheads require at least eight characters, a lowercase letter (à to ú
                    // count), an uppercase letter (À to Ú count) and a digit. "Senha123" passes,
                    // while "senha123" fails because it has no uppercase letter.
                    if (RegexUtils.isRegex("(?=.{8,})(?=.*[a-zà-ú])(?=.*[A-ZÀ-Ú])(?=.*[0-9]).*", password)) {
                        if (StringUtils.equals(password, confirmPassword)) {
                            // Only the MD5 form from Md5Utils reaches the task; the plain text
                            // stays in the fields until a successful change clears them.
                            String passwordMd5 = Md5Utils.passwordMd5(password);
                            AsyncUpdatePassword asyncUpdatePassword = new AsyncUpdatePassword(this, user.getSeed(), user.getUser_id(), passwordMd5);
                            asyncUpdatePassword.execute();
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.passwords_must_be_equals), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.empty_passwords), Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == btUpdateProfile.getId()) {
            String name = etName.getText().toString();
            String born = etBorn.getText().toString();
            String address = etAddress.getText().toString();

            // cityId stays null when nothing is selected or the selection has id 0, like the
            // placeholder LoadCity inserts without internet. StringUtils.isNotBlank(null) is
            // false, so such a form is refused with the empty_profile toast.
            String cityId = null;
            City city = (City) spCity.getSelectedItem();

            if (city != null && city.getId() > 0) {
                cityId = String.valueOf(city.getId());
            }

            if (user != null) {
                // All four values must be non-blank; born is already constrained by its watcher to
                // a full dd/MM/yyyy date or empty.
                if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(born) && StringUtils.isNotBlank(address) && StringUtils.isNotBlank(cityId)) {
                    AsyncUpdateProfile asyncUpdateProfile = new AsyncUpdateProfile(this, user.getSeed(), user.getUser_id(), name, cityId, born, address);
                    asyncUpdateProfile.execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.empty_profile), Toast.LENGTH_LONG).show();
                }
            }
        } else if(view.getId() == btLogout.getId()){
            // Logout is always available, even when the profile failed to load and the editing
            // controls are disabled.
            SessionUtils.logout(this);
        } else if (view.getId() == etBorn.getId()) {
            // Starts from today and moves to the field's current date when DateUtils can parse it,
            // so the picker opens on the saved birthday; an empty or unparseable field leaves it
            // on today.
            Calendar birthdayCalendar = Calendar.getInstance();
            if(StringUtils.isNotBlank(etBorn.getText().toString())){
                Date birthdayDate = DateUtils.getPtBirthdayByString(etBorn.getText().toString());
                if(birthdayDate != null){
                    birthdayCalendar.setTime(birthdayDate);
                }
            }

            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month is passed
            // without adjustment.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * Returns the position of the first state whose id equals stateId, or 0 when none matches or
     * the list is empty, so the spinner then falls back to its first entry.
     */
    private int getStateIndex(List<State> states, int stateId){
        int index = 0;

        for(int i = 0; i < states.size(); i++){
            if(states.get(i).getId() == stateId){
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Same lookup as getStateIndex, over cities: the position of the first match, else 0.
     */
    private int getCityIndex(List<City> cities, int cityId){
        int index = 0;

        for(int i = 0; i < cities.size(); i++){
            if(cities.get(i).getId() == cityId){
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar birthday = Calendar.getInstance();
        birthday.set(Calendar.YEAR, year);
        birthday.set(Calendar.MONTH, month);
        birthday.set(Calendar.DAY_OF_MONTH, day);

        // The fixed dd/MM/yyyy pattern always gives ten characters, so the etBorn watcher keeps
        // the text instead of clearing it.
        etBorn.setText(new SimpleDateFormat("dd/MM/yyyy").format(birthday.getTime()));

        // Moves focus off the date field once a date is chosen, so tapping it again reopens the
        // picker through onClick.
        etPassword.requestFocus();
    }

    /**
     * Second step of the profile load: fetches all states, selects the profile's state, then
     * starts LoadCity with the same ids. It never shows the shared progress dialog, but dismisses
     * it when it reports an error, because LoadCity is then never started.
     */
    private class LoadState extends AsyncTask<Void, Void, StateResponse> {
        private Context context;
        private int stateId;
        private String cityId;
        private String title;
        private String message;
        private boolean noInternet = false;

        public LoadState(Context context, String stateId, String cityId) {
            this.context = context;
            // Parsed here on the UI thread; a stateId that is not a decimal integer makes
            // Integer.parseInt throw NumberFormatException before the task runs.
            this.stateId = Integer.parseInt(stateId);
            this.cityId = cityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected StateResponse doInBackground(Void... voids) {
            // title and message together mark a failure. They are set here on exceptions, or in
            // onPostExecute from the server's own text, and a dialog appears only when both are
            // non-blank.
            try {
                return new StateBO().getStates(context);
            } catch (WithoutInternetException ex) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
                // Marks the one case in which the dialog's OK button also finishes the activity.
                noInternet = true;
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            return null;
        }

        @Override
        protected void onPostExecute(StateResponse stateResponse) {
            super.onPostExecute(stateResponse);

            if(stateResponse != null) {
                // Success means getSucesso() is true and the response number is 1. Any other
                // response shows the server's title and message only if it sent both.
                if (stateResponse.getSucesso() && stateResponse.getNumber() == 1) {
                    List<State> states = stateResponse.getDados().getEstados();

                    ArrayAdapter<Object> stateSpinnerArrayAdapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, states.toArray());
                    stateSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spState.setAdapter(stateSpinnerArrayAdapter);

                    // Selection falls back to the first state when the profile's state id is not
                    // in the list.
                    spState.setSelection(getStateIndex(states, stateId));

                    // Chained only on success, so the city spinner stays empty when the states
                    // fail to load.
                    LoadCity loadCity = new LoadCity(context, String.valueOf(stateId), cityId);
                    loadCity.execute();
                } else if (StringUtils.isNotBlank(stateResponse.getTitle()) && StringUtils.isNotBlank(stateResponse.getMensagem())) {
                    title = stateResponse.getTitle();
                    message = stateResponse.getMensagem();
                }
            }

            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                loadProfileProgressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Only a missing connection closes the screen; server or other errors
                        // leave it open after OK.
                        if (noInternet) {
                            finish();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Last step of the profile load: fetches the cities of the given state, selects the profile's
     * city, and dismisses the shared progress dialog whatever the outcome.
     */
    private class LoadCity extends AsyncTask<Void, Void, CityResponse> {
        private Context context;
        private String stateId;
        private int cityId;
        private String title;
        private String message;
        private boolean noInternet = false;

        public LoadCity(Context context, String stateId, String cityId) {
            this.context = context;
            this.stateId = stateId;
            // Same rule as LoadState: cityId must be a decimal integer string, or Integer.parseInt
            // throws NumberFormatException.
            this.cityId = Integer.parseInt(cityId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CityResponse doInBackground(Void... voids) {
            try {
                return new CityBO().getCitys(context, stateId);
            } catch (WithoutInternetException ex) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
                noInternet = true;
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            return null;
        }

        @Override
        protected void onPostExecute(CityResponse cityResponse) {
            super.onPostExecute(cityResponse);

            // Dismissed before any branch because this task ends the loading chain, whether or not
            // it succeeded.
            loadProfileProgressDialog.dismiss();

            if (cityResponse != null) {
                if (cityResponse.getSucesso() && cityResponse.getNumber() == 1) {
                    List<City> cities = cityResponse.getDados().getCidades();

                    ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, cities.toArray());
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spCity.setAdapter(spinnerArrayAdapter);

                    // Falls back to the first city when the profile's city id is not in the list.
                    spCity.setSelection(getCityIndex(cities, cityId));
                } else if (StringUtils.isNotBlank(cityResponse.getTitle()) && StringUtils.isNotBlank(cityResponse.getMensagem())) {
                    title = cityResponse.getTitle();
                    message = cityResponse.getMensagem();
                }
            }

            // Without a connection the spinner gets a single placeholder City with id 0. onClick
            // treats id 0 as no city, so the profile cannot be saved until cities load.
            if (noInternet) {
                City citySelectCategory = new City();
                citySelectCategory.setId(0);
                citySelectCategory.setName(getResources().getString(R.string.select_city));

                List<City> cityAllList = new ArrayList<City>();
                cityAllList.add(citySelectCategory);

                ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, cityAllList.toArray());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spCity.setAdapter(spinnerArrayAdapter);
            }

            // Unlike LoadState, acknowledging this dialog leaves the activity open, even without
            // internet.
            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * First step of the profile load: shows the shared progress dialog, fetches the profile, fills
     * the form and starts LoadState with the profile's state and city.
     */
    private class LoadProfile extends AsyncTask<Void, Void, ProfileResponse> {
        private Activity activity;
        private String seed;
        private String title;
        private String message;
        private Integer user_id;
        /**
         * Set to false only on WithoutInternetException. In that case onPostExecute disables the
         * profile editing controls and leaves password change and logout usable.
         */
        private boolean hasInternet = true;


        public LoadProfile(Activity activity, String seed, Integer user_id) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Kept in the activity field rather than locally, so LoadState or LoadCity can dismiss
            // it later in the chain.
            loadProfileProgressDialog = ProgressDialog.show(this.activity, null, getResources().getString(R.string.wait));
        }

        @Override
        protected ProfileResponse doInBackground(Void... voids) {
            try {
                return new ProfileBO().getProfile(this.activity, seed, user_id);
            } catch (WithoutInternetException ex) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
                hasInternet = false;
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final ProfileResponse profileResponse) {
            super.onPostExecute(profileResponse);

            if (profileResponse != null) {
                // The same success rule as the other loaders applies: getSucesso() true and
                // response number 1.
                if (profileResponse.getSucesso() && profileResponse.getNumber() == 1) {


                    etName.setText(profileResponse.getDados().getPerfil().getNome());
                    etRg.setText(profileResponse.getDados().getPerfil().getRg());

                    // The server's date is parsed by DateUtils and rewritten as dd/MM/yyyy, the
                    // only form the etBorn watcher keeps.
                    Date bornDate = DateUtils.getEnBirthdayByString(profileResponse.getDados().getPerfil().getData_nascimento());

                    String born = new SimpleDateFormat("dd/MM/yyyy").format(bornDate);
                    etBorn.setText(born);

                    etEmail.setText(profileResponse.getDados().getPerfil().getEmail());
                    etAddress.setText(profileResponse.getDados().getPerfil().getEndereco());

                    // The state and city come as strings and are turned into integers by the
                    // LoadState and LoadCity constructors.
                    LoadState loadState = new LoadState(this.activity, profileResponse.getDados().getPerfil().getEstado(), profileResponse.getDados().getPerfil().getCidade());
                    loadState.execute();
                } else if (StringUtils.isNotBlank(profileResponse.getTitle()) && StringUtils.isNotBlank(profileResponse.getMensagem())) {
                    title = profileResponse.getTitle();
                    message = profileResponse.getMensagem();
                }
            }

            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                // On error the chain stops here, so this task dismisses the dialog itself; on
                // success the dialog stays up for LoadState and LoadCity.
                loadProfileProgressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (profileResponse != null) {
                            // Response numbers 8 and 9 end the session once the user confirms the
                            // dialog; other failures keep the screen open.
                            if (profileResponse.getNumber() == 8 || profileResponse.getNumber() == 9) {
                                SessionUtils.logout(activity);
                            }
                        }
                    }
                });
                builder.create().show();
            }

            // Nothing in this activity re-enables these controls, so the screen stays limited to
            // password change and logout.
            if (!hasInternet) {
                etName.setEnabled(false);
                etBorn.setEnabled(false);
                etAddress.setEnabled(false);
                btUpdateProfile.setEnabled(false);
                spCity.setEnabled(false);
                btUpdatePassword.requestFocus();
            }
        }
    }

    /**
     * Sends the edited name, city id, birth date and address with the user's seed and id. A title
     * and message from the server replace any local ones and are shown in a dialog.
     */
    private class AsyncUpdateProfile extends AsyncTask<Void, Void, GenericResponse> {
        private Activity activity;
        private String seed;
        private String name;
        private String cityId;
        private String born;
        private String address;
        private Integer user_id;
        private String title;
        private String message;
        private ProgressDialog progressDialog;

        public AsyncUpdateProfile(Activity activity, String seed, Integer user_id, String name, String cityId, String born, String address) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
            this.name = name;
            this.cityId = cityId;
            this.born = born;
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Its own dialog, separate from the shared loading one, and dismissed first in
            // onPostExecute so the two dialogs do not overlap.
            progressDialog = ProgressDialog.show(this.activity, null, getResources().getString(R.string.wait));
        }

        @Override
        protected GenericResponse doInBackground(Void... voids) {
            try {
                return new ProfileBO().updateProfile(this.activity, seed, user_id, name, cityId, born, address);
            } catch (WithoutInternetException ex) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);

            progressDialog.dismiss();

            // The server's text is used whenever it sends both title and message, whatever the
            // outcome, so confirmations and errors share the same dialog.
            if (genericResponse != null && StringUtils.isNotBlank(genericResponse.getTitle()) && StringUtils.isNotBlank(genericResponse.getMensagem())) {
                title = genericResponse.getTitle();
                message = genericResponse.getMensagem();
            }

            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (genericResponse != null) {
                            // As in LoadProfile, numbers 8 and 9 log out after the user confirms.
                            if (genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9) {
                                SessionUtils.logout(activity);
                            }
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Sends the already hashed password with the user's seed and id, and reports the outcome in a
     * dialog built the same way as AsyncUpdateProfile's.
     */
    private class AsyncUpdatePassword extends AsyncTask<Void, Void, GenericResponse> {
        private Activity activity;
        private String seed;
        private Integer user_id;
        private String password;
        private String title;
        private String message;
        private ProgressDialog progressDialog;


        public AsyncUpdatePassword(Activity activity, String seed, Integer user_id, String password) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(this.activity, null, getResources().getString(R.string.wait));
        }

        @Override
        protected GenericResponse doInBackground(Void... voids) {
            try {
                return new ProfileBO().updatePassword(this.activity, seed, user_id, password);
            } catch (WithoutInternetException ex) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);

            progressDialog.dismiss();

            if (genericResponse != null && StringUtils.isNotBlank(genericResponse.getTitle()) && StringUtils.isNotBlank(genericResponse.getMensagem())) {
                title = genericResponse.getTitle();
                message = genericResponse.getMensagem();
            }

            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (genericResponse != null) {
                            // Numbers 8 and 9 end the session, as in the other tasks.
                            if ((genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9)) {
                                SessionUtils.logout(activity);
                            }

                            // Number 1, the code the loaders treat as success, clears both
                            // password fields after confirmation; other outcomes keep the typed
                            // text so it can be corrected.
                            if (genericResponse.getNumber() == 1) {
                                etPassword.setText("");
                                etConfirmPassword.setText("");
                            }
                        }
                    }
                });
                builder.create().show();
            }
        }
    }
}
