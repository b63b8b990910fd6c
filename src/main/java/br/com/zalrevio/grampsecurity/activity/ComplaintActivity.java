/*
 * A complaint form for a user with a cached account. The user writes a text, can attach a photo, a
 * video and an audio file, picks a secretary, and submits it together with the device's position.
 * Attachments are tracked in static File fields on ResourceUtils. They are set when a capture is
 * confirmed (intent extras, onActivityResult, onConfirm) and cleared by the delete icons, and
 * onResume rebuilds the attach/preview visibility from them. Loading secretaries and sending both
 * go through requestLocation. It registers UserLocationListener and starts a 30-second timeout
 * thread, and the first fix launches either LoadSecretary or SendComplaint. The provider field
 * must be set by a provider check in onClick or sendComplaint before requestLocation runs.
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
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.adapter.SpinnerAdapter;
import br.com.zalrevio.grampsecurity.bo.ComplaintBO;
import br.com.zalrevio.grampsecurity.bo.SecretaryBO;
import br.com.zalrevio.grampsecurity.cache.HistoryCacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.dialog.AudioDialog;
import br.com.zalrevio.grampsecurity.dialog.DialogController;
import br.com.zalrevio.grampsecurity.enums.MediaType;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.listener.AudioDialogListener;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.SecretaryResponse;
import br.com.zalrevio.grampsecurity.to.LocationCache;
import br.com.zalrevio.grampsecurity.to.Secretary;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.KeyboardUtils;
import br.com.zalrevio.grampsecurity.util.RegexUtils;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @description A classe ComplaintActivity tem por objetivo permitir o usuário cadastrar uma ocorrência,
 * e enviá-la ao servidor. A activity oferece a opção de anexar fotos, vídeos, e áudios,
 * para compor a ocorrência.
 *
 */
public class ComplaintActivity extends ActionBarActivity implements View.OnClickListener, AudioDialogListener {

    /**
     * Intent extra keys that preselect an attachment in onCreate. Only the presence of a key is
     * checked, never its value, and the else-if chain honours just the first one found, in the
     * order photo, video, audio.
     */
    public static final String PHOTO_KEY = "PHOTO_KEY";
    public static final String VIDEO_KEY = "VIDEO_KEY";
    public static final String AUDIO_KEY = "AUDIO_KEY";

    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult to
     * decide which static media path to set.
     */
    private final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;
    private final static int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 2;

    private EditText etText;
    private Button btSend;
    private LinearLayout llFotoComplaint, llVideoComplaint, llAudioComplaint, llPreviewPhotoComplaint, llPreviewVideoComplaint, llPreviewAudioComplaint;
    private ImageView ivPreviewPhotoDelete, ivPreviewVideoDelete, ivPreviewAudioDelete;
    /**
     * The MEDIA directory under the app-specific external files dir. Every attachment path is
     * built here with a fixed file name per media type, so a new capture of the same type points
     * at the same name again.
     */
    private File file;
    private AudioDialog audioDialog;
    private ProgressDialog progressDialog;
    /**
     * The timeout thread of the most recent requestLocation call. UserLocationListener interrupts
     * it on the first fix so that its delayed invalid-location alert is not posted.
     */
    private Thread locationThread;
    private Spinner spSecretary;
    private View vwSecretary;
    /**
     * Holds the placeholder list at start and the server's secretaries after a successful
     * LoadSecretary. The adapter built there gets a separate list with the placeholder prepended.
     */
    private List<Secretary> secretaryList;
    private LocationManager locationManager;
    /**
     * Set by the provider checks, preferring NETWORK_PROVIDER over GPS_PROVIDER. When neither
     * provider is enabled it keeps whatever value it had, which is null before the first
     * successful check.
     */
    private String provider = null;

