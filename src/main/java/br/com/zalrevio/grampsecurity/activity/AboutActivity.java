/*
 * Screen that shows the about_activity layout under a toolbar whose Up arrow closes it.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.zalrevio.grampsecurity.R;

/**
 * Shows the app's name and what it is for.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_activity_toolbar);
        setSupportActionBar(toolbar);
        // Turns on the toolbar's Up arrow; a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this activity, so the user returns to whichever screen opened it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
