/*
 * Collects a new user's registration data, checks it and sends it to the server through three
 * background tasks. onCreate wires input filters and starts LoadState, which fills the state
 * spinner with a placeholder of id 0 ahead of the server's states. Choosing a real state either
 * reuses that state's cities from loadedCities or runs LoadCity, which fetches, caches and shows
 * them. The ready button runs a chain of checks in onClick and, when all pass, starts AsyncAddUser
 * with an MD5 password and a yyyy-MM-dd birth date. A successful registration stores the user
 * through UserCacheController and opens HomeActivity on a cleared task; failures show a dialog
 * when both a title and a message are known.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.CityBO;
import br.com.zalrevio.grampsecurity.bo.StateBO;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.CityResponse;
import br.com.zalrevio.grampsecurity.response.StateResponse;
import br.com.zalrevio.grampsecurity.response.UserResponse;
import br.com.zalrevio.grampsecurity.to.City;
import br.com.zalrevio.grampsecurity.to.State;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.EmailUtils;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;
import br.com.zalrevio.grampsecurity.util.RegexUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is its own click listener for four views and the date picker's callback, so onClick
 * and onDateSet hold that logic.
 */
public class RegisterActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Kept so that the anonymous listeners and the inner tasks can build adapters and dialogs with
     * the activity as their Context.
     */
    private Context context;

    private EditText etRg;
    private EditText etName;
    private EditText etBorn;
    private Spinner spState;
    private Spinner spCity;
    private EditText etAddress;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private CheckBox cbTerms;
    private TextView tvTerms;
    /**
     * Root layout of the form; tapping empty space on it hides the soft keyboard in onClick.
     */
    private LinearLayout llRegister;
    private Button btReady;
    // cities already loaded, keyed by state id
    private SparseArray<List<City>> loadedCities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.register_activity_toolbar); // Attaching the layout to the toolbar
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call
        // The up arrow this shows is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        etRg = (EditText) findViewById(R.id.register_ativity_edit_text_rg);

        etName = (EditText) findViewById(R.id.register_ativity_edit_text_name);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                int length = name.length();
                // When RegexUtils.isRegex rejects the whole name, only the last character is
                // removed, so typing "Ana1" leaves "Ana". The length test skips the empty field,
                // where delete(-1, 0) would be out of range.
                if ((!RegexUtils.isRegex("^[a-zA-Z\u00e1\u00e3\u00e0\u00e2\u00ea\u00e9\u00e8\u00ec\u00ee\u00ed\u00f2\u00f4\u00f5\u00f3\u00f9\u00fa\u00e7\u00c1\u00c3\u00c0\u00c2\u00ca\u00c9\u00c8\u00cc\u00ce\u00cd\u00d2\u00d4\u00d5\u00d3\u00d9\u00da\u00c7 ]*$", name)) && length > 0) {
                    s.delete(length - 1, length);
                }
            }
        });

        etBorn = (EditText) findViewById(R.id.register_ativity_edit_text_born);
        // A tap opens the date picker in onClick, which is how this field gets a value the watcher
        // below keeps.
        etBorn.setOnClickListener(this);
        etBorn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String born = s.toString();
                // Text that is not exactly 10 characters in day/month/year form is cleared, so
                // "05/03/1990" stays while "5/3/1990" (8 characters) or a partly typed date is
                // wiped. Values from onDateSet use dd/MM/yyyy and so pass.
                if ((born.length() != 10) || (!RegexUtils.isRegex("^(0?[1-9]|[12][0-9]|3[01])[\\/](0?[1-9]|1[012])[\\/]\\d{4}$", born))) {
                    s.clear();
                }
            }
        });

        spState = (Spinner) findViewById(R.id.register_ativity_spinner_state);
        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the spinner itself rather than from position, so it is the
                // same State object the adapter holds.
                State state = (State) spState.getSelectedItem();
                if (state != null) {
                    // Id 0 is the placeholder that LoadState puts first; choosing it resets the
                    // city spinner to a single disabled placeholder, so no city of the previously
                    // chosen state stays selectable.
                    if (state.getId() == 0) {
                        City citySelectCategory = new City();
                        citySelectCategory.setId(0);
                        citySelectCategory.setName(getResources().getString(R.string.select_city));

                        List<City> cityAllList = new ArrayList<>();
                        cityAllList.add(citySelectCategory);

                        ArrayAdapter<Object> citySpinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cityAllList.toArray());
                        citySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                        spCity.setAdapter(citySpinnerArrayAdapter);
                        spCity.setEnabled(false);
                    } else {
                        List<City> cities = null;
                        // loadedCities is only created by LoadCity after its first successful
                        // fetch, so it can still be null here. A hit reuses a list that already
                        // starts with the placeholder and skips the network.
                        if(loadedCities != null) {
                            cities = loadedCities.get(state.getId(), null);
                        }
                        if(cities != null) {
                            loadCities(cities);
                        } else {
                            // The id goes in as a string; LoadCity parses it back to an int to use
                            // as the cache key.
                            new LoadCity(context, String.valueOf(state.getId())).execute();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spCity = (Spinner) findViewById(R.id.register_ativity_spinner_city);
        // Stays disabled until loadCities shows the cities of a chosen state.
        spCity.setEnabled(false);

        etAddress = (EditText) findViewById(R.id.register_ativity_edit_text_address);
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String address = s.toString();
                int length = address.length();
                // Same filter as for the name: if RegexUtils.isRegex rejects the whole address,
                // the last character typed is removed, and an empty field is left alone.
                if ((!RegexUtils.isRegex("([A-z\u00c0-\u00fa0-9.,();\\- ])+", address)) && length > 0) {
                    s.delete(length - 1, length);
                }
            }
        });

        etEmail = (EditText) findViewById(R.id.register_ativity_edit_text_email);
        etPassword = (EditText) findViewById(R.id.register_ativity_edit_text_password);
        etConfirmPassword = (EditText) findViewById(R.id.register_ativity_edit_text_confirm_password);

        cbTerms = (CheckBox) findViewById(R.id.register_ativity_check_box_terms);

        tvTerms = (TextView) findViewById(R.id.register_ativity_text_view_terms);
        // The terms text comes from a string resource as HTML; LinkMovementMethod makes its links
        // clickable, and the click listener also toggles the checkbox.
        tvTerms.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_of_use)));
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvTerms.setOnClickListener(this);

        llRegister = (LinearLayout) findViewById(R.id.register_activity_linear_layout);
        llRegister.setOnClickListener(this);

        btReady = (Button) findViewById(R.id.register_ativity_button_ready);
        btReady.setOnClickListener(this);

        // States are fetched once per onCreate; cities are only fetched after a state is chosen.
        new LoadState(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow simply closes this screen; super still gets the event.
        if(id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id: the ready button submits, the root layout hides the
        // keyboard, the birth field opens the date picker and the terms text toggles the checkbox.
        if (v.getId() == btReady.getId()) {
            String name = etName.getText().toString();
            String cidID = null;
            String stateID = null;

            City city = (City) spCity.getSelectedItem();
            State state = (State) spState.getSelectedItem();
            // cidID and stateID stay null for the placeholder (id 0), so the blank check below
            // reports an unchosen state or city as an empty field.
            if (city != null) {
                if (city.getId() > 0) {
                    cidID = city.getId().toString();
                }
            }
            if (state != null) {
                if (state.getId() > 0) {
                    stateID = state.getId().toString();
                }
            }

            String email = etEmail.getText().toString();
            String rg = etRg.getText().toString();

            String born = etBorn.getText().toString();

            String address = etAddress.getText().toString();
            String password = etPassword.getText().toString();
            String passwordRepeat = etConfirmPassword.getText().toString();

            // Checks run in a fixed order and the first one to fail decides the single toast:
            // empty fields, then email, then password strength, then password match, then terms.
            if(
                    StringUtils.isNotBlank(name) &&
                    StringUtils.isNotBlank(cidID) &&
                    StringUtils.isNotBlank(stateID) &&
                    StringUtils.isNotBlank(email) &&
                    StringUtils.isNotBlank(rg) &&
                    StringUtils.isNotBlank(born) &&
                    StringUtils.isNotBlank(address) &&
                    StringUtils.isNotBlank(password) &&
                    StringUtils.isNotBlank(passwordRepeat)
            ) {
                if(EmailUtils.isValidEmail(email)) {
                    // at least 8 characters with a lowercase letter, an uppercase letter and a digit
                    if(RegexUtils.isRegex("(?=.{8,})(?=.*[a-z\u00e0-\u00fa])(?=.*[A-Z\u00c0-\u00da])(?=.*[0-9]).*", password)) {
                        if(StringUtils.equals(password, passwordRepeat)) {
                            if(cbTerms.isChecked()) {
                                // efetuando cadastro
                                String md5Password = Md5Utils.passwordMd5(password);

                                // The field holds day/month/year text (as written by onDateSet);
                                // it is turned into a Date and written back as yyyy-MM-dd, so
                                // "05/03/1990" is sent as "1990-03-05" when DateUtils reads it
                                // that way.
                                Date bornDate = DateUtils.getPtBirthdayByString(born);
                                born = new SimpleDateFormat("yyyy-MM-dd").format(bornDate);

                                // The server call runs off the main thread; the form stays as it
                                // is until the task's result arrives.
                                new AsyncAddUser(context, name, cidID, stateID, email, rg, born, address, md5Password).execute();
                            } else {
                                Toast.makeText(this, getResources().getString(R.string.you_need_accept_terms_of_use), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.passwords_must_be_equals), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG).show();
            }
        } else if(v.getId() == llRegister.getId()) {
            KeyboardUtils.hideKeyboard(this, v);
        } else if(v.getId() == etBorn.getId()) {
            // The picker opens on today's date unless the field already holds a date DateUtils can
            // read, in which case it opens on that date.
            Calendar birthdayCalendar = Calendar.getInstance();
            if(StringUtils.isNotBlank(etBorn.getText().toString())) {
                Date birthdayDate = DateUtils.getPtBirthdayByString(etBorn.getText().toString());
                if(birthdayDate != null) {
                    birthdayCalendar.setTime(birthdayDate);
                }
            }
            // Calendar.MONTH is zero-based and is passed to the dialog unchanged; onDateSet
            // receives the same zero-based month back.
            new DatePickerDialog(this, this, birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DAY_OF_MONTH)).show();
        } else if(v.getId() == tvTerms.getId()) {
            // Tapping the terms text flips the checkbox, so the whole line acts as the checkbox's
            // label.
            cbTerms.setChecked(!cbTerms.isChecked());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The Calendar starts from the current time and only year, month and day are replaced; the
        // time of day is dropped by the format below.
        Calendar birthday = Calendar.getInstance();
        birthday.set(Calendar.YEAR, year);
        birthday.set(Calendar.MONTH, monthOfYear);
        birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // For 5 March 1990 the picker gives monthOfYear 2, and the text becomes "05/03/1990",
        // which is 10 characters and passes the birth field's watcher.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(birthday.getTime());
        etBorn.setText(date);
        // Moves the user on to the address field once a date is chosen.
        etAddress.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the activity is paused.
        KeyboardUtils.hideKeyboard(this, etRg);
    }

    /**
     * Shows a city list in the spinner and enables it; callers pass lists that already begin with
     * the id 0 placeholder.
     */
    private void loadCities(List<City> cityAllList) {
        ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cityAllList.toArray());
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(spinnerArrayAdapter);
        spCity.setEnabled(true);
    }

    /**
     * Fetches the cities of one state, caches them in loadedCities under that state's id and shows
     * them, or shows a disabled placeholder and a dialog on failure.
     */
    private class LoadCity extends AsyncTask<Void, Void, CityResponse> {

        private Context context;
        private ProgressDialog progressDialog;
        private String title;
        private String message;
        private String id;
        private boolean noInternet = false;

        public LoadCity(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the screen until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wait));
        }

        @Override
        protected CityResponse doInBackground(Void... params) {
            // Exceptions are turned into a title and message and a null result; AsyncTask then
            // hands over to onPostExecute on the main thread, where these fields are read.
            try {
                return new CityBO().getCitys(context, id);
            } catch (WithoutInternetException e) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
                noInternet = true;
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CityResponse cityResponse) {
            super.onPostExecute(cityResponse);
            progressDialog.dismiss();

            if(cityResponse != null) {
                // A response counts as a success only when getSucesso is true and getNumber is 1;
                // anything else falls to the failure branch below.
                if(cityResponse.getSucesso() && cityResponse.getNumber() == 1) {
                    List<City> cityList = cityResponse.getDados().getCidades();

                    City citySelectCategory = new City();
                    citySelectCategory.setId(0);
                    citySelectCategory.setName(getResources().getString(R.string.select_city));

                    List<City> cityAllList = new ArrayList<>();
                    cityAllList.add(citySelectCategory);
                    cityAllList.addAll(cityList);

                    if(loadedCities == null) {
                        loadedCities = new SparseArray<>();
                    }
                    // Integer.parseInt undoes the String.valueOf done when the task was started,
                    // so the key matches the state id looked up in onItemSelected.
                    loadedCities.append(Integer.parseInt(id), cityAllList);

                    loadCities(cityAllList);
                } else if(StringUtils.isNotBlank(cityResponse.getTitle()) && StringUtils.isNotBlank(cityResponse.getMensagem())) {
                    title = cityResponse.getTitle();
                    message = cityResponse.getMensagem();
                }
            }

            // Any failure leaves the state with no cities, not the previous state's.
            if(cityResponse == null || !cityResponse.getSucesso() || cityResponse.getNumber() != 1) {
                City citySelectCategory = new City();
                citySelectCategory.setId(0);
                citySelectCategory.setName(getResources().getString(R.string.select_city));

                List<City> cityAllList = new ArrayList<>();
                cityAllList.add(citySelectCategory);

                ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cityAllList.toArray());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spCity.setAdapter(spinnerArrayAdapter);
                spCity.setEnabled(false);
            }

            // The dialog appears only when both title and message are set, so a failed response
            // without them fails silently; pressing OK only closes it.
            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Fetches the list of states once for the form and resets the city spinner; if the device has
     * no connection, the error dialog closes the activity.
     */
    private class LoadState extends AsyncTask<Void, Void, StateResponse> {

        private Context context;
        private ProgressDialog progressDialog;
        private String title;
        private String message;
        private boolean noInternet = false;

        public LoadState(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wait));
        }

        @Override
        protected StateResponse doInBackground(Void... params) {
            try {
                return new StateBO().getStates(context);
            } catch (WithoutInternetException e) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
                noInternet = true;
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(StateResponse stateResponse) {
            super.onPostExecute(stateResponse);
            progressDialog.dismiss();

            if(stateResponse != null) {
                // Same success rule as for cities: getSucesso true and getNumber equal to 1.
                if(stateResponse.getSucesso() && stateResponse.getNumber() == 1) {
                    List<State> stateList = stateResponse.getDados().getEstados();

                    // The placeholder with id 0 goes first, so the spinner starts on "select
                    // state" and the city spinner stays disabled until a real state is chosen.
                    State stateSelectCategory = new State();
                    stateSelectCategory.setId(0);
                    stateSelectCategory.setName(getResources().getString(R.string.select_state));

                    List<State> stateAllList = new ArrayList<>();
                    stateAllList.add(stateSelectCategory);
                    stateAllList.addAll(stateList);

                    ArrayAdapter<Object> stateSpinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, stateAllList.toArray());
                    stateSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spState.setAdapter(stateSpinnerArrayAdapter);

                    // The city spinner is reset to a single disabled placeholder because no state
                    // is chosen yet.
                    City citySelectCategory = new City();
                    citySelectCategory.setId(0);
                    citySelectCategory.setName(getResources().getString(R.string.select_city));

                    List<City> cityAllList = new ArrayList<>();
                    cityAllList.add(citySelectCategory);

                    ArrayAdapter<Object> citySpinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cityAllList.toArray());
                    citySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    spCity.setAdapter(citySpinnerArrayAdapter);
                    spCity.setEnabled(false);
                } else if(StringUtils.isNotBlank(stateResponse.getTitle()) && StringUtils.isNotBlank(stateResponse.getMensagem())) {
                    title = stateResponse.getTitle();
                    message = stateResponse.getMensagem();
                }
            }

            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // noInternet is only set when StateBO throws WithoutInternetException; in
                        // that case OK closes the activity, while other errors leave the form
                        // open.
                        if(noInternet) {
                            finish();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Sends the checked form data to the server and, on success, stores the returned user data and
     * opens the home screen.
     */
    private class AsyncAddUser extends AsyncTask<Void, Void, UserResponse> {

        private Context context;
        private ProgressDialog progressDialog;
        private String title;
        private String message;
        private String name;
        private String city;
        private String state;
        private String email;
        private String rg;
        private String born;
        private String address;
        private String password;

        public AsyncAddUser(Context context, String name, String city, String state, String email, String rg, String born, String address, String password) {
            this.context = context;
            this.name = name;
            this.city = city;
            this.state = state;
            this.email = email;
            this.rg = rg;
            this.born = born;
            this.address = address;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wait));
        }

        @Override
        protected UserResponse doInBackground(Void... params) {
            try {
                return new UserBO().addUser(context, name, city, state, email, rg, born, address, password);
            } catch (WithoutInternetException e) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final UserResponse userResponse) {
            super.onPostExecute(userResponse);
            progressDialog.dismiss();

            if(userResponse != null) {
                // The server's title and message are taken whenever both are present, even on
                // success, but the success path returns before any dialog is built.
                if(StringUtils.isNotBlank(userResponse.getTitle()) && StringUtils.isNotBlank(userResponse.getMensagem())) {
                    title = userResponse.getTitle();
                    message = userResponse.getMensagem();
                }

                if(userResponse.getSucesso() && userResponse.getNumber() == 1) {
                    // User id, type, recipient and seed from the response are stored through
                    // UserCacheController before the home screen opens.
                    UserCacheController.setUserCache(context, userResponse.getDados().getUser_id(), userResponse.getDados().getTipo(), userResponse.getDados().getDestinatario(), userResponse.getDados().getSeed());

                    Intent intent = new Intent(context, HomeActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so
                    // back from the home screen does not return to the form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    // Returning here skips the dialog below on success.
                    return;
                }
            }

            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After a response that reports success with number 17, OK closes the
                        // form; any other result leaves it open so the user can correct and
                        // resend.
                        if(userResponse != null && userResponse.getSucesso() && userResponse.getNumber() == 17) {
                            finish();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }
}
