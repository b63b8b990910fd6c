/*
 * Reports whether the device has an active network that is connected.
 */
package br.com.zalrevio.grampsecurity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and so false; a connected network does not prove the server
		// can be reached.
		return networkInfo != null && networkInfo.isConnected();
	}
}
