package de.norvania.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time functions.
 */
public class HelperDT {

	private HelperDT() {
	}

	/**
	 * Formats a duration in milliseconds as days, hours, minutes and seconds, e.g. "3d 04:05:06".
	 */
	public static final String getRuntimeDHMS(long lngMillis) {
		long lngSeconds = lngMillis / 1000L;
		StringBuffer strb = new StringBuffer();
		strb.append(lngSeconds / 86400L).append("d ");
		strb.append(HelperFormat.rset(lngSeconds / 3600L % 24L, 2, '0')).append(':');
		strb.append(HelperFormat.rset(lngSeconds / 60L % 60L, 2, '0')).append(':');
		strb.append(HelperFormat.rset(lngSeconds % 60L, 2, '0'));
		return strb.toString();
	}

	/**
	 * Returns the date as "yyyyMMdd", e.g. "20240131". The width is fixed, so results compare
	 * correctly as text.
	 */
	public static final String getYYYYMMDD(Date dat) {
		return new SimpleDateFormat("yyyyMMdd").format(dat);
	}

	/**
	 * Returns the time of day as "HHmmss" (24 hours), e.g. "235959". The width is fixed, so
	 * results compare correctly as text.
	 */
	public static final String getHHMMSS(Date dat) {
		return new SimpleDateFormat("HHmmss").format(dat);
	}
}
