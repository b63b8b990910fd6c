/*
 * Shows one history record, picked by a positive integer extra, as a list header with text, date,
 * message counts, status and media rows, above its message list, and lets the user post a reply
 * tagged with a location. When setup succeeds, onCreate paints the header and list from the caches
 * if both exist for the id, then starts LoadHistoryDetails one second later; on success that task
 * chains LoadMessageCalled, which rebuilds the list and shows the reply bar. A reply goes through
 * onClick, which picks a location provider, and then through either requestLocation and
 * UserLocationListener or a direct send with zero coordinates; AsyncSendNewMessage reloads
 * everything when it succeeds. A media tap runs CheckSeedAsync first and opens the preview only if
 * the session check passes. The tasks and callbacks share historyDetails, user, the progressDialog
 * shown for a send, and the location thread and listener, all read and written as fields of this
 * activity.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.adapter.HistoryDetailsListAdapter;
import br.com.zalrevio.grampsecurity.bo.HistoryDetailsBO;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.HistoryDetailsCacheController;
import br.com.zalrevio.grampsecurity.cache.MessageCalledCacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.dialog.DialogController;
import br.com.zalrevio.grampsecurity.enums.MediaType;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.HistoryDetailsResponse;
import br.com.zalrevio.grampsecurity.response.MessageCalledResponse;
import br.com.zalrevio.grampsecurity.to.HistoryDetails;
import br.com.zalrevio.grampsecurity.to.LocationCache;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;
import br.com.zalrevio.grampsecurity.util.RegexUtils;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is its own click listener for the send button and the three media rows, and its own
 * pull-to-refresh listener, so onClick and onRefresh receive those events.
 */
