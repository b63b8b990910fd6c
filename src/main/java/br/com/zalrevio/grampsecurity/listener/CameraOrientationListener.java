/*
 * Snaps raw sensor angles to 0, 90, 180 or 270. When built with a VideoOrientationListener, it
 * reports each change as a from/to pair of that interface's constants.
 * currentNormalizedOrientation holds the latest snapped angle and savedNormalizedOrientation holds
 * the last one reported, so an unchanged angle is never reported twice. rememberOrientation copies
 * the current angle into a third slot for later reading. Readings arrive only between enable() and
 * disable(), which come from OrientationEventListener.
 */
package br.com.zalrevio.grampsecurity.listener;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class CameraOrientationListener extends OrientationEventListener {

	private int currentNormalizedOrientation;
	private int savedNormalizedOrientation;
	private int rememberedNormalizedOrientation;
	private VideoOrientationListener videoOrientationListener;

	public CameraOrientationListener(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public CameraOrientationListener(Context context, VideoOrientationListener videoOrientationListener) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.videoOrientationListener = videoOrientationListener;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// Skipped when the device lies flat, so the last snapped angle is kept.
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		}

		currentNormalizedOrientation = normalize(orientation);

		if (videoOrientationListener != null) {
			// saved starts at 0, so a first reading of 100 snaps to 90 and is reported as PORTRAIT
			// to LANDSCAPE.
			if (currentNormalizedOrientation != savedNormalizedOrientation) {
				int from = getOrientation(savedNormalizedOrientation);
				int to = getOrientation(currentNormalizedOrientation);

				videoOrientationListener.onOrientationChanged(from, to);

				savedNormalizedOrientation = currentNormalizedOrientation;
			}
		}
	}

	private int getOrientation(int normalizedOrientation) {
		if (normalizedOrientation == 90) {
			return VideoOrientationListener.LANDSCAPE;
		} else if (normalizedOrientation == 180) {
			return VideoOrientationListener.REVERSE_PORTRAIT;
		} else if (normalizedOrientation == 270) {
			return VideoOrientationListener.REVERSE_LANDSCAPE;
		} else {
			return VideoOrientationListener.PORTRAIT;
		}
	}

	// Snaps the sensor angle to 0/90/180/270; angles between the bands keep the current value
	private int normalize(int degrees) {
		if (degrees > 330 || degrees <= 30) {
			return 0;
		}
		if (degrees > 60 && degrees <= 120) {
			return 90;
		}
		if (degrees > 150 && degrees <= 210) {
			return 180;
		}
		if (degrees > 240 && degrees <= 300) {
			return 270;
		}
		// For example, 45 returns whatever was last snapped, while 340 returns 0.
		return currentNormalizedOrientation;
	}

	public void rememberOrientation() {
		rememberedNormalizedOrientation = currentNormalizedOrientation;
	}

	public int getRememberedOrientation() {
		return rememberedNormalizedOrientation;
	}
}
