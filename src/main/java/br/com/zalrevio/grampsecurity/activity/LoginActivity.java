/*
 * Login screen. It checks that email and password are filled and that the email is valid, hashes
 * the password with Md5Utils, and sends both to UserBO.login on a background task behind a
 * progress dialog. A successful response with number 1 stores the response data fields (user_id,
 * tipo, destinatario, seed) in UserCacheController, the cache HomeActivity reads on resume, then
 * opens HomeActivity and finishes. Every other outcome can surface as an alert with either the
 * server's own title and message or a local connection or error text.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.UserResponse;
import br.com.zalrevio.grampsecurity.util.EmailUtils;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText etEmail;
    private EditText etPassword;
    private Button btLogin;
    private TextView tvForgotPassword;
    private Button btRegister;
    private LinearLayout llLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        //Inicializando os component
        etEmail = (EditText) findViewById(R.id.login_activity_edit_text_email);
        etPassword = (EditText) findViewById(R.id.login_activity_edit_text_password);
        btLogin = (Button) findViewById(R.id.login_activity_button_login);
        btLogin.setOnClickListener(this);
        tvForgotPassword = (TextView) findViewById(R.id.login_activity_text_view_forgot_password);
        tvForgotPassword.setOnClickListener(this);
        btRegister = (Button) findViewById(R.id.login_activity_button_register);
        btRegister.setOnClickListener(this);
        llLogin = (LinearLayout) findViewById(R.id.login_activity_linear_layout);
        llLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btLogin.getId()) {
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString();

            // Blank fields are checked before the email format, so an empty form gets the
            // empty-fields toast rather than the invalid-email one.
            if (StringUtils.isNotBlank(email) && StringUtils.isNotBlank(password)) {
                if (EmailUtils.isValidEmail(email)) {
                    // Only the hash is passed to the task; the plain password stays on this
                    // screen.
                    String passwordMd5 = Md5Utils.passwordMd5(password);
                    new AsyncLogin(this, email, passwordMd5).execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == btRegister.getId()) {
            Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(registerIntent);
        } else if (v.getId() == tvForgotPassword.getId()) {
            Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            startActivity(forgotPasswordIntent);
        } else if (v.getId() == llLogin.getId()) {
            // Tapping the background layout hides the soft keyboard.
            KeyboardUtils.hideKeyboard(this, v);
        }
    }

    private class AsyncLogin extends AsyncTask<Void, Void, UserResponse> {

        private ProgressDialog progressDialog;
        private Context context;
        private String email;
        private String passwordMd5;
        /**
         * Filled either by doInBackground on an exception or by onPostExecute from the server; an
         * alert appears only when both are non-blank.
         */
        private String title;
        private String message;

        public AsyncLogin(Context context, String email, String passwordMd5) {
            this.context = context;
            this.email = email;
            this.passwordMd5 = passwordMd5;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts and dismissed first thing
            // in onPostExecute.
            progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.wait));
        }

        @Override
        protected UserResponse doInBackground(Void... params) {
            try {
                return new UserBO().login(context, email, passwordMd5);
            } catch (WithoutInternetException withoutInternetException) {
                // Only strings are prepared on the background thread; the dialog itself is built
                // later in onPostExecute.
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception ex) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserResponse userResponse) {
            super.onPostExecute(userResponse);
            progressDialog.dismiss();

            if (userResponse != null) {
                // Success needs both the flag and number 1; a success flag with any other number
                // falls to the else branch.
                if (userResponse.getSucesso() && userResponse.getNumber() == 1) {
                    UserCacheController.setUserCache(context, userResponse.getDados().getUser_id(), userResponse.getDados().getTipo(), userResponse.getDados().getDestinatario(), userResponse.getDados().getSeed());
                    Intent homeIntent = new Intent(context, HomeActivity.class);
                    startActivity(homeIntent);
                    // Finishing takes the login screen out of the back stack, so Back from
                    // HomeActivity does not return here.
                    finish();
                } else {
                    // Server text is used only when both parts are present. If either is blank,
                    // title and message stay null because no exception occurred, so no alert is
                    // shown.
                    if (StringUtils.isNotBlank(userResponse.getTitle()) && StringUtils.isNotBlank(userResponse.getMensagem())) {
                        title = userResponse.getTitle();
                        message = userResponse.getMensagem();
                    }
                }
            }

            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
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
}
