package br.com.zalrevio.grampsecurity.util;

import java.io.File;

/**
 * The media attached to the complaint being written; null when none.
 */
public class ResourceUtils {

	/**
	 * Static, so these outlast any activity and stay set until assigned null.
	 */
	public static File imagePath;
	public static File videoPath;
	public static File audioPath;
}
