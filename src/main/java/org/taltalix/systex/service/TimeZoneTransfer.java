package org.taltalix.systex.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneTransfer {
	/**
	 * Writes the instant sourceDate as wall-clock time in targetTimeZone. The instant does not
	 * depend on sourceTimeZone; a copy of the shared formatter is used, so the caller's formatter
	 * keeps its own zone.
	 */
	public static String dateTransformBetweenTimeZone(Date sourceDate, SimpleDateFormat formatter, TimeZone sourceTimeZone, TimeZone targetTimeZone) {
		SimpleDateFormat targetFormatter = (SimpleDateFormat) formatter.clone();
		targetFormatter.setTimeZone(targetTimeZone);
		return targetFormatter.format(sourceDate);
	}
}