    /**
     * Método invocado quando a activity está interligando com o usuário pela primeira
     * vez. Realiza a inicialização dos atributos da classe.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaint_activity);

        final Intent intent = this.getIntent();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.complaint_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etText = (EditText) findViewById(R.id.complaint_activity_edit_text_message_complaint);
        // Filters input character by character rather than rejecting a paste or keystroke
        // wholesale.
        etText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If the whole text no longer matches the allowed set (ASCII letters, the escaped
                // accented range, digits, the listed punctuation and space), the last character is
                // removed. For example, typing "ok#" gives length 3, the match fails, and
                // delete(2, 3) leaves "ok". Deleting from the Editable fires the watcher again, so
                // the shortened text is rechecked.
                final String text = editable.toString();
                final int length = text.length();
                // The pattern needs at least one character, so empty text never matches. The
                // length > 0 test keeps the delete from being called with start -1 on an empty
                // field.
                if (!RegexUtils.isRegex("([A-Za-z\u00c0-\u00fa0-9.,;+\\-!?\"':= ])+", text) && length > 0) {
                    editable.delete(length - 1, length);
                }
            }
        });
        btSend = (Button) findViewById(R.id.complaint_activity_button_send);
        btSend.setOnClickListener(this);

        llFotoComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_attach_photo_complaint);
        llFotoComplaint.setOnClickListener(this);

        llVideoComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_attach_video_complaint);
        llVideoComplaint.setOnClickListener(this);

        llAudioComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_attach_audio_complaint);
        llAudioComplaint.setOnClickListener(this);

        llPreviewPhotoComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_preview_photo_complaint);
        llPreviewPhotoComplaint.setOnClickListener(this);

        ivPreviewPhotoDelete = (ImageView) findViewById(R.id.complaint_activity_image_view_preview_delete_photo_complaint);
        ivPreviewPhotoDelete.setOnClickListener(this);

        llPreviewVideoComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_preview_video_complaint);
        llPreviewVideoComplaint.setOnClickListener(this);

        ivPreviewVideoDelete = (ImageView) findViewById(R.id.complaint_activity_image_view_preview_delete_video_complaint);
        ivPreviewVideoDelete.setOnClickListener(this);

        llPreviewAudioComplaint = (LinearLayout) findViewById(R.id.complaint_activity_linear_layout_preview_audio_complaint);
        llPreviewAudioComplaint.setOnClickListener(this);

        ivPreviewAudioDelete = (ImageView) findViewById(R.id.complaint_activity_image_view_preview_delete_audio_complaint);
        ivPreviewAudioDelete.setOnClickListener(this);

        // The AudioDialog is created with this activity as its listener. onStop stops its
        // playback.
        audioDialog = new AudioDialog(this, this);

        // Creates the MEDIA directory on first use. The mkdir result is not checked.
        file = new File(this.getExternalFilesDir(null), "MEDIA");
        if (!file.exists()) {
            file.mkdir();
        }

        // A caller can open the form with one attachment already chosen. The matching preview is
        // shown and the static path is pointed at the fixed file for that type inside MEDIA.
        if (intent != null) {
            if (intent.hasExtra(ComplaintActivity.PHOTO_KEY)) {
                llFotoComplaint.setVisibility(View.GONE);
                llPreviewPhotoComplaint.setVisibility(View.VISIBLE);
                ResourceUtils.imagePath = new File(file.getPath() + File.separator + "ZALREVIO_PHOTO.jpg");
            } else if (intent.hasExtra(ComplaintActivity.VIDEO_KEY)) {
                llVideoComplaint.setVisibility(View.GONE);
                llPreviewVideoComplaint.setVisibility(View.VISIBLE);
                ResourceUtils.videoPath = new File(file.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");
            } else if (intent.hasExtra(ComplaintActivity.AUDIO_KEY)) {
                llAudioComplaint.setVisibility(View.GONE);
                llPreviewAudioComplaint.setVisibility(View.VISIBLE);
                ResourceUtils.audioPath = new File(file.getPath() + File.separator + "ZALREVIO_AUDIO.m4a");
            }
        }
        // Without a LocationManager the activity finishes, because both sending and loading
        // secretaries depend on a location fix.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            this.finish();
        }

        // vwSecretary stays visible until LoadSecretary succeeds. Clicks on it trigger the
        // provider check and the secretary request; after success it is hidden and the spinner is
        // opened programmatically.
        spSecretary = (Spinner) findViewById(R.id.complaint_ativity_spinner_secretary);
        vwSecretary = findViewById(R.id.complaint_ativity_spinner_secretary_view);
        vwSecretary.setOnClickListener(this);
        vwSecretary.setVisibility(View.VISIBLE);

        // Placeholder entry with id 0 and the select-secretary label. sendComplaint treats any id
        // that is not greater than 0 as no selection, so the placeholder alone blocks submission.
        final Secretary secretarySelectCategory = new Secretary();
        secretarySelectCategory.setId(0);
        secretarySelectCategory.setName(getResources().getString(R.string.select_secretary));
        secretaryList = new ArrayList<Secretary>();
        secretaryList.add(secretarySelectCategory);
        spSecretary.setAdapter(new SpinnerAdapter(this, secretaryList));
    }

    /**
     * Because the attachment paths are static, they outlive screen changes. Each resume, including
     * returns from the capture and preview activities, re-derives each of the three attach/preview
     * pairs from whether its path is null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(ResourceUtils.imagePath != null) {
            llFotoComplaint.setVisibility(View.GONE);
            llPreviewPhotoComplaint.setVisibility(View.VISIBLE);
        } else {
            llFotoComplaint.setVisibility(View.VISIBLE);
            llPreviewPhotoComplaint.setVisibility(View.GONE);
        }
        if(ResourceUtils.audioPath != null) {
            llAudioComplaint.setVisibility(View.GONE);
            llPreviewAudioComplaint.setVisibility(View.VISIBLE);
        } else {
            llAudioComplaint.setVisibility(View.VISIBLE);
            llPreviewAudioComplaint.setVisibility(View.GONE);
        }
        if(ResourceUtils.videoPath != null) {
            llVideoComplaint.setVisibility(View.GONE);
            llPreviewVideoComplaint.setVisibility(View.VISIBLE);
        } else {
            llVideoComplaint.setVisibility(View.VISIBLE);
            llPreviewVideoComplaint.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the form instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden whenever the activity leaves the foreground, so it does not stay
        // open over the capture or preview screens.
        super.onPause();
        // oculta o teclado
        KeyboardUtils.hideKeyboard(this, etText);
    }

    @Override
    protected void onStop() {
        // Stops any audio still playing in the dialog once the activity is no longer visible.
        super.onStop();
        if (audioDialog != null) {
            audioDialog.stopAudio();
        }
    }

    /**
     * Método invocado quando uma activity retorna o resultado para ele. Será utilizado
     * para obter o vídeo gravado ou a foto tirada.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A photo is attached only when the result is RESULT_OK, data is present and the confirm
        // extra is true. Any other outcome leaves the previous photo state untouched.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean camaraTake = data.getBooleanExtra(PhotoCapturePreviewActivity.USER_CONFIRM_PHOTO, false);
                if(camaraTake) {
                    llFotoComplaint.setVisibility(View.GONE);
                    llPreviewPhotoComplaint.setVisibility(View.VISIBLE);
                    ResourceUtils.imagePath = new File(file.getPath() + File.separator + "ZALREVIO_PHOTO.jpg");
                }
            }
        } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            // Same rule for video: RESULT_OK, non-null data and a true USER_CONFIRM_VIDEO extra,
            // otherwise the current video state is kept.
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean userConfirm = data.getBooleanExtra(VideoRecorderActivity.USER_CONFIRM_VIDEO, false);
                if(userConfirm) {
                    llVideoComplaint.setVisibility(View.GONE);
                    llPreviewVideoComplaint.setVisibility(View.VISIBLE);
                    ResourceUtils.videoPath = new File(file.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every registered view by comparing its id against each field's id in turn.
        if (v.getId() == btSend.getId()) {
            KeyboardUtils.hideKeyboard(this, v);
            sendComplaint();
        } else if (v.getId() == llFotoComplaint.getId()) {
            startActivityForResult(new Intent(ComplaintActivity.this, PhotoCaptureActivity.class), CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } else if(v.getId() == llVideoComplaint.getId()) {
            startActivityForResult(new Intent(ComplaintActivity.this, VideoRecorderActivity.class), CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
        } else if(v.getId() == llAudioComplaint.getId()) {
            // The audio recorder reports back through this activity's AudioDialogListener methods,
            // onConfirm and onCancel, at the end of the class.
            DialogController.showAudioDialog(this, this);
        } else if(v.getId() == llPreviewPhotoComplaint.getId()) {
            // The preview screen is told which media to show by the MediaType id placed in the
            // extra.
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, MediaType.PHOTO.getId());
            startActivity(intent);
        } else if(v.getId() == llPreviewVideoComplaint.getId()) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(PreviewActivity.MEDIA_PREVIEW_KEY, MediaType.VIDEO.getId());
            startActivity(intent);
        } else if(v.getId() == llPreviewAudioComplaint.getId()) {
            DialogController.showAudioPreviewDialog(getSupportFragmentManager());
        } else if(v.getId() == ivPreviewPhotoDelete.getId()) {
            // Removing an attachment hides its preview, shows the attach button again and nulls
            // the static path, so neither onResume nor sendComplaint sees it. The file in MEDIA is
            // not deleted here.
            llPreviewPhotoComplaint.setVisibility(View.GONE);
            llFotoComplaint.setVisibility(View.VISIBLE);
            ResourceUtils.imagePath = null;
        } else if(v.getId() == ivPreviewVideoDelete.getId()) {
            llPreviewVideoComplaint.setVisibility(View.GONE);
            llVideoComplaint.setVisibility(View.VISIBLE);
            ResourceUtils.videoPath = null;
        } else if(v.getId() == ivPreviewAudioDelete.getId()) {
            llPreviewAudioComplaint.setVisibility(View.GONE);
            llAudioComplaint.setVisibility(View.VISIBLE);
            ResourceUtils.audioPath = null;
        } else if(v.getId() == vwSecretary.getId()) {
            // Provider selection: network is tried first and GPS only when network is off. For
            // example, with network off and GPS on, provider becomes GPS_PROVIDER and the
            // secretaries are loaded. With both off, a settings prompt is shown instead.
            boolean locationActive;
            if (locationManager != null) {
                boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!networkEnable) {
                    boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnable) {
                        locationActive = false;
                    } else {
                        provider = LocationManager.GPS_PROVIDER;
                        locationActive = true;
                    }
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                    locationActive = true;
                }
            } else {
                locationActive = false;
            }
            if (locationActive) {
                loadSecretary();
            } else {
                // The prompt cannot be dismissed by back or an outside touch. OK opens the system
                // location settings, and Cancel just closes it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.location));
                builder.setMessage(getResources().getString(R.string.location_message));
                builder.setCancelable(false);
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }


    /**
     * Método verifica se a localização foi ativada e, sendo válidos os dados
     * informados, envia a ocorrência.
     */
    public void sendComplaint() {
        // A missing cached user ends the session through SessionUtils.logout instead of attempting
        // to send.
        final User user = UserCacheController.getUserCache(this);
        if (user != null) {

            final boolean locationActive;
            // Repeats the provider check from onClick, because location settings may have changed
            // since the secretaries were loaded.
            if (locationManager != null) {
                boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(!networkEnable) {
                    boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if(!gpsEnable) {
                        locationActive = false;
                    } else {
                        provider = LocationManager.GPS_PROVIDER;
                        locationActive = true;
                    }
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                    locationActive = true;
                }
            } else {
                locationActive = false;
            }

            if (locationActive) {
                String message = etText.getText().toString();
                // A complaint needs non-blank text or at least one attachment. Whitespace-only
                // text with only an audio file still passes; whitespace-only text with no files
                // shows the toast.
                if (StringUtils.isBlank(message) && ResourceUtils.imagePath == null && ResourceUtils.videoPath == null && ResourceUtils.audioPath == null) {
                    Toast.makeText(this, getResources().getString(R.string.type_a_message), Toast.LENGTH_SHORT).show();
                } else {
                    // secretaryId stays null for the placeholder (id 0) or an empty selection,
                    // which routes to the select-secretary toast.
                    String secretaryId = null;
                    final Secretary secretary = (Secretary) spSecretary.getSelectedItem();
                    if (secretary != null && secretary.getId() > 0) {
                        secretaryId = String.valueOf(secretary.getId());
                    }
                    if (StringUtils.isNotBlank(secretaryId)) {
                        // The progress dialog opens before the location wait.
                        // SendComplaint.onPreExecute reuses it when it is still showing, so only
                        // one dialog appears.
                        progressDialog = ProgressDialog.show(ComplaintActivity.this, null, getResources().getString(R.string.wait));

                        // Whitespace-only text is replaced by StringUtils.EMPTY before it is sent.
                        if (StringUtils.isBlank(message)) {
                            message = StringUtils.EMPTY;
                        }

                        if(provider != null) {
                            // Passing true makes the listener start SendComplaint with the fix
                            // instead of LoadSecretary.
                            requestLocation(provider, user, message, secretaryId, true);
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getResources().getString(R.string.ops));
                            builder.setMessage(getResources().getString(R.string.invalid_location));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.select_secretary), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Same non-cancelable settings prompt as in onClick, shown when neither network
                // nor GPS location is enabled at send time.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.location));
                builder.setMessage(getResources().getString(R.string.location_message));
                builder.setCancelable(false);
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            SessionUtils.logout(this);
        }
    }

    /**
     * Loads secretaries for the user's position. The empty message and secretary id are unused,
     * because the false flag tells the listener to run LoadSecretary. With no provider, the
     * request is made with "0" and "0" as coordinates.
     */
    public void loadSecretary() {
        final User user = UserCacheController.getUserCache(this);
        if (user != null) {
            progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.wait));

            if(provider != null) {
                requestLocation(provider, user, StringUtils.EMPTY, StringUtils.EMPTY, false);
            } else {
                new LoadSecretary(this, user.getSeed(), user.getUser_id(), "0", "0").execute();
            }
        } else {
            SessionUtils.logout(this);
        }
    }

