/*
 * Formats a date as a UTC instant that always carries a fractional second: ISO_INSTANT drops the
 * fraction when it is zero, so 10:15:30Z becomes 10:15:30.000Z.
 */
package com.melvivik.autobahn.util;

import com.melvivik.autobahn.common.logging.AutobahnLogger;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ConvenienceUtils {
    
    private static final AutobahnLogger logger = AutobahnLogger.getLogger(ConvenienceUtils.class);
    
    public static String appendMissingMilliSecondPrecisionToDate(ZonedDateTime date) {
        String dateString = date.format(DateTimeFormatter.ISO_INSTANT);
        if(!dateString.contains(".")) {
            dateString = dateString.replace("Z", ".000Z");
        }
        return dateString;
    }
}