public class HistoryDetailsActivity extends ActionBarActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key that callers fill with the history id; a missing extra or a value of zero
     * or less makes onCreate finish at once.
     */
    public static final String HISTORY_ID_KEY = "HISTORY_ID_KEY";
    /**
     * Set once in onCreate and then passed to every server call, cache lookup and adapter for this
     * screen.
     */
    private Integer historyId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private LinearLayout llMessageView;
    private Button btNewMessage;
    private EditText etNewMessage;
    private TextView tvText, tvDate, tvCountMessages, tvStatus;
    /**
     * Filled from the cache in onCreate and replaced by each successful LoadHistoryDetails; the
     * preview methods read the media file names from it.
     */
    private HistoryDetails historyDetails;
    private LocationManager locationManager;
    /**
     * Assigned by requestLocation; onDestroy treats a non-null value as a send that may still be
     * waiting for a fix.
     */
    private Thread locationThread;
    /**
     * Kept so onDestroy can unregister the same listener that requestLocation registered.
     */
    private LocationListener locationListener;
    /**
     * Built on the main thread during field initialisation, so its delayed runnable runs on the UI
     * thread, where AsyncTask.execute must be called.
     */
    private final Handler handler = new Handler();
    /**
     * Shown by onClick for a send and closed by AsyncSendNewMessage, by a null location fix or by
     * onDestroy; CheckSeedAsync uses its own dialog instead of this one.
     */
    private ProgressDialog progressDialog;
    /**
     * Cached user whose seed and id go with every server request made here.
     */
    private User user;
    private LinearLayout llVideoPreview;
    private LinearLayout llPhotoPreview;
    private LinearLayout llAudioPreview;
    /**
     * Preview URLs, each assigned only when its build in the matching preview method succeeds, and
     * otherwise left as they were.
     */
    private String urlAudio;
    private String urlPhoto;
    private String urlVideo;

    /**
     * Setup runs in a fixed order: validate the id, wire the views, check the location service and
     * cached user, show cached data, then schedule the load. Each early return comes before the
     * handler post, so no network task starts for a rejected screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_details_activity);
        Intent intent = getIntent();
        // getIntExtra returns 0 when the value cannot be read, and the check below catches that
        // case; for example an extra of 0 or -3 finishes the screen.
        if (intent == null || !intent.hasExtra(HISTORY_ID_KEY)) {
            this.finish();
            return;
        }
        historyId = intent.getIntExtra(HISTORY_ID_KEY, 0);
        if (historyId <= 0) {
            this.finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.history_details_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow this enables is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_details_activity_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.history_details_activity_list_view);
        listView.setDivider(null);
        LayoutInflater layoutInflater = getLayoutInflater();
        // The header is inflated with the list as parent but not attached, so it gets list layout
        // params; adding it as not selectable keeps taps on it from acting as item clicks. The
        // header's child views are looked up through view, not through the activity.
        View view = layoutInflater.inflate(R.layout.history_details_header, listView, false);
        listView.addHeaderView(view, null, false);
        llMessageView = (LinearLayout) findViewById(R.id.history_details_activity_message_view);
        // The reply bar stays hidden until messages are shown, either from the cache below or by
        // LoadMessageCalled.
        llMessageView.setVisibility(View.GONE);

        btNewMessage = (Button) findViewById(R.id.history_details_activity_button_new_message);
        btNewMessage.setOnClickListener(this);
        etNewMessage = (EditText) findViewById(R.id.history_details_activity_edit_text_new_message);
        etNewMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting from s calls this watcher again, so trimming repeats until the text
                // matches or is empty: a pasted "a#b" becomes "a#" and then "a". The allowed set
                // is the listed letter and digit ranges, the listed punctuation and the space.
                String text = s.toString();
                int length = text.length();
                // The whole text is checked after each edit. If it stops matching, only the last
                // character is removed, which undoes a typed character at the end. A paste or a
                // mid-text insertion is not fully undone this way. An empty field skips the check
                // because length is 0.
                if (!RegexUtils.isRegex("([A-Za-z\u00c0-\u00fa0-9.,;+\\-!?\"':= ])+", text) && length > 0)
                    s.delete(length - 1, length);
            }
        });
        //Showing message
        tvText = (TextView) view.findViewById(R.id.history_details_activity_text_view_text);
        tvDate = (TextView) view.findViewById(R.id.history_details_activity_text_view_date);
        tvCountMessages = (TextView) view.findViewById(R.id.history_details_activity_text_view_messages);
        tvStatus = (TextView) view.findViewById(R.id.history_details_activity_text_view_status);
        llVideoPreview = (LinearLayout) view.findViewById(R.id.history_details_activity_video);
        llVideoPreview.setOnClickListener(this);
        llPhotoPreview = (LinearLayout) view.findViewById(R.id.history_details_activity_photo);
        llPhotoPreview.setOnClickListener(this);
        llAudioPreview = (LinearLayout) view.findViewById(R.id.history_details_activity_audio);
        llAudioPreview.setOnClickListener(this);
        // Without a location service the reply flow cannot choose a provider, so the screen closes
        // before any task is started.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            this.finish();
            return;
        }
        // With no cached user the session is ended, and the return skips the delayed load that
        // would need the seed and id.
        user = UserCacheController.getUserCache(this);
        if (user == null) {
            SessionUtils.logout(this);
            return;
        }
        // Cached data is shown only when both the details and the messages are cached for this id;
        // with only one of them cached, the header stays empty and the reply bar hidden until the
        // network tasks finish.
        if (HistoryDetailsCacheController.hasHistoryDetailsCache(this, historyId) && MessageCalledCacheController.hasMessageCalledCache(this, historyId)) {
            historyDetails = HistoryDetailsCacheController.getHistoryDetailsCache(this, historyId);
            if (historyDetails != null) {
                // Each media row is enabled only when the record names a file; a blank or null
                // name disables it, so onClick never receives taps for that row.
                if (StringUtils.isNotBlank(historyDetails.getAudio())){
                    llAudioPreview.setEnabled(true);
                } else {
                    llAudioPreview.setEnabled(false);
                }
                if (StringUtils.isNotBlank(historyDetails.getVideo())){
                    llVideoPreview.setEnabled(true);
                } else {
                    llVideoPreview.setEnabled(false);
                }
                if (StringUtils.isNotBlank(historyDetails.getImagem())){
                    llPhotoPreview.setEnabled(true);
                } else {
                    llPhotoPreview.setEnabled(false);
                }
                tvText.setText(historyDetails.getTexto());
                String date = DateUtils.dateFormatter(historyDetails.getData_hora());
                tvDate.setText(date);
                // With 5 messages in total and 2 new ones the label reads "5 + 2"; with no new
                // messages it reads "5".
                tvCountMessages.setText(String.valueOf(historyDetails.getMensagens_total()));
                if (historyDetails.getMensagens_novas() > 0) {
                    tvCountMessages.setText(tvCountMessages.getText().toString() + " + " + historyDetails.getMensagens_novas());
                }
                // Status codes "1" to "4" map to labels, with "1" and "3" both showing the same
                // text; any other code leaves the label as it was.
                if (historyDetails.getStatus().equals("1")) {
                    tvStatus.setText("Em aberto");
                } else if (historyDetails.getStatus().equals("2")) {
                    tvStatus.setText("Em análise");
                } else if (historyDetails.getStatus().equals("3")) {
                    tvStatus.setText("Em aberto");
                } else if (historyDetails.getStatus().equals("4")) {
                    tvStatus.setText("Em atendimento");
                }
                // The adapter receives only the context and the history id; no message rows are
                // passed from this class.
                listView.setAdapter(new HistoryDetailsListAdapter(this, historyId));
                llMessageView.setVisibility(View.VISIBLE);
            }
        }
        // The network refresh always runs, even after the cache has been shown. It is delayed 1000
        // ms through a main-thread Handler, and cancelled if the screen goes first.
        final Activity activity = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The seed and id are read from user when the runnable fires, one second after
                // onCreate.
                new LoadHistoryDetails(activity, user.getSeed(), user.getUser_id()).execute();
            }
        }, 1000);
    }

    /**
     * Hides the keyboard each time the screen leaves the foreground, including when a preview
     * screen opens over it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(this, etNewMessage);
    }

    /**
     * Removing every callback and message drops the first load if the screen closes within its
     * 1000 ms delay.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // A message still waiting for a location fix is not sent once the screen is gone.
        if (locationThread != null) {
            // The interrupt wakes the fallback thread from Thread.sleep with an
            // InterruptedException, which its empty catch absorbs, so its zero-coordinate send is
            // skipped; removeUpdates stops further fixes reaching the listener.
            locationThread.interrupt();
            locationManager.removeUpdates(locationListener);
            progressDialog.dismiss();
        }
    }

    /**
     * The home arrow closes this screen; the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Events are told apart by view id: the send button, or one of the photo, video and audio rows
     * in the header.
     */
    @Override
    public void onClick(View button) {
        if (button.getId() == btNewMessage.getId()) {
            // The trimmed text is used only for the blank check; the text actually sent is read
            // again untrimmed, so "  oi " is sent with its spaces.
            String message = etNewMessage.getText().toString().trim();
            if (StringUtils.isBlank(message)) {
                Toast.makeText(this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                return;
            }
            KeyboardUtils.hideKeyboard(this, button);
            // The network provider is preferred and GPS is used only when it is off; with both off
            // the provider stays null. For example, network off and GPS on selects GPS.
            boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            String locationProvider = null;
            if (!isNetworkEnable) {
                boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGpsEnable) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                }
            } else {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            }
            // The wait dialog is shown before branching, so it covers both the location wait and
            // the send, and AsyncSendNewMessage closes it.
            progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.wait));
            if (locationProvider != null) {
                requestLocation(locationProvider);
                return;
            }
            String newMessage = etNewMessage.getText().toString();
            // Without a provider the reply is sent at once with "0" for both coordinates.
            String latitude = "0", longitude = "0";
            new AsyncSendNewMessage(this, user.getSeed(), user.getUser_id(), newMessage, latitude, longitude).execute();
        } else if (button.getId() == llPhotoPreview.getId()) {
            // Each media tap first checks the session with CheckSeedAsync, which calls the
            // matching preview method only on success.
            new CheckSeedAsync(this, user.getSeed(), user.getUser_id(), MediaType.PHOTO).execute();
        } else if (button.getId() == llVideoPreview.getId()) {
            new CheckSeedAsync(this, user.getSeed(), user.getUser_id(), MediaType.VIDEO).execute();
        } else if (button.getId() == llAudioPreview.getId()) {
            new CheckSeedAsync(this, user.getSeed(), user.getUser_id(), MediaType.AUDIO).execute();
        }
    }

    /**
     * Builds the image URL from the user's seed and id, the history id and the record's image
     * name; any exception is printed and dropped, and a URL is needed to open PreviewActivity with
     * the history-photo media type.
     */
    private void previewPhoto() {
        try {
            urlPhoto = new HistoryDetailsBO().imageUrl(this, user.getSeed(), user.getUser_id(), historyId, historyDetails.getImagem()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (urlPhoto != null) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, MediaType.PHOTO_HISTORY_DETAILS.getId());
            intent.putExtra(PreviewActivity.URL_PREVIEW_KEY, urlPhoto);
            startActivity(intent);
        }
    }

    /**
     * Same flow as previewPhoto, using the record's video name and the history-video media type.
     */
    private void previewVideo() {
        try {
            urlVideo = new HistoryDetailsBO().videoUrl(this, user.getSeed(), user.getUser_id(), historyId, historyDetails.getVideo()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (urlVideo != null) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, MediaType.VIDEO_HISTORY_DETAILS.getId());
            intent.putExtra(PreviewActivity.URL_PREVIEW_KEY, urlVideo);
            startActivity(intent);
        }
    }

    /**
     * Same URL building as the other previews, but the audio opens in a dialog on this screen
     * instead of a separate activity.
     */
    private void previewAudio() {
        try {
            urlAudio = new HistoryDetailsBO().audioUrl(this, user.getSeed(), user.getUser_id(), historyId, historyDetails.getAudio()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (urlAudio != null) {
            DialogController.showHistoryDetailsAudioPreviewDialog(getSupportFragmentManager(), urlAudio);
        }

    }

    /**
     * Races a location fix against a 30-second timer. If a fix comes first, the listener
     * interrupts the timer thread and sends the real coordinates; if the timer ends first, it
     * removes the listener and sends "0" coordinates. The thread sends the text captured here,
     * while the listener reads the field again when its fix arrives.
     */
    private void requestLocation(String provider) {
        final UserLocationListener userLocationListener = new UserLocationListener(this);
        locationListener = userLocationListener;
        final String newMessage = etNewMessage.getText().toString();
        final Activity activity = this;
        locationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this sleep throws into the catch below, which skips both
                    // the removeUpdates call and the fallback send.
                    Thread.sleep(30000);
                    locationManager.removeUpdates(userLocationListener);
                    new AsyncSendNewMessage(activity, user.getSeed(), user.getUser_id(), newMessage, "0", "0").execute();
                } catch (Exception e) {
                }
            }
        });
        locationThread.start();
        // A minimum time of 0 and distance of 0 ask for the first fix as soon as possible;
        // registering from the main thread means callbacks come on the main thread's looper.
        locationManager.requestLocationUpdates(provider, 0, 0, userLocationListener);
    }

    /**
     * A pull reloads details and then messages; LoadHistoryDetails disables the swipe while it
     * runs, so repeated pulls do not stack tasks.
     */
    @Override
    public void onRefresh() {
        new LoadHistoryDetails(this, user.getSeed(), user.getUser_id()).execute();
    }


    /**
     * Only onLocationChanged acts; status and provider changes are ignored, so a provider turned
     * off mid-wait leaves the 30-second thread to send.
     */
    private class UserLocationListener implements LocationListener {

        private Activity activity;

        public UserLocationListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Interrupting first stops the fallback thread from sending a second copy, and
                // removing updates makes this the only fix used.
                locationThread.interrupt();
                locationManager.removeUpdates(this);
                LocationCache locationCache = new LocationCache();
                locationCache.setLatitude(location.getLatitude());
                locationCache.setLongitude(location.getLongitude());
                // The field is read at fix time, so edits made during the wait are included in the
                // reply.
                String newMessage = etNewMessage.getText().toString();
                new AsyncSendNewMessage(activity, user.getSeed(), user.getUser_id(), newMessage, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())).execute();
            } else {
                // Only the dialog is closed here; the thread in requestLocation is not interrupted
                // and still sends with zero coordinates when its sleep ends.
                progressDialog.dismiss();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    }

    /**
     * Posts one reply with its coordinates as strings; on success it clears the input and reloads
     * the screen, otherwise it shows an alert. title and message are written in doInBackground
     * only when an exception occurs, and are read in onPostExecute.
     */
    private class AsyncSendNewMessage extends AsyncTask<Void, Void, GenericResponse> {

        private Activity activity;
        private String seed;
        private Integer user_id;
        private String conteudo;
        private String latitude;
        private String longitude;
        private String message;
        private String title;

        public AsyncSendNewMessage(Activity activity, String seed, Integer user_id, String conteudo, String latitude, String longitude) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
            this.conteudo = conteudo;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected GenericResponse doInBackground(Void... params) {
            try {
                // A WithoutInternetException gets the connection texts and any other exception the
                // generic error texts; both paths return null.
                return new HistoryDetailsBO().sendMessagesCalled(activity, seed, user_id, historyId, conteudo, latitude, longitude);
            } catch (WithoutInternetException internet) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);
            // Closes the shared wait dialog opened in onClick, whatever the outcome.
            progressDialog.dismiss();
            if (genericResponse != null) {
                // Success needs both the success flag and number 1; for example, a true flag with
                // number 2 falls through to the branches below.
                if (genericResponse.getSucesso() && genericResponse.getNumber() == 1) {
                    etNewMessage.setText("");
                    new LoadHistoryDetails(activity, seed, user_id).execute();
                } else if (StringUtils.isNotBlank(genericResponse.getTitle()) && StringUtils.isNotBlank(genericResponse.getMensagem())) {
                    title = genericResponse.getTitle();
                    message = genericResponse.getMensagem();
                } else if (StringUtils.isBlank(title) && StringUtils.isBlank(message)) {
                    title = getResources().getString(R.string.ops);
                    message = getResources().getString(R.string.error_occurred);
                }
            }
            // A success leaves both texts blank, so no alert is shown for it.
            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (genericResponse != null) {
                            // Numbers 8 and 9 end the session once OK is pressed; after an
                            // exception the response is null and the button only closes the alert.
                            if (genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9) {
                                SessionUtils.logout(activity);
                            }
                        }
                    }
                });
                alertDialog.create().show();
            }
        }

    }

    /**
     * Loads the record, refreshes the header and starts LoadMessageCalled on success. error starts
     * true and is cleared only by a successful response, which decides whether the alert's OK can
     * close the screen.
     */
    private class LoadHistoryDetails extends AsyncTask<Void, Void, HistoryDetailsResponse> {

        private Activity activity;
        private String seed;
        private Integer user_id;
        private String title;
        private String message;
        private boolean error = true;

        public LoadHistoryDetails(Activity activity, String seed, Integer user_id) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner runs and the swipe is disabled from here; failure branches below restore
            // both, and after success LoadMessageCalled does, so one spinner spans both requests.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected HistoryDetailsResponse doInBackground(Void... params) {
            try {
                return new HistoryDetailsBO().getHistoryDetails(activity, seed, user_id, historyId);
            } catch (WithoutInternetException internet) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final HistoryDetailsResponse historyDetailsResponse) {
            super.onPostExecute(historyDetailsResponse);
            if (historyDetailsResponse != null) {
                if (historyDetailsResponse.getSucesso() && historyDetailsResponse.getNumber() == 1) {
                    error = false;
                    // The record under the response's data replaces the field, so later previews
                    // use its media names.
                    historyDetails = historyDetailsResponse.getDados().getChamado();
                    if (StringUtils.isNotBlank(historyDetails.getAudio())){
                        llAudioPreview.setEnabled(true);
                    } else {
                        llAudioPreview.setEnabled(false);
                    }
                    if (StringUtils.isNotBlank(historyDetails.getVideo())){
                        llVideoPreview.setEnabled(true);
                    } else {
                        llVideoPreview.setEnabled(false);
                    }
                    if (StringUtils.isNotBlank(historyDetails.getImagem())){
                        llPhotoPreview.setEnabled(true);
                    } else {
                        llPhotoPreview.setEnabled(false);
                    }
                    tvText.setText(historyDetails.getTexto());
                    String date = DateUtils.dateFormatter(historyDetails.getData_hora());
                    tvDate.setText(date);
                    tvCountMessages.setText(String.valueOf(historyDetails.getMensagens_total()));
                    if (historyDetails.getMensagens_novas() > 0) {
                        tvCountMessages.setText(tvCountMessages.getText().toString() + " + " + historyDetails.getMensagens_novas());
                    }
                    if (historyDetails.getStatus().equals("1")) {
                        tvStatus.setText("Em aberto");
                    } else if (historyDetails.getStatus().equals("2")) {
                        tvStatus.setText("Em análise");
                    } else if (historyDetails.getStatus().equals("3")) {
                        tvStatus.setText("Em aberto");
                    } else if (historyDetails.getStatus().equals("4")) {
                        tvStatus.setText("Em atendimento");
                    }
                    HistoryDetailsCacheController.setLoaded(historyId);
                    // Messages are requested only after the details succeed, and the spinner keeps
                    // running until that request ends.
                    new LoadMessageCalled(activity, seed, user_id).execute();
                } else if (StringUtils.isNotBlank(historyDetailsResponse.getTitle()) && StringUtils.isNotBlank(historyDetailsResponse.getMensagem())) {
                    title = historyDetailsResponse.getTitle();
                    message = historyDetailsResponse.getMensagem();
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // A failure without the server's text gets the generic error.
                    title = getResources().getString(R.string.ops);
                    message = getResources().getString(R.string.error_occurred);
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                // A null response means an exception, and the texts set in doInBackground feed the
                // alert below.
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
            // After OK, numbers 8 and 9 end the session, and a failed load closes the screen when
            // either cache is missing for this id. For example, a first visit with no cache and no
            // connection shows the alert and then closes, while a visit with both caches stays on
            // the cached data.
            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (historyDetailsResponse != null) {
                            if (historyDetailsResponse.getNumber() == 8 || historyDetailsResponse.getNumber() == 9) {
                                SessionUtils.logout(activity);
                            }
                        }
                        if (error) {
                            if (!HistoryDetailsCacheController.hasHistoryDetailsCache(activity, historyId) || !MessageCalledCacheController.hasMessageCalledCache(activity, historyId)) {
                                HistoryDetailsActivity.this.finish();
                            }
                        }
                    }
                });
                alertDialog.create().show();
            }
        }

    }

    /**
     * Loads the message list for the record; it is started only by a successful
     * LoadHistoryDetails. error starts true and is cleared only on success.
     */
    private class LoadMessageCalled extends AsyncTask<Void, Void, MessageCalledResponse> {

        private Activity activity;
        private String seed;
        private Integer user_id;
        private String title;
        private String message;
        private boolean error = true;

        public LoadMessageCalled(Activity activity, String seed, Integer user_id) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MessageCalledResponse doInBackground(Void... params) {
            try {
                return new HistoryDetailsBO().getMessagesCalled(activity, seed, user_id, historyId);
            } catch (WithoutInternetException internet) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final MessageCalledResponse messageCalledResponse) {
            super.onPostExecute(messageCalledResponse);
            // The spinner stops, the swipe is re-enabled and the reply bar is shown whatever the
            // outcome, including failures.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            llMessageView.setVisibility(View.VISIBLE);
            if (messageCalledResponse != null) {
                if (messageCalledResponse.getSucesso() && messageCalledResponse.getNumber() == 1) {
                    error = false;
                    // A new adapter is set on each success instead of updating the old one, again
                    // given only the context and the history id.
                    listView.setAdapter(new HistoryDetailsListAdapter(activity, historyId));
                } else if (StringUtils.isNotBlank(messageCalledResponse.getTitle()) && StringUtils.isNotBlank(messageCalledResponse.getMensagem())) {
                    title = messageCalledResponse.getTitle();
                    message = messageCalledResponse.getMensagem();
                }
            }
            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (messageCalledResponse != null) {
                            // On OK, number -1 closes the screen and numbers 8 or 9 end the
                            // session; the cache check below then applies whenever the load
                            // failed.
                            if (messageCalledResponse.getNumber() == -1) {
                                HistoryDetailsActivity.this.finish();
                            }
                            if (messageCalledResponse.getNumber() == 8 || messageCalledResponse.getNumber() == 9) {
                                SessionUtils.logout(activity);
                            }
                        }
                        if (error) {
                            if (!HistoryDetailsCacheController.hasHistoryDetailsCache(activity, historyId) || !MessageCalledCacheController.hasMessageCalledCache(activity, historyId)) {
                                HistoryDetailsActivity.this.finish();
                            }
                        }
                    }
                });
                alertDialog.create().show();
            }
        }

    }

    /**
     * Checks the user's seed with the server before a media preview; its own progressDialog field
     * hides the activity's one, so the reply's wait dialog is not touched.
     */
    private class CheckSeedAsync extends AsyncTask<Void, Void, GenericResponse> {

        private Activity activity;
        private String seed;
        private Integer userId;
        private MediaType mediaType;
        private ProgressDialog progressDialog;
        /**
         * Set to false only by a WithoutInternetException; any other exception leaves it true with
         * a null response, which reaches the generic error branch.
         */
        private boolean hasInternet = true;

        public CheckSeedAsync(Activity activity, String seed, Integer userId, MediaType mediaType) {
            this.activity = activity;
            this.seed = seed;
            this.userId = userId;
            this.mediaType = mediaType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, null, getResources().getString(R.string.wait));
        }

        @Override
        protected GenericResponse doInBackground(Void... params) {
            GenericResponse genericResponse = null;
            try {
                genericResponse = new UserBO().checkSeed(activity, seed, userId);
            } catch (WithoutInternetException e) {
                hasInternet = false;
            } catch (Exception e) {
            }
            return genericResponse;
        }

        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);
            progressDialog.dismiss();
            if (hasInternet) {
                // A success flag with number 1 opens the preview that matches the tapped row.
                if (genericResponse != null && genericResponse.getSucesso() && genericResponse.getNumber() == 1) {
                    if (mediaType == MediaType.AUDIO) {
                        HistoryDetailsActivity.this.previewAudio();
                    } else if (mediaType == MediaType.PHOTO) {
                        HistoryDetailsActivity.this.previewPhoto();
                    } else if (mediaType == MediaType.VIDEO) {
                        HistoryDetailsActivity.this.previewVideo();
                    }
                } else if (genericResponse != null && !genericResponse.getSucesso() && (genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9)) {
                    String title = "";
                    String message = "";
                    if (StringUtils.isNotBlank(genericResponse.getTitle())) {
                        title = genericResponse.getTitle();
                    }
                    if (StringUtils.isNotBlank(genericResponse.getMensagem())) {
                        message = genericResponse.getMensagem();
                    }
                    if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(message);
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SessionUtils.logout(activity);
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        SessionUtils.logout(activity);
                    }
                } else {
                    // Every other result, including a null response, shows the generic error and
                    // leaves the session in place.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getResources().getString(R.string.ops));
                    alertDialog.setMessage(getResources().getString(R.string.error_occurred));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            } else {
                // Without a connection the user gets the connection alert and no preview opens.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(getResources().getString(R.string.without_connection_server));
                alertDialog.setMessage(getResources().getString(R.string.check_your_connection));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

    }
}
