package com.misalio.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeDateUtils {

    public static Date getCurrentDateInUtcTimeZone() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    /**
     * True when the date lies within that many seconds of now, before or after.
     */
    public static boolean isCurrentDateInRangeWith(Date date, int seconds) {
        return date != null
                && Math.abs(System.currentTimeMillis() - date.getTime()) <= seconds * 1000L;
    }
}
