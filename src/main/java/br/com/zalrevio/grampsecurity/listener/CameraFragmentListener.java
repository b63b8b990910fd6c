/*
 * Callback for a camera screen: either a captured bitmap or a camera failure.
 */
package br.com.zalrevio.grampsecurity.listener;

import android.graphics.Bitmap;

public interface CameraFragmentListener {

	void onPictureTaken(Bitmap bitmap);

	void onCameraError();

}
