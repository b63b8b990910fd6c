/*
 * Lets the user request a password reset by email, checking the address locally and sending it off
 * the UI thread. A click on the send button validates the trimmed text, then shows a toast on
 * failure or starts an AsyncSendForgotPassword. That task shows a progress dialog, calls
 * ForgotPasswordBO in the background, and afterwards shows an alert whose text comes from the
 * response or from the exception caught. The screen closes only when that alert is acknowledged
 * after a successful response with number 1.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.ForgotPasswordBO;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.util.EmailUtils;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText etEmail;
    private Button btSend;
    /**
     * Holds the most recent send task so onDestroy can cancel it; each valid click replaces it
     * with a new one.
     */
    private AsyncSendForgotPassword sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.forgot_password_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etEmail = (EditText) findViewById(R.id.forgot_password_activity_edit_text_email);
        btSend = (Button) findViewById(R.id.forgot_password_activity_button_send);
        btSend.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(this, etEmail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes has no window left for its dialogs.
        if (sendTask != null) {
            // With false the running request is not interrupted, but a cancelled AsyncTask skips
            // onPostExecute, so no alert is built for this destroyed screen.
            sendTask.cancel(false);
            sendTask.progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes this screen; the item is still passed to super and its
        // result returned.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == btSend.getId()) {
            // Trimming first means input of only spaces becomes empty and gets the empty-email
            // toast rather than the invalid-email one.
            String email = etEmail.getText().toString().trim();
            if (StringUtils.isNotBlank(email)) {
                if (EmailUtils.isValidEmail(email)) {
                    sendTask = new AsyncSendForgotPassword(this, email);
                    sendTask.execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.empty_email), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class AsyncSendForgotPassword extends AsyncTask<Void, Void, GenericResponse> {

        private Context context;
        private String email;
        private ProgressDialog progressDialog;
        /**
         * Set by doInBackground when the request throws; onPostExecute reads them later, and a
         * response with its own title and message overrides them.
         */
        private String title;
        private String message;

        public AsyncSendForgotPassword(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.wait));
        }

        @Override
        protected GenericResponse doInBackground(Void... params) {
            try {
                return new ForgotPasswordBO().sendForgotPassword(context, email);
            } catch (WithoutInternetException e) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            // A null result marks failure; the title and message for the alert were already chosen
            // by the catch blocks.
            return null;
        }

        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);

            progressDialog.dismiss();

            // The response text is used only when both parts are non-blank; a response with a
            // blank part and no exception leaves title null, so no alert appears.
            if(genericResponse != null && StringUtils.isNotBlank(genericResponse.getTitle()) && StringUtils.isNotBlank(genericResponse.getMensagem())) {
                title = genericResponse.getTitle();
                message = genericResponse.getMensagem();
            }

            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                // The alert cannot be dismissed by back or an outside tap, so the OK handler below
                // is the only way out of it.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Any other outcome, including a failure or a response with another
                        // number, leaves the form open so the user can retry.
                        if (genericResponse != null && genericResponse.getSucesso() && genericResponse.getNumber() == 1) {
                            ForgotPasswordActivity.this.finish();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }
}
