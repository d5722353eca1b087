/*
 * Date and time helpers for display. They format epoch milliseconds with a given pattern, format
 * durations as mm:ss or HH:mm:ss, and turn a timestamp string in seconds into a short label.
 * handleTimestamp picks a full date, a time of day, a localized "yesterday", or a weekday name,
 * using isYesterday and dayOfTheWeek. The localized strings come from resources through
 * Api.getContext().
 */
package io.summa.lib.utils;

import android.text.format.DateUtils;

import io.summa.lib.Api;
import io.summa.lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * Takes epoch milliseconds and formats them in the default time zone of the Calendar instance.
     */
    public static String getFormattedDateFromTimestamp(long timestamp, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        return sdf.format(cal.getTime());
    }

    public static String getCurrentFormattedDate(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Example: 3,725,000 ms gives 1 h, 2 min and 5 s, so "01:02:05". 65,000 ms gives "01:05",
     * because hours are left out when they are zero. The remainders keep minutes and seconds below
     * 60.
     */
    public static String getMillisFormatted(int milliseconds) {
        int hours = (milliseconds / (1000 * 60 * 60));
        int mins = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int secs = ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, mins, secs) : String.format("%02d:%02d", mins, secs);
    }

    /**
     * Input is seconds since the epoch as a decimal string, turned into milliseconds by
     * multiplying by 1000. Text that is not a number makes Long.parseLong throw
     * NumberFormatException.
     */
    public static String handleTimestamp(String timestamp) {
        if (timestamp == null) {
            return "";
        }
        String dateFormatted;
        long timestampLong = Long.parseLong(timestamp) * 1000;
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date());
        // The cutoff is exactly seven days before now, to the millisecond, not a calendar-day
        // boundary.
        currentCal.add(Calendar.DATE, -7);
        // How old is date, more than one week
        if ((currentCal.getTime()).getTime() > timestampLong) {
            dateFormatted = new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestampLong));
        } else {
            // If today
            if (DateUtils.isToday(timestampLong)) {
                dateFormatted = new SimpleDateFormat("HH:mm").format(new Date(timestampLong));
            } else {
                // If yesterday
                if (isYesterday(timestampLong)) {
                    dateFormatted = Api.getContext().getResources().getString(R.string.day_yesterday);
                } else {
                    Calendar messageCal = Calendar.getInstance();
                    messageCal.setTimeInMillis(timestampLong);
                    int dayOfTheWeek = messageCal.get(Calendar.DAY_OF_WEEK);
                    dateFormatted = dayOfTheWeek(dayOfTheWeek);
                }
            }
        }
        return dateFormatted;
    }

    /**
     * Moves the current moment back one day and compares year, month and day of month in the
     * default time zone. Any time on the previous calendar date matches, whatever the hour.
     */
    public static boolean isYesterday(long milliseconds) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(milliseconds);
        cal1.add(Calendar.DATE, -1);

        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

        return sameDay;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values to localized names; any other value gives an empty string.
     */
    public static String dayOfTheWeek(int day) {
        String dayOfTheWeek = "";
        switch (day) {
            case Calendar.SUNDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_sunday);
                break;
            case Calendar.MONDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                dayOfTheWeek = Api.getContext().getResources().getString(R.string.day_saturday);
                break;
        }
        return dayOfTheWeek;
    }

}
