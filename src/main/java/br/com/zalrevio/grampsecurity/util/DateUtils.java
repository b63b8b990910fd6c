package br.com.zalrevio.grampsecurity.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Now in Brazil's time as yyyy-MM-dd HH:mm:ss, the datetime that goes into every token.
	 */
	public static String getBrazilDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A fixed zone, so the device's own zone never shifts the datetime.
		format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		return format.format(new Date());
	}

	/**
	 * A dd/MM/yyyy birthday, or null when the text is not such a date.
	 */
	public static Date getPtBirthdayByString(String birthday) {
		return parse("dd/MM/yyyy", birthday);
	}

	/**
	 * A yyyy-MM-dd birthday, or null when the text is not such a date.
	 */
	public static Date getEnBirthdayByString(String birthday) {
		return parse("yyyy-MM-dd", birthday);
	}

	/**
	 * A server datetime (yyyy-MM-dd HH:mm:ss) as dd/MM/yyyy HH:mm for the lists; text that does
	 * not parse is returned as it is.
	 */
	public static String dateFormatter(String data_hora) {
		try {
			// Parsed and formatted in the same device zone, so the clock time carries over
			// unchanged; this parser is lenient.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data_hora);
			return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
		} catch (ParseException e) {
			return data_hora;
		}
	}

	private static Date parse(String pattern, String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict: a day 31 in a 30-day month is rejected rather than rolled over. Text after
			// the date is still ignored.
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