    /**
     * Two parts race here. A background thread sleeps 30000 ms as the time limit, while
     * requestLocationUpdates with 0 ms and 0 m asks for a fix as soon as the provider has one. The
     * first fix interrupts the thread; if the sleep ends first, the thread unregisters the
     * listener, dismisses the progress dialog and posts an invalid-location alert.
     */
    private void requestLocation(String provider, User user, String message, String secretaryId, Boolean sendComplaint) {
        // The listener carries this request's user, message, secretary id and mode, so each call
        // gets its own listener with its own parameters.
        final UserLocationListener userLocationListener = new UserLocationListener(this, user, message, secretaryId, sendComplaint);
        final Activity complaintActivity = this;
        locationThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(30000); // Tempo maximo para localizar a localizacao
                    locationManager.removeUpdates(userLocationListener);
                    progressDialog.dismiss();

                    // The alert is built in a Runnable posted to the main looper, because dialogs
                    // must be created on the UI thread, not on this timer thread.
                    Handler mainHandler = new Handler(getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(complaintActivity);
                            builder.setTitle(getResources().getString(R.string.ops));
                            builder.setMessage(getResources().getString(R.string.invalid_location));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    };
                    mainHandler.post(myRunnable);

                } catch (Exception ie) {
                    Log.i("", ie.toString());
                }
            }
        });
        locationThread.start();
        locationManager.requestLocationUpdates(provider, 0, 0, userLocationListener);
    }

    /**
     * Location callback for one requestLocation call. The provider and status callbacks are left
     * empty; only onLocationChanged acts.
     */
    private class UserLocationListener implements LocationListener {

        private Activity activity;
        private User user;
        private String message;
        private String secretaryId;
        private Boolean sendComplaint;

        public UserLocationListener(Activity activity, User user, String message, String secretaryId, Boolean sendComplaint) {
            this.activity = activity;
            this.user = user;
            this.message = message;
            this.secretaryId = secretaryId;
            this.sendComplaint = sendComplaint;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // The timer is interrupted first so it cannot unregister, dismiss or alert after a
                // fix has arrived. removeUpdates then makes this first fix the only one used.
                locationThread.interrupt();
                locationManager.removeUpdates(this);
                // LocationCache only carries the coordinates here. They are turned into strings
                // with String.valueOf, for example -23.5 becomes "-23.5", because both tasks take
                // text parameters.
                LocationCache locationCache = new LocationCache();
                locationCache.setLatitude(location.getLatitude());
                locationCache.setLongitude(location.getLongitude());
                // The attachment paths are read from ResourceUtils when the fix arrives, not when
                // Send was tapped, so a change made during the wait is what gets sent.
                if(sendComplaint) {
                    new SendComplaint(activity, user.getSeed(), user.getUser_id(), secretaryId, message, String.valueOf(locationCache.getLatitude()), String.valueOf(locationCache.getLongitude()), ResourceUtils.imagePath, ResourceUtils.videoPath, ResourceUtils.audioPath).execute();
                } else {
                    new LoadSecretary(activity, user.getSeed(), user.getUser_id(), String.valueOf(locationCache.getLatitude()), String.valueOf(locationCache.getLongitude())).execute();
                }
            } else {
                // A null location closes the progress dialog without starting either task.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Classe responsável por enviar uma ocorrência ao servidor.
     */
    private class SendComplaint extends AsyncTask<Void, Void, GenericResponse> {

        /**
         * title and message hold texts set in doInBackground when the request throws.
         * onPostExecute uses them when the server gives no usable title and message of its own.
         */
        private String title;
        private String message;
        private Activity activity;
        private String seed;
        private Integer user_id;
        private String secretaryId;
        private String texto;
        private String latitude;
        private String longitude;
        private File imagem;
        private File video;
        private File audio;

        /**
         * Construtor da classe.
         *
         * @param activity
         * @param seed
         * @param user_id
         * @param texto
         */
        public SendComplaint(Activity activity, String seed, Integer user_id, String secretaryId, String texto, String latitude, String longitude, File imagem, File video, File audio) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
            this.secretaryId = secretaryId;
            this.texto = texto;
            this.latitude = latitude;
            this.longitude = longitude;
            this.imagem = imagem;
            this.video = video;
            this.audio = audio;
        }

        /**
         * Método invocado na thread principal antes do método doInBackground.
         * Será realizado antes da chamada ao servidor; nele será criado
         * o ProgressDialog..
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress dialog only when none is open, since sendComplaint normally opened
            // one before the location wait.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, null, getResources().getString(R.string.wait));
            }
        }

        /**
         * Método invocado na thread secundaria. Será responsável por realizar a chamada
         * ao servidor.
         *
         * @param params
         * @return
         */
        @Override
        protected GenericResponse doInBackground(Void... params) {
            // ComplaintBO does the upload. A WithoutInternetException selects the connection texts
            // and any other exception the generic error. Both cases return null, which
            // onPostExecute treats as failure.
            try {
                return new ComplaintBO().sendComplaint(activity, seed, user_id, secretaryId, texto, latitude, longitude, imagem, video, audio);
            } catch (WithoutInternetException ie) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        /**
         * Método invocado na thread principal após o método doInBackground.
         * Será realizado após a resposta do servidor, nele será
         * exibido um alerta ao usuário.
         * @param genericResponse
         */
        @Override
        protected void onPostExecute(final GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);
            progressDialog.dismiss();
            // Text precedence works in three steps. A server title and message, both non-blank,
            // win. Otherwise texts set by an exception are kept. If both are still blank, the
            // generic error is used. For example, a response with a blank message and no exception
            // shows the generic error.
            if (genericResponse != null && StringUtils.isNotBlank(genericResponse.getTitle()) && StringUtils.isNotBlank(genericResponse.getMensagem())) {
                title = genericResponse.getTitle();
                message = genericResponse.getMensagem();
            } else if (StringUtils.isBlank(title) && StringUtils.isBlank(message)) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The follow-up runs only after OK is pressed. Number 1 calls
                    // HistoryCacheController.removeLoaded and closes the form, and 8 or 9 logs the
                    // user out. Any other number, or a null response, leaves the form open with
                    // its text and attachments.
                    if (genericResponse != null) {
                        if (genericResponse.getNumber() == 1) {
                            HistoryCacheController.removeLoaded();
                            ComplaintActivity.this.finish();
                        }

                        if (genericResponse.getNumber() == 8 ||
                                genericResponse.getNumber() == 9) {
                            SessionUtils.logout(activity);
                        }
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Classe responsável por requisitar as secretarias de acordo com a sua localização.
     */
    private class LoadSecretary extends AsyncTask<Void, Void, SecretaryResponse> {

        /**
         * Same error-text fields as in SendComplaint, filled in doInBackground on failure or from
         * the server response in onPostExecute.
         */
        private String title;
        private String message;
        private Activity activity;
        private String seed;
        private Integer user_id;
        private String latitude;
        private String longitude;

        /**
         * Contrutor da classe
         *
         * @param activity
         * @param seed
         * @param user_id
         * @param latitude
         * @param longitude
         */
        public LoadSecretary(Activity activity, String seed, Integer user_id, String latitude, String longitude) {
            this.activity = activity;
            this.seed = seed;
            this.user_id = user_id;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Adds nothing to the default; the progress dialog for this task is opened by
         * loadSecretary beforehand.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Método invocado na thread secundaria. Será responsável por realizar a chamada
         * ao servidor.
         *
         * @param params
         * @return
         */
        @Override
        protected SecretaryResponse doInBackground(Void... params) {
            // SecretaryBO fetches the secretaries for the given coordinates. Exceptions map to the
            // same connection or generic texts as in SendComplaint, with a null result.
            try {
                return new SecretaryBO().getSecretaries(activity, seed, user_id, latitude, longitude);
            } catch (WithoutInternetException ie) {
                title = getResources().getString(R.string.without_connection_server);
                message = getResources().getString(R.string.check_your_connection);
            } catch (Exception e) {
                title = getResources().getString(R.string.ops);
                message = getResources().getString(R.string.error_occurred);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final SecretaryResponse secretaryResponse) {
            super.onPostExecute(secretaryResponse);
             progressDialog.dismiss();
            if (secretaryResponse != null) {
                // Success needs both getSucesso true and number 1. The spinner then gets a fresh
                // list with the placeholder at index 0 followed by the server's entries.
                // vwSecretary is hidden so later touches reach the spinner, and performClick opens
                // the dropdown at once.
                if (secretaryResponse.getSucesso() && secretaryResponse.getNumber() == 1) {
                    secretaryList = secretaryResponse.getDados().getSecretarias();
                    final Secretary secretarySelectCategory = new Secretary();
                    secretarySelectCategory.setId(0);
                    secretarySelectCategory.setName(getResources().getString(R.string.select_secretary));

                    final List<Secretary> secretaryAllList = new ArrayList<Secretary>();
                    secretaryAllList.add(secretarySelectCategory);
                    secretaryAllList.addAll(secretaryList);

                    spSecretary.setAdapter(new SpinnerAdapter(activity, secretaryAllList));

                    vwSecretary.setVisibility(View.GONE);
                    spSecretary.performClick();

                } else if (StringUtils.isNotBlank(secretaryResponse.getTitle()) && StringUtils.isNotBlank(secretaryResponse.getMensagem())) {
                    title = secretaryResponse.getTitle();
                    message = secretaryResponse.getMensagem();
                }
            }
            // On success, title and message are never set, so no alert appears and only the
            // spinner dropdown is shown.
            if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After OK, number 8 or 9 in the response logs the user out. Other numbers
                        // just close the alert.
                        if (secretaryResponse != null && (secretaryResponse.getNumber() == 8 || secretaryResponse.getNumber() == 9)) {
                            SessionUtils.logout(activity);
                        }
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Cancelling the audio dialog leaves the audio attachment state as it was.
     */
    @Override
    public void onCancel() {
    }

    /**
     * A confirmed recording is attached by pointing the static audio path at the fixed m4a file in
     * MEDIA and showing its preview.
     */
    @Override
    public void onConfirm() {
        llAudioComplaint.setVisibility(View.GONE);
        llPreviewAudioComplaint.setVisibility(View.VISIBLE);
        ResourceUtils.audioPath = new File(file.getPath() + File.separator + "ZALREVIO_AUDIO.m4a");
    }
}
