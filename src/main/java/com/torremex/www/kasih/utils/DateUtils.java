/*
 * Turns timestamp strings into display strings. Each format method parses text in the form
 * 'yyyy-MM-dd kk:mm:ss', with a 'T' separator turned into a space, and falls back to the current
 * time if parsing fails. It then passes the epoch milliseconds as a decimal string to formatDate,
 * which renders them in the device time zone. A null input yields an empty string.
 */
package com.torremex.www.kasih.utils;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date extra utilities for date formats and formatting date into different formats.
 *
 */
public class DateUtils {

    /**
     * dateStamp must hold epoch milliseconds as digits; anything else makes Long.parseLong throw
     * NumberFormatException.
     */
    public static String formatDate(String dateStamp, String dateFormat) {
        return DateFormat.format(dateFormat, Long.parseLong(dateStamp)).toString();
    }

    public static String formatTime(String timeToFormat) {
        String finalTimeString = "";
        // The parse locale comes from AppState.cachedPhone when it is set, otherwise from the
        // device default. The parser uses the default time zone, so the text is read as local
        // time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", AppState.cachedPhone != null ? new Locale(AppState.cachedPhone) : Locale.getDefault());
        Date curDateTime = new Date();
        if (timeToFormat != null) {
            timeToFormat = timeToFormat.replace("T", " ");
            long date;
            try {
                date = simpleDateFormat.parse(timeToFormat.trim()).getTime();
            } catch (ParseException ex) {
                date = System.currentTimeMillis();
            }
            finalTimeString = formatDate(String.valueOf(date), "h:mm a");

        }
        return finalTimeString;
    }

    public static String formatDay(String timeToFormat) {

        String finalTimeString = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", AppState.cachedPhone != null ? new Locale(AppState.cachedPhone) : Locale.getDefault());
        TimeZone timeZone = TimeZone.getDefault();
        Date curDateTime = new Date();
        if (timeToFormat != null) {
            timeToFormat = timeToFormat.replace("T", " ");
            long date;
            try {
                date = simpleDateFormat.parse(timeToFormat.trim()).getTime();
            } catch (ParseException ex) {
                date = System.currentTimeMillis();
            }
            // Same parsing as formatTime, but the result shows year, abbreviated month name and
            // day instead of the clock time.
            finalTimeString = formatDate(String.valueOf(date), "yyyy-MMM-dd");

        }
        return finalTimeString;
    }

    public static String formatTimeWithOffset(String timeToFormat) {
        long date = 0;
        String finalTimeString = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", AppState.cachedPhone != null ? new Locale(AppState.cachedPhone) : Locale.getDefault());
        TimeZone timeZone = TimeZone.getDefault();
        Date curDateTime = new Date();
        if (timeToFormat != null) {
            timeToFormat = timeToFormat.replace("T", " ");
            try {
                date = simpleDateFormat.parse(timeToFormat.trim()).getTime();

                // Shift by the device's time zone offset in whole hours
                int offset = timeZone.getOffset(curDateTime.getTime()) / 3600000;

                // Integer division keeps whole hours only. A +5:30 zone gives 19800000 / 3600000 =
                // 5, so the stamp moves 5 hours, and a -3:30 zone moves it -3 hours.
                date = date + TimeUnit.HOURS.toMillis(offset);


            } catch (ParseException ex) {
                date = System.currentTimeMillis();
            }
            finalTimeString = formatDate(String.valueOf(date), "h:mm a");

        }
        return finalTimeString;

    }


}
