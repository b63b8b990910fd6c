/*
 * Receives orientation changes as a from/to pair of the four constants declared here.
 */
package br.com.zalrevio.grampsecurity.listener;

public interface VideoOrientationListener {

	int PORTRAIT = 0;
	int LANDSCAPE = 1;
	int REVERSE_LANDSCAPE = 2;
	int REVERSE_PORTRAIT = 3;

	void onOrientationChanged(int fromOrientation, int toOrientation);

}
