/*
 * Shows the signed-in user's list of calls, first from a local cache and then refreshed from the
 * server. Each resume reads the cached user (logging out if there is none), shows cached history
 * or an empty-state text, and schedules a LoadHistory a second later; pull-to-refresh starts the
 * same task. LoadHistory calls HistoryBO in the background, and on success marks the history as
 * loaded and rebuilds the list adapter. Failures appear in a non-cancelable alert, and response
 * numbers 8 or 9 log the user out once it is acknowledged. Tapping an item opens
 * HistoryDetailsActivity unless the call's status is "5".
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.adapter.HistoryListAdapter;
import br.com.zalrevio.grampsecurity.bo.HistoryBO;
import br.com.zalrevio.grampsecurity.cache.HistoryCacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.HistoryResponse;
import br.com.zalrevio.grampsecurity.to.Called;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import org.apache.commons.lang3.StringUtils;

public class HistoryActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView tvNoCalled;

    private ListView listView;

    /**
     * Refreshed on every resume; both the delayed load and a pull-to-refresh take the seed and
     * user_id from it.
     */
    private User user;

    /**
     * Keeps the delayed load posted in onResume so onPause can remove it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.history_activity_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_activity_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.history_activity_list_view);
        listView.setOnItemClickListener(this);

        tvNoCalled = (TextView) findViewById(R.id.history_activity_text_view_no_called);
    }

    @Override
    protected void onResume() {
        super.onResume();

        user = UserCacheController.getUserCache(this);

        if(user != null) {
            // Three cases: cached history shows the list; no cache but a completed load shows the
            // empty-state text; otherwise the layout stays as it is until the server answers.
            if (HistoryCacheController.hasHistoryCache(this)) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                tvNoCalled.setVisibility(View.GONE);

                listView.setAdapter(new HistoryListAdapter(this));
            } else if(HistoryCacheController.isLoaded()) {
                swipeRefreshLayout.setVisibility(View.GONE);
                tvNoCalled.setVisibility(View.VISIBLE);
            }

            // Captured because inside the Runnable below, this would refer to the Runnable rather
            // than the activity.
            final Activity historyActivity = this;

            // The server load runs one second after resume, so cached data appears first; it runs
            // again on every resume, including when coming back from the details screen. A pause
            // before then cancels it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadHistory(historyActivity, user.getSeed(), user.getUser_id()).execute();
                }
            }, 1000);
        } else {
            // Without a cached user no load is scheduled.
            SessionUtils.logout(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback and message, so the delayed load does not
        // start.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter currently attached, which may hold cached data or data
        // from the last completed load.
        Called called = ((HistoryListAdapter) listView.getAdapter()).getItem(position);

        if(called != null) {
            // Se o status do chamado for FINALIZADO (ID = 5), não exibe a tela de detalhes.
            if(called.getStatus().equals("5")) {
                Toast.makeText(this, getResources().getString(R.string.called_finish), Toast.LENGTH_LONG).show();
            } else {
                // Exibe a tela com os detalhes do chamado selecionado
                Intent intent = new Intent(this, HistoryDetailsActivity.class);
                intent.putExtra(HistoryDetailsActivity.HISTORY_ID_KEY, called.getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Uses the user read in the last onResume.
        new LoadHistory(this, user.getSeed(), user.getUser_id()).execute();
    }

    private class LoadHistory extends AsyncTask<Void, Void, HistoryResponse> {

        private String seed;
        private Integer user_id;

        private Activity activity;

        private String title;
        private String message;

        public LoadHistory(Activity activity, String seed, Integer user_id) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the swipe while loading stops a second pull from starting another request;
            // both settings are undone in onPostExecute.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected HistoryResponse doInBackground(Void... params) {
            try {
                return new HistoryBO().getHistory(activity, seed, user_id);
            } catch (WithoutInternetException e) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            // Null marks failure; title and message were already set by the matching catch block.
            return null;
        }

        @Override
        protected void onPostExecute(final HistoryResponse historyResponse) {
            super.onPostExecute(historyResponse);

            // The spinner is stopped and swiping re-enabled in every outcome, before the response
            // is examined.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);

            if(historyResponse != null) {
                // Both the success flag and number 1 are required. Only then is the history marked
                // loaded, which lets a later resume with no cache show the empty-state text.
                if(historyResponse.getSucesso() && historyResponse.getNumber() == 1) {
                    HistoryCacheController.setLoaded();

                    // For example, a response with zero calls hides the list and shows tvNoCalled;
                    // one or more calls shows a freshly built adapter.
                    if(historyResponse.getDados().getChamados().size() > 0) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        tvNoCalled.setVisibility(View.GONE);

                        listView.setAdapter(new HistoryListAdapter(activity));
                    } else {
                        swipeRefreshLayout.setVisibility(View.GONE);
                        tvNoCalled.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A failed response that lacks either part of its text sets no title or
                    // message here, so no alert is shown for it.
                    if(StringUtils.isNotBlank(historyResponse.getTitle()) && StringUtils.isNotBlank(historyResponse.getMensagem())) {
                        title = historyResponse.getTitle();
                        message = historyResponse.getMensagem();
                    }
                }
            }

            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // An exception leaves historyResponse null, so only a server response with
                        // number 8 or 9 logs out, and only after OK is pressed.
                        if (historyResponse != null && (historyResponse.getNumber() == 8 || historyResponse.getNumber() == 9)) {
                            SessionUtils.logout(activity);
                        }
                    }
                });
                builder.create().show();
            }
        }
    }
}
