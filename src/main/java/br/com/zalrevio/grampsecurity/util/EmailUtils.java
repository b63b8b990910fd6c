/*
 * Checks an address against Android's built-in email pattern, which must match the whole text.
 */
package br.com.zalrevio.grampsecurity.util;

import android.util.Patterns;

public class EmailUtils {

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
