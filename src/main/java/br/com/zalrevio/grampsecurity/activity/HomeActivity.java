/*
 * Main screen after login. It wires a toolbar drawer and sends taps on eight tiles and the panic
 * image through one click handler to capture screens, dialogs or other activities. On create it
 * prefers the network location provider, falls back to GPS, and otherwise asks the user to open
 * location settings; updates stop after the first non-null fix or on destroy. Photo and video go
 * through startActivityForResult with the two request codes, and onActivityResult opens the
 * complaint screen only when a confirm flag comes back; audio confirms through the AudioDialog
 * callback. Each resume clears the shared ResourceUtils media paths and checks the cached user's
 * seed in the background.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.UserBO;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.dialog.AudioDialog;
import br.com.zalrevio.grampsecurity.dialog.DialogController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.listener.AudioDialogListener;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.ConnectionUtils;
import br.com.zalrevio.grampsecurity.util.ResourceUtils;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class HomeActivity extends ActionBarActivity implements View.OnClickListener, AudioDialogListener, LocationListener {

    /**
     * Request codes that onActivityResult uses to tell the photo result from the video result, so
     * the two values must stay different.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 2;

    private LinearLayout llPhoto;
    private LinearLayout llVideo;
    private LinearLayout llAudio;
    private LinearLayout llText;
    private ImageView ivPanic;
    private LinearLayout llProfile;
    private LinearLayout llHistory;
    private LinearLayout llConfiguration;
    private LinearLayout llAbout;
    private LocationManager locationManager;
    /**
     * Stays null when neither provider is enabled in onCreate; a panic tap may later overwrite it,
     * but only onCreate requests updates with it.
     */
    private String provider;
    /**
     * Holds the most recent audio dialog so onStop can stop its playback; null until the audio
     * tile is first tapped.
     */
    private AudioDialog audioDialog;

    /**
     * Lets the panic fade-in run only on the first resume of this instance; later resumes skip it.
     */
    private boolean animation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.home_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //DrawerLayout
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.home_activity_drawer_layout);
        // syncState makes the toolbar icon match the drawer's current open or closed state before
        // the toggle starts listening.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        actionBarDrawerToggle.syncState();
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        //Location
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Network is checked first and GPS only when network is off. Network off and GPS on gives
        // provider = GPS; both off shows the dialog and leaves provider null.
        boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!networkEnable) {
            boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gpsEnable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.location));
                builder.setMessage(getResources().getString(R.string.location_message));
                // Not cancelable, so the dialog closes only through one of its two buttons.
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
                        // Opens the system location settings. Returning from there does not rerun
                        // this selection, because only onCreate chooses the provider and requests
                        // updates.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                builder.create().show();
            } else {
                provider = LocationManager.GPS_PROVIDER;
            }
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        // Guards the case where both providers were off and provider is still null.
        if (StringUtils.isNotBlank(provider)) {
            // With a minimum time of 0 and a minimum distance of 0, every update is delivered;
            // onLocationChanged removes the listener after the first non-null fix.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }

        //Photo
        llPhoto = (LinearLayout) findViewById(R.id.home_activity_linear_layout_photo);
        llPhoto.setOnClickListener(this);

        //Video
        llVideo = (LinearLayout) findViewById(R.id.home_activity_linear_layout_video);
        llVideo.setOnClickListener(this);

        //Audio
        llAudio = (LinearLayout) findViewById(R.id.home_activity_linear_layout_audio);
        llAudio.setOnClickListener(this);

        //Text
        llText = (LinearLayout) findViewById(R.id.home_activity_linear_layout_text);
        llText.setOnClickListener(this);

        //Panic
        ivPanic = (ImageView) findViewById(R.id.home_activity_image_view_panic);
        ivPanic.setOnClickListener(this);

        //Profile
        llProfile = (LinearLayout) findViewById(R.id.home_activity_linear_layout_profile);
        llProfile.setOnClickListener(this);

        //History
        llHistory = (LinearLayout) findViewById(R.id.home_activity_linear_layout_history);
        llHistory.setOnClickListener(this);

        //Configuration
        llConfiguration = (LinearLayout) findViewById(R.id.home_activity_linear_layout_configuration);
        llConfiguration.setOnClickListener(this);

        //About
        llAbout = (LinearLayout) findViewById(R.id.home_activity_linear_layout_about);
        llAbout.setOnClickListener(this);

        //Criar pasta no local armazenamento do celular
        File file = new File(getExternalFilesDir(null), "MEDIA");
        if (!file.exists()) {
            file.mkdir();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen leaves all three static media paths null, whatever an
        // earlier capture set them to.
        ResourceUtils.imagePath = null;
        ResourceUtils.audioPath = null;
        ResourceUtils.videoPath = null;

        if (animation) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_button);
            ivPanic.startAnimation(fadeInAnimation);
            animation = false;
        }

        // A missing cached user logs out at once; otherwise a new seed check starts on every
        // resume.
        User user = UserCacheController.getUserCache(this);

        if (user != null) {
            new CheckSeedAsync(this, user.getSeed(), user.getUser_id()).execute();
        } else {
            SessionUtils.logout(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Null until the audio tile has been tapped at least once.
        if (audioDialog != null) {
            audioDialog.stopAudio();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first fix removes the updates; a screen closed before any fix removes them here.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Photo
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // Needs RESULT_OK and a data intent; a missing confirm extra defaults to false, so no
            // complaint screen opens.
            if (resultCode == RESULT_OK && data != null) {
                boolean camaraTake = data.getBooleanExtra(PhotoCapturePreviewActivity.USER_CONFIRM_PHOTO, false);
                if (camaraTake) {
                    Intent complaintPhotoIntent = new Intent(HomeActivity.this, ComplaintActivity.class);
                    // The photo extra is 1 under PHOTO_KEY, the video extra is 2 and the audio
                    // extra is 3; the photo and video values match their request codes.
                    complaintPhotoIntent.putExtra(ComplaintActivity.PHOTO_KEY, 1);
                    startActivity(complaintPhotoIntent);
                }
            }
            //Video
        } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                boolean userConfirm = data.getBooleanExtra(VideoRecorderActivity.USER_CONFIRM_VIDEO, false);
                if (userConfirm) {
                    Intent complaintVideoIntent = new Intent(HomeActivity.this, ComplaintActivity.class);
                    complaintVideoIntent.putExtra(ComplaintActivity.VIDEO_KEY, 2);
                    startActivity(complaintVideoIntent);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares the clicked view's id with each field's id, so every tile needs its
        // own distinct id in the layout.
        if (v.getId() == llPhoto.getId()) {
            Intent photoIntent = new Intent(this, PhotoCaptureActivity.class);
            startActivityForResult(photoIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

        } else if (v.getId() == llVideo.getId()) {
            Intent videoIntent = new Intent(HomeActivity.this, VideoRecorderActivity.class);
            startActivityForResult(videoIntent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);

        } else if (v.getId() == llAudio.getId()) {
            // Builds a new dialog on each tap and replaces the field, so onStop only reaches the
            // newest one.
            audioDialog = new AudioDialog(this, this);
            audioDialog.show();

        } else if (v.getId() == llText.getId()) {
            Intent textIntent = new Intent(HomeActivity.this, ComplaintActivity.class);
            startActivity(textIntent);

        } else if (v.getId() == ivPanic.getId()) {
            // Rechecks the providers at tap time, because location may have been turned on after
            // onCreate. Network off and GPS on sets provider = GPS and keeps locationActive true;
            // both off sets it false.
            boolean locationActive = true;

            // locationManager is set in onCreate, and this branch treats a null manager the same
            // as location being off.
            if (locationManager != null) {
                boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!networkEnable) {
                    boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnable) {
                        locationActive = false;
                    } else {
                        provider = LocationManager.GPS_PROVIDER;
                    }
                } else {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
            } else {
                locationActive = false;
            }

            if (locationActive) {
                // Panic needs both location and a data connection; without a connection only an
                // informational alert is shown.
                if (ConnectionUtils.isNetworkAvailable(this)) {
                    DialogController.showPanicAlertDialog(this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.without_connection_server));
                    builder.setMessage(getResources().getString(R.string.check_your_connection));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                // Same settings prompt as in onCreate, shown when no location provider is enabled.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                builder.create().show();
            }

        } else if (v.getId() == llProfile.getId()) {
            Intent profileIntent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(profileIntent);

        } else if (v.getId() == llHistory.getId()) {
            Intent historyIntent = new Intent(HomeActivity.this, HistoryActivity.class);
            startActivity(historyIntent);

        } else if (v.getId() == llConfiguration.getId()) {
            Intent configurationIntent = new Intent(HomeActivity.this, ConfigurationActivity.class);
            startActivity(configurationIntent);

        } else if (v.getId() == llAbout.getId()) {
            Intent aboutIntent = new Intent(HomeActivity.this, AboutActivity.class);
            startActivity(aboutIntent);
        }
    }

    /**
     * Cancelling the audio dialog needs no action from this screen.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        // The audio was confirmed in the dialog, so the complaint screen opens with the audio
        // extra.
        Intent complaintAudioIntent = new Intent(HomeActivity.this, ComplaintActivity.class);
        complaintAudioIntent.putExtra(ComplaintActivity.AUDIO_KEY, 3);
        startActivity(complaintAudioIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only a non-null fix stops the updates; the fix itself is not stored here.
        if (location != null) {
            locationManager.removeUpdates(this);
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

    /**
     * Runs UserBO.checkSeed off the main thread for the cached seed and user id. A missing
     * connection sets hasInternet to false, and any other exception is swallowed and yields null,
     * so in both cases onPostExecute does nothing.
     */
    private class CheckSeedAsync extends AsyncTask<Void, Void, GenericResponse> {

        private Activity activity;
        private String seed;
        private Integer userId;
        private boolean hasInternet = true;

        public CheckSeedAsync(Activity activity, String seed, Integer userId) {
            this.activity = activity;
            this.seed = seed;
            this.userId = userId;
        }

        @Override
        protected GenericResponse doInBackground(Void... params) {
            try {
                return new UserBO().checkSeed(activity, seed, userId);
            } catch (WithoutInternetException withoutInternetException) {
                // Set only here; onPostExecute skips the logout when no connection was available.
                hasInternet = false;
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);
            // Logs out only when connected, with a response present, a failed result and number 8
            // or 9. For example, a failure with number 8 proceeds, while a failure with number 7
            // or any successful response does nothing.
            if (hasInternet && genericResponse != null && !genericResponse.getSucesso() && (genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9)) {
                String title = "";
                String message = "";

                if (StringUtils.isNotBlank(genericResponse.getTitle())) {
                    title = genericResponse.getTitle();
                }

                if (StringUtils.isNotBlank(genericResponse.getMensagem())) {
                    message = genericResponse.getMensagem();
                }

                // When the server sends both a title and a message, they are shown first;
                // otherwise the user is logged out without a dialog.
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    // getResources is the enclosing activity's, which resolves the OK label for
                    // the button.
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Logout runs only after the user acknowledges the server's message.
                            SessionUtils.logout(activity);
                        }
                    });
                    builder.create().show();
                } else {
                    SessionUtils.logout(activity);
                }
            }
        }
    }
}
