/*
 * Shows a splash layout for about two seconds, then sends the user to HomeActivity if a cached
 * user exists, or clears the cache and opens LoginActivity otherwise. The wait runs in a
 * background task that onDestroy cancels.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.cache.CacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;

public class SplashActivity extends Activity {

    /**
     * Kept as a field so that onDestroy can cancel the same task onCreate started.
     */
    private LoadData loadData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        loadData = new LoadData(this);
        loadData.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash screen that is gone opens no next screen.
        loadData.cancel(true);
    }

    private class LoadData extends AsyncTask<Void, Void, Void> {

        private Context context;

        public LoadData(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The wait runs off the main thread; an interrupt from cancel(true) ends it early
                // and is caught below.
                Thread.sleep(2000);
            } catch (Exception e) {
                // nothing..
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void item) {
            super.onPostExecute(item);

            boolean logged = UserCacheController.hasUserCache(context);
            if(logged) {
                startActivity(new Intent(context, HomeActivity.class));
                finish();
            } else {
                // Without a cached user, any other cached data is cleared before the login screen
                // opens.
                CacheController.clearCache(context);
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            }
        }
    }
}
