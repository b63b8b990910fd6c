package br.com.zalrevio.grampsecurity.util;

import java.util.regex.Pattern;

public class RegexUtils {

	/**
	 * True when the whole text matches the regex.
	 */
	public static boolean isRegex(String regex, String text) {
		// Compiled on every call; an invalid regex throws PatternSyntaxException.
		return Pattern.compile(regex).matcher(text).matches();
	}
}
