/*
 * Lets the user pick between two panic modes with a radio group and saves each pick at once under
 * the "panic_mode" key of the default shared preferences. onCreate reads the stored value and
 * checks the matching button. Only then does it register itself as listener, so every later change
 * goes through onCheckedChanged and is written with apply().
 */
package br.com.zalrevio.grampsecurity.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioGroup;

import br.com.zalrevio.grampsecurity.R;

/**
 * Chooses the panic mode, VIDEO or AUDIO, kept as the "panic_mode" preference that PanicService
 * reads.
 */
public class ConfigurationActivity extends ActionBarActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Set in onCreate before the listener is registered, so onCheckedChanged never sees it null.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_activity);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.configuration_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        RadioGroup rgPanicMode = (RadioGroup) findViewById(R.id.configuration_activity_radio_group_panic_mode);
        // Any stored value other than "AUDIO" checks the video button, and so does a missing key,
        // which falls back to "VIDEO".
        if ("AUDIO".equals(preferences.getString("panic_mode", "VIDEO"))) {
            rgPanicMode.check(R.id.configuration_activity_radio_button_audio);
        } else {
            rgPanicMode.check(R.id.configuration_activity_radio_button_video);
        }
        // Set after the stored choice is shown, so showing it does not write it again.
        rgPanicMode.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the audio button maps to "VIDEO", so only these two strings are ever
        // stored.
        String panicMode = checkedId == R.id.configuration_activity_radio_button_audio ? "AUDIO" : "VIDEO";
        // apply() writes to disk in the background; readers of the same preferences see the new
        // value in memory right away.
        preferences.edit().putString("panic_mode", panicMode).apply();
    }
}
