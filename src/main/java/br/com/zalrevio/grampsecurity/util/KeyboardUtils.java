/*
 * Hides the soft keyboard from the window that holds the given view.
 */
package br.com.zalrevio.grampsecurity.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A view that is not attached to a window has no token; flag 0 adds no extra condition for
		// hiding.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
