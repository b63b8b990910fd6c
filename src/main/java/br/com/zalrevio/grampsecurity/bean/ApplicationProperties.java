package br.com.zalrevio.grampsecurity.bean;

import android.content.Context;

import br.com.zalrevio.grampsecurity.R;

/**
 * Static state shared across the app; it lasts only while the process lives.
 */
public class ApplicationProperties {

	/**
	 * True while PanicActivity is shown; PanicService then reports to it by broadcast.
	 */
	public static boolean panicActivityActive = false;

	/**
	 * The web service's base URL, ending in "/", from the web_service_url string resource.
	 */
	public static String getWebServiceURL(Context context) {
		return context.getString(R.string.web_service_url);
	}
}
