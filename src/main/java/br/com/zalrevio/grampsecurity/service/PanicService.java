/*
 * Runs one panic from start to finish. On creation it picks a location provider, fixes the two
 * media paths, reads whether mobile data and Wi-Fi are up, and calls startPanic, which chooses
 * audio or video and nulls the path it won't use. Audio records for 15 s from onStartCommand;
 * video starts when the 1×1 overlay's surface is created and records for about 15.2 s on a worker
 * thread. sendComplaint then waits up to 30 s for a location fix, after which SendPanic uploads
 * the fix with the kept file, retrying failures. The outcome reaches the screen as a local
 * finish_panic broadcast or as a toast.
 */
package br.com.zalrevio.grampsecurity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.bo.PanicBO;
import br.com.zalrevio.grampsecurity.cache.CacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.to.LocationCache;
import br.com.zalrevio.grampsecurity.to.User;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PanicService extends Service implements SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private WindowManager windowManager;
	/**
	 * Set only by startPanic during onCreate and read in onStartCommand; Android runs onCreate
	 * first, so the mode is known by then.
	 */
	private boolean isAudio = false;
	private MediaRecorder audioRecorder = null;
	private Camera camera = null;
	private MediaRecorder videoRecorder = null;
	/**
	 * After startPanic exactly one of these two paths stays non-null, and the location listener
	 * uploads whichever one it is.
	 */
	private File audioPath;
	private File videoPath;
	private LocationManager locationManager;
	/**
	 * Stays null when neither provider is enabled; sendComplaint then ends the panic with the
	 * invalid-location message instead of waiting for a fix.
	 */
	private String provider = null;
	/**
	 * Counts retries across the chain of SendPanic tasks; it lives on the service because each
	 * retry is a new task instance.
	 */
	private int retryCount;
	private final int NUM_RETRY = 3;
	private boolean is3g;
	private boolean isWifi;
	public static final String PANIC_MESSAGE = "PANIC_MESSAGE";
	/**
	 * The 30 s location timeout thread; the listener interrupts it when a fix arrives.
	 */
	private Thread locationThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			// The network provider is preferred, and GPS is used only when network is disabled.
			boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isNetworkEnable) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
		}
		// App-specific external storage; the files keep fixed names, so each panic overwrites the
		// previous recording.
		File dir = new File(getExternalFilesDir(null), "MEDIA");
		if (!dir.exists())
			dir.mkdir();

		audioPath = new File(dir.getPath() + File.separator + "ZALREVIO_AUDIO.m4a");
		videoPath = new File(dir.getPath() + File.separator + "ZALREVIO_VIDEO.mp4");

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo threeG = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (threeG != null) {
				is3g = threeG.isConnectedOrConnecting();
			}
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				isWifi = wifi.isConnectedOrConnecting();
			}
		}

		startPanic();
	}

	public void startPanic() {
		// Audio is chosen only when Wi-Fi is down, mobile data is up and panic_mode equals AUDIO
		// ignoring case, with VIDEO as the default. For example, with Wi-Fi up the result is video
		// whatever the preference, and with no link at all it is also video.
		if (!isWifi) {
			if (is3g) {
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
				isAudio = StringUtils.equalsIgnoreCase(s.getString("panic_mode", "VIDEO"), "AUDIO");
				if (isAudio) {
					videoPath = null;
					// Configured here but not prepared; startAudio, called from onStartCommand,
					// prepares and starts it.
					audioRecorder = new MediaRecorder();
					audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					audioRecorder.setOutputFile(audioPath.getAbsolutePath());
				} else {
					audioPath = null;
					this.record();
				}
			}else{
				audioPath = null;
				this.record();
			}
		} else {
			audioPath = null;
			this.record();
		}
	}

	/**
	 * Adds a 1×1 translucent system-overlay view in the top-left corner so the camera has a
	 * preview surface; recording begins in surfaceCreated once that surface exists.
	 */
	private void record() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		surfaceView = new SurfaceView(this);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		windowManager.addView(surfaceView, layoutParams);
		surfaceView.getHolder().addCallback(this);
	}

	/**
	 * Runs on the main thread after a recording stops. With no cached user, nothing is sent and
	 * nothing is broadcast.
	 */
	public void sendComplaint() {
		User user = UserCacheController.getUserCache(PanicService.this);
		if (user != null) {
			if (provider != null) {
				requestLocation(this, provider, user);
			} else {
				Intent intent = new Intent("finish_panic");
				intent.putExtra(PANIC_MESSAGE, PanicService.this.getResources().getString(R.string.invalid_location));
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}
	}

	/**
	 * The timeout thread starts before updates are requested. If no fix arrives within 30 s, it
	 * removes the listener and posts the invalid-location broadcast. If a fix does arrive, the
	 * interrupt breaks the sleep, the exception lands in the empty catch and nothing is broadcast.
	 */
	private void requestLocation(final Context context, String provider, final User user) {
		final UserLocationListener userLocationListener = new UserLocationListener(context, user);
		this.locationThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(30000);
					locationManager.removeUpdates(userLocationListener);
					// Posted to the main looper so the broadcast leaves from the main thread, not
					// from the timer thread.
					Handler handler = new Handler(context.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent("finish_panic");
							intent.putExtra(PANIC_MESSAGE, context.getResources().getString(R.string.invalid_location));
							LocalBroadcastManager.getInstance(PanicService.this).sendBroadcast(intent);
						}
					});
				} catch (Exception e) {

				}
			}
		});
		this.locationThread.start();
		// Zero minimum time and distance, so the first fix is delivered; callbacks come on the
		// calling thread's looper, which is the main one.
		locationManager.requestLocationUpdates(provider, 0, 0, userLocationListener);
	}

	/**
	 * Ends the panic with the error message, for a recorder that could not record.
	 */
	private void endPanicWithError() {
		Intent intent = new Intent("finish_panic");
		intent.putExtra(PANIC_MESSAGE, getResources().getString(R.string.error_occurred));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs only in audio mode, from onStartCommand; prepare must come before start on the recorder
	 * set up in startPanic.
	 */
	public void startAudio() {
		try {
			audioRecorder.prepare();
			audioRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// The microphone is let go and the panic ends with an error; the later stopAudio then
			// finds no recorder and sends nothing.
			audioRecorder.release();
			audioRecorder = null;
			endPanicWithError();
		}
	}

	/**
	 * release() must follow stop(), and the field is cleared so the recorder is not reused. If
	 * stop throws, nothing usable was recorded: the recorder is still released and the panic ends
	 * with an error instead of sendComplaint. Without a recorder (a failed start or an earlier
	 * stop) nothing is sent.
	 */
	public void stopAudio() {
		try {
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder = null;
			sendComplaint();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Still set only when stop threw.
			if (audioRecorder != null) {
				audioRecorder.release();
				audioRecorder = null;
				endPanicWithError();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Video mode does nothing here, since its recording starts from the overlay's surface
		// callback.
		if (isAudio) {
			startAudio();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Produces a 15 s clip; stopAudio is posted to the main thread, where it
						// goes on to call sendComplaint.
						Thread.sleep(15000);
						Handler handler = new Handler(getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								stopAudio();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// Called at once, without waiting for the timer to stop the recorder.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		videoRecorder = new MediaRecorder();

		// Marks the output to be played rotated by 90 degrees.
		videoRecorder.setOrientationHint(90);
		// Unlocked so the recorder can take over the camera; it is locked again before every
		// release.
		camera.unlock();

		videoRecorder.setPreviewDisplay(holder.getSurface());
		videoRecorder.setCamera(camera);
		videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// Sources must be set before setProfile, which applies the low-quality profile with its
		// audio codec switched to AAC.
		videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CamcorderProfile cpProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		cpProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		videoRecorder.setProfile(cpProfile);
		// videoPath is non-null here, because record runs only in the branches that null
		// audioPath.
		videoRecorder.setOutputFile(videoPath.getAbsolutePath());
		try {
			videoRecorder.prepare();
			videoRecorder.start();
		} catch (Exception e) {
			// The camera or microphone is busy, or the profile is not supported: the recorder, the
			// camera and the overlay are let go, and the panic ends with an error.
			videoRecorder.release();
			camera.lock();
			camera.release();
			windowManager.removeView(surfaceView);
			endPanicWithError();
			stopSelf();
			return;
		}

		// After about 15.2 s off the main thread, this frees the recorder, the camera and the
		// overlay, and then posts sendComplaint to the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(15200);
				} catch (Exception e) {
				}

				// stop, reset and release free the recorder, and camera.lock reclaims the camera
				// from it before the camera itself is released.
				videoRecorder.stop();
				videoRecorder.reset();
				videoRecorder.release();

				camera.lock();
				camera.release();
				windowManager.removeView(surfaceView);

				Handler handler = new Handler(getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						sendComplaint();
					}
				});
			}
		}).start();

		stopSelf();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Acts on the first non-null fix. It cancels the timeout thread and the updates, then starts
	 * one SendPanic with the coordinates as strings (for example, -23.5 becomes "-23.5") and the
	 * kept file path, passing an empty string for the other medium.
	 */
	private class UserLocationListener implements LocationListener {

		private User user;
		private Context context;

		public UserLocationListener(Context context, User user) {
			this.context = context;
			this.user = user;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				locationThread.interrupt();
				locationManager.removeUpdates(this);
				LocationCache cache = new LocationCache();
				cache.setLatitude(location.getLatitude());
				cache.setLongitude(location.getLongitude());

				if (videoPath != null) {
					new SendPanic(context, user.getSeed(), user.getUser_id(), getResources().getString(R.string.panic), String.valueOf(cache.getLatitude()), String.valueOf(cache.getLongitude()), videoPath.getAbsolutePath(), StringUtils.EMPTY).execute();
				} else if (audioPath != null) {
					new SendPanic(context, user.getSeed(), user.getUser_id(), getResources().getString(R.string.panic), String.valueOf(cache.getLatitude()), String.valueOf(cache.getLongitude()), StringUtils.EMPTY, audioPath.getAbsolutePath()).execute();
				}

			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Uploads through PanicBO off the main thread. A WithoutInternetException marks the device
	 * offline and sets the no-connection message; any other exception sets the generic error
	 * message; both cases return null.
	 */
	private class SendPanic extends AsyncTask<Void, Void, GenericResponse> {

		/**
		 * Starts true, so only a WithoutInternetException skips both the retry and the result
		 * handling.
		 */
		private boolean hasInternet = true;
		private String message;
		private Context context;
		private String seed;
		private Integer user_id;
		private String texto;
		private String latitude;
		private String longitude;
		private String video;
		private String audio;

		public SendPanic(Context context, String seed, Integer user_id, String texto, String latitude, String longitude, String video, String audio) {
			this.context = context;
			this.seed = seed;
			this.user_id = user_id;
			this.texto = texto;
			this.latitude = latitude;
			this.longitude = longitude;
			this.video = video;
			this.audio = audio;
		}

		@Override
		protected GenericResponse doInBackground(Void... params) {
			try {
				return new PanicBO().sendPanic(context, seed, user_id, texto, latitude, longitude, video, audio);
			} catch (WithoutInternetException e) {
				hasInternet = false;
				message = getResources().getString(R.string.without_connection_server);
			} catch (Exception e) {
				message = getResources().getString(R.string.error_occurred);
			}

			return null;
		}

		/**
		 * While online, a null result starts a fresh task with the same arguments until retryCount
		 * reaches 3, so at most four attempts are made and only the last one reports. A result
		 * number of 1 means success and leaves no message. Otherwise the message keeps an
		 * exception's text if there is one, else the server's non-blank mensagem, else the generic
		 * error; numbers 8 and 9 also clear the cache.
		 */
		@Override
		protected void onPostExecute(GenericResponse result) {
			super.onPostExecute(result);

			if (hasInternet) {
				if (result == null && retryCount < NUM_RETRY) {
					retryCount++;
					new SendPanic(context, seed, user_id, texto, latitude, longitude, video, audio).execute();
					return;
				} else if (result != null && result.getNumber() == 1) {

				} else {
					if (StringUtils.isBlank(message)) {
						message = context.getResources().getString(R.string.error_occurred);
						if (result != null && StringUtils.isNotBlank(result.getMensagem())) {
							message = result.getMensagem();
						}
					}

					if (result != null && (result.getNumber() == 8 || result.getNumber() == 9)) {
						CacheController.clearCache(context);
					}
				}
			}

			// With the panic screen active, the outcome goes out as finish_panic, with no message
			// extra on success; otherwise only a present message is shown, as a long toast.
			if (ApplicationProperties.panicActivityActive) {
				Intent intent = new Intent("finish_panic");
				if (StringUtils.isNotBlank(message)) {
					intent.putExtra(PANIC_MESSAGE, message);
				}
				LocalBroadcastManager.getInstance(PanicService.this).sendBroadcast(intent);
			} else if (StringUtils.isNotBlank(message)) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
