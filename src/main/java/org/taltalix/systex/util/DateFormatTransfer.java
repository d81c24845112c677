/*
 * Rewrites ISO-style timestamps as space-separated text with three fractional digits; unmatched
 * lengths return unchanged.
 */
package org.taltalix.systex.util;

public class DateFormatTransfer {
    public static String transferMySqlDateFormat(String dateString) {
        String rString = dateString.replaceAll( "T", " " ).replaceAll( "Z", "" );
        int length = rString.length();
        if (length == 16) {
            rString = rString + ":00.000";
        } else if (length == 19) {
            rString = rString + ".000";
        } else if (length > 19 && rString.contains(".")) {
            int index = rString.indexOf(".");
            int v = 4;
            if (rString.length() < index + v)
            {
                v = rString.length() - index;
            }
            rString = rString.substring(0, index + v);
            int new_length = rString.length();
            for (int i = 0; i < 23 - new_length; i++)
            {
                rString = rString + "0";
            }
        }
        return rString;
    }
}
