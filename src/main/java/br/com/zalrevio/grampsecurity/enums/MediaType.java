/*
 * Media kinds, each carrying a fixed integer id that getId returns.
 */
package br.com.zalrevio.grampsecurity.enums;

public enum MediaType {

	VIDEO(1), PHOTO(2), AUDIO(3), VIDEO_HISTORY_DETAILS(10), PHOTO_HISTORY_DETAILS(20);

	private int id;

	private MediaType(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
