/*
 * Writes log lines that start with a UTC timestamp and a level tag.
 */
package org.taltalix.systex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EsmPrint {
	private static String getNowTime() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// The X pattern letter prints Z for a zero offset, so every stamp ends in Z.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		df.setTimeZone(tz);
		return df.format(new Date());
	}
	
	// level: 0 info, 1 warning, 2 error
	public static void print(int level, String mess) {
		switch (level) {
		case 0:
			System.out.println(EsmPrint.getNowTime()+" [info] "+mess);
			break;
		case 1:
			System.out.println(EsmPrint.getNowTime()+" [warn] "+mess);
			break;
		case 2:
			// Only errors go to standard error.
			System.err.println(EsmPrint.getNowTime()+" [err ] "+mess);
			break;
		default:
			// Unknown levels show their number, so level 3 prints "[3]".
			System.out.println(EsmPrint.getNowTime()+" ["+level+"] "+mess);
			break;
		}
		
	}
}
