/*
 * Converts between epoch milliseconds, Date objects and date strings, and turns them into display
 * text such as relative ages, feed labels, date ranges and day/hour/minute durations. Most string
 * parsing goes through stringToDate. It tries the full ISO pattern, then ISO_FORMAT_SHORT, and
 * otherwise returns the current time, so a non-null string matching neither pattern quietly
 * becomes now. Strings in the ISO patterns are read and written in GMT, while the display
 * formatters mostly render in the device's default zone through formatDate. Every SimpleDateFormat
 * is created inside the call that uses it. The nested Timer measures elapsed milliseconds with
 * System.nanoTime for logging.
 */
package com.brivora.shoto.lib.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods, final constants and the nested Timer, so there is no shared mutable
 * state between calls.
 */
public class TimeUtil {

    /**
     * The 'Z' is quoted literal text, not a zone field, so no offset is read from or written to
     * the string; the formatter's zone, normally GMT, decides what the digits mean.
     */
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String BDAY_DATE_FORMT = "MMM, dd";
    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120,000.
     */
    public static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Integer division truncates, so 1,999,999 ns becomes 1 ms.
     */
    public static long convertNanoMil(long nano) {
        return nano / 1000000;
    }

    /**
     * Locale.US fixes digits and month text regardless of device language; the display methods
     * that build SimpleDateFormat directly follow the device locale instead.
     */
    public static SimpleDateFormat makeDateFormatter(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }

    public static String getMixpanelDate() {
        return getMixpanelDate(new Date().getTime());
    }

    public static String getMixpanelDate(Long dateInMillis) {
        // Drops the 'Z' from the ISO text, leaving the UTC wall-clock fields with milliseconds and
        // no zone marker.
        return getISODate(dateInMillis).replace("Z", "");
    }

    public static String getISODate() {
        return getISODate(new Date());
    }

    public static String getISODate(Long dateInMillis) {
        return getISODate(new Date(dateInMillis));
    }

    public static String getISODate(Date date) {
        // GMT makes the literal Z accurate: the fields written are UTC.
        final TimeZone utc = TimeZone.getTimeZone("GMT");
        final SimpleDateFormat sdf = makeDateFormatter(ISO_FORMAT);
        sdf.setTimeZone(utc);
        return sdf.format(date);
    }

    /**
     * Convert ISO string into a date
     *
     * @param date The string date in ISO format
     * @return The parsed date object
     */
    public static Date stringToDate(String date) {
        return stringToDate(date, false);
    }

    /**
     * Convert ISO string into a date
     *
     * @param date The string date in ISO format
     * @return The parsed date object
     */
    public static Date stringToDate(String date, Boolean formatToLocalTime) {
        return stringToDate(date, formatToLocalTime, ISO_FORMAT);
    }


    /**
     * Convert ISO string into a date
     *
     * @param date   The string date in ISO format
     * @param format Date format
     * @return The parsed date object
     */
    public static Date stringToDate(String date, Boolean formatToLocalTime, String format) {
        // Fallback chain: the requested pattern, then ISO_FORMAT_SHORT without milliseconds, then
        // the current time. The second attempt ignores the format argument, so a custom pattern
        // that fails still gets one ISO try.
        Date output = null;
        SimpleDateFormat sdf = makeDateFormatter(format);
        // formatToLocalTime only chooses the zone the digits are read in; the GMT default maps UTC
        // strings to the right instant.
        sdf.setTimeZone(formatToLocalTime ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
        try {
            output = sdf.parse(date);
        } catch (ParseException e) {
            // The zone is set again because a freshly made formatter starts with the device
            // default zone, which would shift the parsed instant.
            sdf = makeDateFormatter(ISO_FORMAT_SHORT);
            sdf.setTimeZone(formatToLocalTime ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));

            try {
                output = sdf.parse(date);
            } catch (ParseException ex) {
                // Text neither pattern accepts becomes now, so callers cannot tell a bad string
                // from a current one.
                output = new Date();
            }
        }
        return output;
    }

    public static String stringToTime(String date) {
        Date output = null;
        SimpleDateFormat sdf = makeDateFormatter(ISO_FORMAT);
        // Parses only the full ISO pattern and reads the digits in the device zone rather than
        // GMT; a failed parse uses the current time.
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            output = sdf.parse(date);
        } catch (ParseException e) {
            output = new Date();
        }

        // Built without a locale or zone, so the output follows the device's defaults.
        SimpleDateFormat sdtf = new SimpleDateFormat("HH:mm a");
        return sdtf.format(output.getTime());
    }

    public static String stringToTime(String date, String format) {
        Date output = null;
        // Same parse as the one-argument version; only the output pattern comes from the caller,
        // rendered with the default locale and zone.
        SimpleDateFormat sdf = makeDateFormatter(ISO_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            output = sdf.parse(date);
        } catch (ParseException e) {
            output = new Date();
        }

        SimpleDateFormat sdtf = new SimpleDateFormat(format);
        return sdtf.format(output.getTime());
    }

    public static long getCurrentTimeInMills() {
        // The round trip through ISO text keeps millisecond precision, so the result matches the
        // clock at the time of the call.
        return stringToDate(TimeUtil.getISODate()).getTime();
    }

    /**
     * Get year in a specified date
     *
     * @param date
     * @return date in year format
     */
    public static String getYear(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // The year is taken in GMT, so an instant near the turn of the year can report a different
        // year than the local calendar.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }


    /**
     * Format a date in a specified format
     *
     * @param date
     * @param format
     * @return formatted data in local timezone
     */
    public static String formatDate(Date date, String format) {
        return formatDate(date, true, format);
    }

    /**
     * Format a date in a specified format
     *
     * @param date    The date to format
     * @param isLocal Whether to format in the local timezone or in GMT
     * @param format
     * @return formatted data
     */
    public static String formatDate(Date date, Boolean isLocal, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // isLocal picks the zone; the pattern text uses the device's default locale because no
        // locale is passed.
        sdf.setTimeZone(isLocal ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Format a date in local timezone
     *
     * @param date
     * @return formatted data
     */
    public static String formatDate(String date) {
        // Parses as GMT ISO, then renders in the local zone through the Date overload.
        Date dateObj = stringToDate(date);
        return formatDate(dateObj);
    }

    /**
     * Format a date in local timezone
     *
     * @param date
     * @return formatted data
     */
    public static String formatDate(Date date) {
        // Both years are four-digit strings from getYear in GMT, so compareTo orders them the same
        // as numbers; a negative result means an earlier year.
        String currentYear = getYear(new Date());
        String inputYear = getYear(date);
        String format = "dd MMMM";
        if(inputYear.compareTo(currentYear) < 0) {
            // Two single quotes are an escaped apostrophe, so earlier years get an apostrophe and
            // two-digit year after the month; current and later years show only day and month.
            format += " ''yy";
        }
        return formatDate(date, format);
    }

    /**
     * Get date in milliseconds from an ISO date string
     *
     * @param date ISO date to get milliseconds from
     * @return Milliseconds from date string
     */
    public static long longFromISODate(String date) {
        // Shares stringToDate's fallback, so an unparseable string yields about the current time.
        return stringToDate(date).getTime();
    }

    /**
     * Get the time difference in minutes from now. new Date() - dateTime
     *
     * @param dateTime
     */
    public static float timeDiff(String dateTime) {
        return timeDiff(dateTime, TimeUnit.MINUTES);
    }

    /**
     * Get the time difference in specified unit from now. new Date() - dateTime
     *
     * @param dateTime
     * @param unit
     * @return time difference in mentioned units
     */
    public static float timeDiff(String dateTime, TimeUnit unit) {
        long now = longFromISODate(getISODate());
        long then = longFromISODate(dateTime);
        // TimeUnit.convert truncates toward zero: 90,000 ms in MINUTES gives 1, returned as 1.0.
        // Both ends pass through the same ISO round trip, so their precision matches.
        return unit.convert(now - then, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the time difference in minutes between two date string dateFrom - dateTo
     */
    public static float timeDiff(String dateFrom, String dateTo) {
        return timeDiff(dateFrom, dateTo, TimeUnit.MINUTES);
    }

    /**
     * Get the time difference in specified unit between two date string dateFrom - dateTo
     *
     * @param dateFrom
     * @param dateTo
     * @param unit
     * @return time difference in mentioned units
     */
    public static float timeDiff(String dateFrom, String dateTo, TimeUnit unit) {
        // Null or empty strings count as 0 instead of being parsed.
        long from = !TextUtils.isEmpty(dateFrom) ? longFromISODate(dateFrom) : 0;
        long to = !TextUtils.isEmpty(dateTo) ? longFromISODate(dateTo) : 0;

        if (from == 0) {
            return -to;
        } else if (to == 0) {
            return from;
        } else {
            // The conversion is applied only when both values are present; from later than to
            // gives a positive result.
            return unit.convert(from - to, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns the span from dateFrom to dateTo as a single count in one unit, with the unit word
     * taken from string resources in singular or plural.
     */
    public static String getTimeDiffForDisappearingShare(String dateFrom, String dateTo) {
        long from = !TextUtils.isEmpty(dateFrom) ? longFromISODate(dateFrom) : 0;
        long to = !TextUtils.isEmpty(dateTo) ? longFromISODate(dateTo) : 0;
        // diff is to minus from; a missing dateFrom counts as 0.
        long diff = to - from;

        // All counts truncate. Example: diff 90,000 gives seconds 90, minutes 1, hours 0, so the
        // result is 1 with the singular minute string. Diff 259,200,000 gives days 3, weeks 0, so
        // 3 with the plural day string.
        long seconds = diff / 1000;
        long minutes = diff / (60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        long days = diff / ONE_DAY;
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000, which still fits in int before widening to long.
        long weeks = diff / (7 * 24 * 60 * 60 * 1000);
        long months = (long) ((double) diff / 2.6279999994240003E9);
        long years = diff / (365L * 24 * 60 * 60 * 1000);

        // Checks go from the smallest unit up, so the unit reported is the largest one whose next
        // larger count is still below one. A negative diff lands in the first branch.
        if (seconds < 1)
            return Util.getString(R.string.less_than_a_second);
        else if (minutes < 1)
            return seconds + " " + Util.getString(R.string.seconds);
        else if (hours < 1)
            return minutes + " " + Util.getString(minutes == 1 ? R.string.min : R.string.mins);
        else if (days < 1)
            return hours + " " + Util.getString(hours == 1 ? R.string.hour : R.string.hours);
        else if (weeks < 1)
            return days + " " + Util.getString(days == 1 ? R.string.day : R.string.days);
        else if (months < 1)
            return weeks + " " + Util.getString(weeks == 1 ? R.string.week : R.string.weeks);
        else if (years < 1)
            return months + " " + Util.getString(months == 1 ? R.string.month : R.string.months);
        else
            return years + " " + Util.getString(years == 1 ? R.string.year : R.string.years);

    }

    /**
     * Same rules as the string overload, but on epoch millis, with 0 standing for an absent value.
     */
    public static float timeDiff(long dateFrom, long dateTo, TimeUnit unit) {
        if (dateFrom == 0) {
            return -dateTo;
        } else if (dateTo == 0) {
            return dateFrom;
        } else {
            return unit.convert((dateFrom - dateTo), TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Get number of days in current month
     *
     * @return number of days this month
     */
    public static int getDaysInCurrentMonth() {
        final Calendar cal = Calendar.getInstance();
        // Anchors on day 1 of the current local month so getActualMaximum reports that month's
        // length, e.g. 29 for February in a leap year.
        GregorianCalendar gc = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        return gc.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get number of days in the current year
     *
     * @return number of days this year
     */
    public static int getDaysInLastYear() {
        final Calendar cal = Calendar.getInstance();
        GregorianCalendar gc = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Returns the length of the current local year: 365, or 366 in a leap year.
        return gc.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /**
     * 86,400,000 ms; the int product fits and is widened to long on assignment.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    public static final long TWO_DAYS = 2 * ONE_DAY;

    public static Boolean validJustTaken(String createdAt) {
        long now = longFromISODate(getISODate());
        long then = longFromISODate(createdAt);
        // True when createdAt is under 24 hours old. A future or unparseable timestamp also
        // passes, because the difference is then negative or near zero.
        return (now - then) < ONE_DAY;
    }

    /**
     * Both dates' years come from getYear in GMT, matching the GMT rendering below.
     */
    public static String getFullForm(String createdAt) {
        Date current = new Date();
        Date createdDate = stringToDate(createdAt);

        String currentYear = getYear(current);
        String inputYear = getYear(createdDate);

        String format = "MMM dd','"; // Apr 17,
        if(inputYear.compareTo(currentYear) < 0) {
            // Append previous year to date
            format = "MMM dd ''yy','";
        }
        // Added after either variant: a space, the hour without padding, a literal colon, the
        // minutes and the AM/PM marker.
        format += " h':'mma";

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Renders in GMT, unlike formatDate, so the clock time shown is UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(createdDate);
    }

    public static String formatDateFromISOString(String createdAt) {
        return formatDateFromISOString(createdAt, true);
    }

    public static String formatDateFromISOString(String createdAt, Boolean showJustTaken) {
        long then = stringToDate(createdAt).getTime();
        long now = new Date().getTime();

        // With the flag set, anything under 24 hours old becomes relative text: the just_now
        // string under 5 seconds, otherwise DateUtils' relative phrase. Older times, and every
        // time when the flag is off, go to formatDate.
        if (showJustTaken) {
            if ((now - then) < ONE_DAY) {
                if ((now - then) < 5000) {
                    return Util.getString(R.string.just_now);
                } else {
                    // getRelativeDateTimeString joins a relative phrase and a clock time with a
                    // comma; splitting on ',' keeps the phrase. TWO_DAYS is the span past which
                    // DateUtils would switch to an absolute date.
                    String when = DateUtils.getRelativeDateTimeString(CustomApplication.getContext(), then, DateUtils.SECOND_IN_MILLIS, TWO_DAYS, 0).toString();
                    return when.split(",")[0];
                }
            }
        }

        return formatDate(createdAt);
    }

    /**
     * Epoch-millis form of the method above, skipping the parse.
     */
    public static String formatDateFromISOString(long then, Boolean showJustTaken) {
        long now = new Date().getTime();
        if (showJustTaken) {
            if ((now - then) < ONE_DAY) {
                if ((now - then) < 5000) {
                    return Util.getString(R.string.just_now);
                } else {
                    String when = DateUtils.getRelativeDateTimeString(CustomApplication.getContext(), then, DateUtils.SECOND_IN_MILLIS, TWO_DAYS, 0).toString();
                    return when.split(",")[0];
                }
            }
        }
        return formatDate(new Date(then));
    }

    public static String formatDateForFeed(String createdAt) {

        long now = new Date().getTime();
        long then = stringToDate(createdAt).getTime();

        // Like formatDateFromISOString with the flag on, plus the yesterday string for ages from
        // 24 up to 48 hours; older items use formatDate.
        if ((now - then) < ONE_DAY) {
            if ((now - then) < 5000) {
                return Util.getString(R.string.just_now);
            } else {
                String when = DateUtils.getRelativeDateTimeString(CustomApplication.getContext(), then, DateUtils.SECOND_IN_MILLIS, TWO_DAYS, 0).toString();
                return when.split(",")[0];
            }
        } else if ((now - then) < (2 * ONE_DAY)) {
            return Util.getString(R.string.yesterday);
        }

        return formatDate(new Date(then));
    }

    /**
     * Zone ID shared by most of the GMT conversions below.
     */
    private static final String GMT = "GMT";

    /**
     * Parses a 'yyyy:MM:dd HH:mm:ss' timestamp as GMT and returns epoch milliseconds. On any
     * failure, including null input, the exception is passed to ExceptionHandler and 0 is
     * returned.
     */
    public static long parseDateTaken(String dateRecorded) {
        SimpleDateFormat formatter = makeDateFormatter("yyyy:MM:dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone(GMT));

        long dateNanoSeconds = 0;
        try {
            dateNanoSeconds = formatter.parse(dateRecorded).getTime();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return dateNanoSeconds;
    }

    /**
     * Stopwatch based on System.nanoTime, which is monotonic, so changes to the wall clock do not
     * affect readings.
     */
    public static class Timer {

        /**
         * nanoTime at the last start or lap; only differences between readings are meaningful.
         */
        private long startTime;

        public Timer() {
            beginTiming();
        }

        /**
         * Start timing from now
         */
        public void beginTiming() {
            startTime = System.nanoTime();
        }

        /**
         * Log difference between now and initiated time
         */
        public void logDuration() {
            logDuration("");
        }

        /**
         * Get milliseconds elapsed since the initiated time and restart timing
         */
        public long getTime() {
            return getTime(true);
        }

        public long getTime(Boolean repeat) {
            long now = System.nanoTime();
            long time = convertNanoMil(now - startTime);
            // When repeat is true this works as a lap timer: the start moves to now, so the next
            // call measures from here. Example: calls at 150 and 400 ms after the start return
            // 150, then 250.
            if(repeat) {
                startTime = now;
            }
            return time;
        }

        /**
         * Log difference between now and initiated time
         *
         * @param msg Message to be logged
         */
        public void logDuration(String msg) {
            long now = System.nanoTime();
            LogUtil.controlledLog("TIMING", msg + "|so far: " + convertNanoMil(now - startTime));
            // Always restarts, so successive log lines show each segment's length rather than a
            // running total.
            startTime = now;
        }
    }

    /**
     * Parses day, hour and minute in the device zone with the formatter's default year and month.
     * The result is an epoch instant early in the epoch year, not a pure length; parseDuration
     * gives a length. Failure reports the exception and returns 0.
     */
    public static long parseTimeTaken(String time) {
        SimpleDateFormat formatter = makeDateFormatter("dd:HH:mm");
        long dateMiliseconds = 0;
        try {
            dateMiliseconds = formatter.parse(time).getTime();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return dateMiliseconds;
    }

    public static String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // Integer division by 3,600,000 drops any partial hour: +5:30 (19,800,000 ms) gives 5 and
        // -3:30 gives -3. The offset includes daylight saving at the current instant.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis()) / 3600000;

        return offsetInMillis + "";
    }

    public static String getJoinedDate() {
        Device device = Device.getDevice();
        Date date = stringToDate(device.createdAt);

        // The 104-week transition keeps the text relative for about two years, and FORMAT_UTC
        // renders any absolute part in UTC.
        return DateUtils.getRelativeDateTimeString(CustomApplication.getContext(), date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 104, DateUtils.FORMAT_UTC).toString();
    }


    public static Boolean isExpired(String modifiedAt) {
        long then = longFromISODate(modifiedAt);
        long now = new Date().getTime();

        long thirtySeconds = 30 * 1000;
        // True when modifiedAt is less than 30 seconds in the future or already past; an
        // unparseable string counts as now and so returns true.
        return (then - now) < thirtySeconds;
    }

    /**
     * Days to push a date forward after a reshuffle or after a manual dismiss, used by
     * getNextAvailableDate.
     */
    private static final int FEED_TASK_CARD_RESHUFFLE_DATE = 7;
    private static final int FEED_TASK_CARD_MANUAL_DISMISS_DATE = 30;

    /**
     * With no dateTo, this builds one relative or absolute label for dateFrom; otherwise it builds
     * a from-to range. Any exception is reported and the result is an empty string.
     */
    public static String getFeedDateRange(String dateFrom, String dateTo) {
        try {
            // Reference points from the local clock: now minus two minutes, minus one hour, now
            // itself, minus one day, and local midnight at the start of this year.
            Calendar minutes_ago = Calendar.getInstance();
            minutes_ago.add(Calendar.MINUTE, -2);

            Calendar hour_ago = Calendar.getInstance();
            hour_ago.add(Calendar.HOUR, -1);

            Calendar thisDay = Calendar.getInstance();
            thisDay.add(Calendar.DATE, 0);

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            Calendar thisYear = Calendar.getInstance();
            thisYear.set(thisYear.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            thisYear.set(Calendar.MILLISECOND, 0);

            Calendar lastYearMinus = Calendar.getInstance();
            lastYearMinus.add(Calendar.YEAR, -1);

            Calendar start = Calendar.getInstance();
            start.setTime(stringToDate(dateFrom));
            Calendar now = Calendar.getInstance();
            now.setTime(stringToDate(TimeUtil.getISODate()));

            Date dateFromDate = stringToDate(dateFrom);

            if(TextUtils.isEmpty(dateTo)) {
                boolean happenedMinutesAgo = start.after(minutes_ago);
                boolean happenedHoursAgo = start.after(hour_ago);
                boolean happenedToday = start.get(Calendar.YEAR) == thisDay.get(Calendar.YEAR) && start.get(Calendar.DAY_OF_YEAR) == thisDay.get(Calendar.DAY_OF_YEAR);
                // happenedYesterday is true for anything within the last 24 hours; happenedToday
                // compares local calendar days.
                boolean happenedYesterday = start.after(yesterday);
                boolean happenedLastYear = start.before(thisYear);

                String time = "";

                // Tests run from oldest to newest. Three hours ago today fails the earlier tests
                // and gives 3 followed by the hrs_ago string. Thirty minutes ago gives 30 plus
                // mins_ago, and under two minutes gives few_mins_ago. Twenty hours ago on the
                // previous calendar day gets the Yesterday label.
                if (happenedLastYear)
                    time = formatDate(dateFromDate, "dd MMM''yy 'at' HH:mm a");
                else if (!happenedYesterday)
                    time = formatDate(dateFromDate, "dd MMM 'at' HH:mm a");
                else if (!happenedToday)
                    time = formatDate(dateFromDate, "'Yesterday at' HH:mm a");

                else if (!happenedHoursAgo)
                    time = TimeUnit.MILLISECONDS.toHours(thisDay.getTimeInMillis() - start.getTimeInMillis()) + Util.getString(R.string.hrs_ago);

                else if (!happenedMinutesAgo)
                    time = TimeUnit.MILLISECONDS.toMinutes(thisDay.getTimeInMillis() - start.getTimeInMillis()) + Util.getString(R.string.mins_ago);

                else
                    time = Util.getString(R.string.few_mins_ago);

                return time;
            } else {

                Calendar end = Calendar.getInstance();
                end.setTime(stringToDate(dateTo));

                // The distance of each end from the current year as an absolute value; startAgo of
                // 0 means dateFrom falls in this year.
                long startAgo = Math.abs(start.get(Calendar.YEAR) - now.get(Calendar.YEAR));
                long endAgo = Math.abs(end.get(Calendar.YEAR) - now.get(Calendar.YEAR));
                long diffHours = Math.abs((end.get(Calendar.MINUTE)) - (start.get(Calendar.MINUTE)));

                // True only when both ends fall in the current year.
                boolean happenedThisYear = startAgo == endAgo && startAgo == 0;

                Date dateToDate = stringToDate(dateTo);


                // The same calendar day is judged with Date's deprecated getters, which use the
                // device zone. A one-day range this year shows the start with 'at' and its time, a
                // dash, then only the end time.
                if(dateFromDate.getYear() == dateToDate.getYear() && dateFromDate.getMonth() == dateToDate.getMonth() && dateFromDate.getDate() == dateToDate.getDate()) {
                    // It is the same day
                    if(startAgo == 0)
                        // it happened this year
                        return  formatDate(dateFromDate, "dd MMM 'at' HH:mm a") + " - " + formatDate(dateToDate, "HH:mm a");
                    else
                        return formatDate(dateFromDate, "dd MMM''yy 'at' HH:mm a") + " - " +  formatDate(dateToDate, "HH:mm a");

                } else if(happenedThisYear) {
                    // Same year

                    return formatDate(dateFromDate, "dd MMM") + " - " +  formatDate(dateToDate, "dd MMM");
                } else {

                    // A range over different days that is not wholly in this year shows both ends
                    // with day, month and two-digit year.
                    return formatDate(dateFromDate, "dd MMM''yy") + " - " +  formatDate(dateToDate, "dd MMM''yy");
                }
            }


        } catch(Exception ignore) {
            ExceptionHandler.sendException(ignore);
        }

        // Reached only after an exception, since both branches inside the try return.
        return "";
    }


    public static String getDateRange(String dateFrom, String dateTo) {
        try {
            Date dateFromDate = stringToDate(dateFrom);
            Date dateToDate = stringToDate(dateTo);
            // Fields come from Date's deprecated getters in the device zone, even though parsing
            // used GMT.
            boolean happenedThisYear = dateFromDate.getYear() == dateToDate.getYear();
            boolean happenedThisMonth = dateFromDate.getMonth() == dateToDate.getMonth();

            // The same day in the same month collapses to formatDate's single date. A different
            // day in the same month shares the month name, and anything else shows both ends in
            // full with years.
            if(happenedThisYear && happenedThisMonth) {
                // Same month
                if(dateFromDate.getDate() == dateToDate.getDate())
                    return formatDate(dateFromDate);
                else {
                    // Example: the 3rd to the 9th of one month gives the abbreviated month, 03 -
                    // 09. A space, apostrophe and two-digit year follow only when the end is not
                    // in the current year.
                    return formatDate(dateFromDate, "MMM dd") + " - " + formatDate(dateToDate, "dd") +
                            ((dateToDate.getYear() == new Date().getYear()) ? "" : " '" + formatDate(dateToDate, "yy"));
                }
            } else {
                return formatDate(dateFromDate, "MMM dd ''yy") + " - " + formatDate(dateToDate, "MMM dd ''yy");
            }
        } catch(Exception ignore) {
            ExceptionHandler.sendException(ignore);
        }

        return "";
    }

    /**
     * Counts whole-day steps until startDate is no longer before endDate, so a partial day rounds
     * up: 25 hours apart gives 2, and equal or reversed dates give 0. Steps use the local
     * calendar, so a daylight-saving day still counts once, and the loop runs once per day of the
     * span.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(startDate);
        Calendar eDate = Calendar.getInstance();
        eDate.setTime(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        TimeZone utc = TimeZone.getTimeZone("GMT");
        SimpleDateFormat sdf = makeDateFormatter("yyyyMMdd");
        sdf.setTimeZone(utc);
        // Compares year-month-day strings in GMT, so two instants on the same local day differ
        // when they straddle UTC midnight.
        return sdf.format(date1).equals(sdf.format(date2));
    }

    public static String dateToGMT(Date date) {
        // Gives the same text as getISODate(Date), but with the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(GMT));
        return dateFormat.format(date);
    }

    public static int getMonthInDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        Date dateInput = stringToDate(date);
        c.setTime(dateInput);
        // Month is 0-based (Calendar.JANUARY is 0) and taken in GMT.
        return c.get(Calendar.MONTH);
    }
    public static int getYearInDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        Date dateInput = stringToDate(date);
        c.setTime(dateInput);
        // Year of the parsed instant in the GMT calendar.
        return c.get(Calendar.YEAR);
    }
    public static String getMonthNameInDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        Date dateInput = stringToDate(date);
        c.setTime(dateInput);
        // Full English month name regardless of device language.
        return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
    }
    public static String getYearStringInDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        Date dateInput = stringToDate(date);
        c.setTime(dateInput);
        return String.valueOf(c.get(Calendar.YEAR));
    }

    /**
     * month is 0-based; returns midnight GMT on the 1st of that month and year as ISO text.
     */
    public static String getFirstDayOfMonthWithYear(int month, int year) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, 1);

        // Clear time
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    public static String getLastDayOfMonthWithYear(int month, int year) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        // Setting day 1 before changing the month keeps getActualMaximum off a rolled-over date.
        // On the 31st, switching to February would otherwise resolve into March and report March's
        // length.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        // Example: month 1 of a leap year gives 29, so the result is the 29th at 23:59:59.999 GMT.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Set time to the end of the day
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    /**
     * Same as the year variant, but keeps the calendar's current GMT year.
     */
    public static String getFirstDayOfMonth(int month) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, month);

        // Clear time
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    /**
     * Uses the current GMT year; day 1 is fixed before the month for the rollover reason above.
     */
    public static String getLastDayOfMonth(int month) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, month);

        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Set time to the end of the day
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    /**
     * Midnight GMT on the first day of January of the given year, as ISO text.
     */
    public static String getFirstDayOfYear(int year) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);

        // Clear time
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    /**
     * December's last day of the given year at 00:00:00.000 GMT, as ISO text.
     */
    public static String getLastDayOfYear(int year) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Clear time
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    /**
     * field and value follow Calendar.add, e.g. Calendar.HOUR with -3. The arithmetic uses the
     * device zone, which matters for day-based fields across daylight-saving changes, and the
     * result is ISO UTC text.
     */
    public static String addTimeToDate(Date date, int field, int value) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, value);

        return TimeUtil.getISODate(cal.getTime());
    }

    public static String formatTime(int days, int hours, int minutes) {
        // Pads each part to at least two digits, so 1, 2, 30 gives 01:02:30; larger values are not
        // cut.
        return String.format(Locale.US, "%02d", days) + ":" + String.format(Locale.US, "%02d", hours) + ":" + String.format(Locale.US, "%02d", minutes);
    }

    public static String formatTime(long milliseconds) {
        // Splits into whole days, remaining hours and remaining minutes, dropping seconds.
        // Example: 95,400,000 ms gives 1 day, 2 hours and 30 minutes, i.e. 01:02:30, matching what
        // parseDuration returns for that text. Negative input clamps every part to 0.
        int days = (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(milliseconds));
        int hours = (int) Math.max(0, TimeUnit.MILLISECONDS.toHours(milliseconds - TimeUnit.DAYS.toMillis(days)));
        int minutes = (int) Math.max(0, TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours)));

        return formatTime(days, hours, minutes);
    }

    public static String humanTime(Context context, long milliseconds) {
        // Same split as formatTime, but zero parts are left out and the unit words come from the
        // given context. Example: 95,400,000 ms gives 1 with the day word, 2 with the hours word
        // and 30 with the mins word. Under a minute gives an empty string after trim.
        int days = (int) TimeUnit.MILLISECONDS.toDays(milliseconds);
        int hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds - TimeUnit.DAYS.toMillis(days));
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

        return ("" + (days > 0 ? String.format("%d "+context.getString(days == 1 ? R.string.day : R.string.days) + " ", days) : "") +
                (hours > 0 ? String.format("%d "+context.getString(hours == 1 ? R.string.hour : R.string.hours) + " ", hours) : "") +
                (minutes > 0 ? String.format("%d "+context.getString(minutes == 1 ? R.string.min : R.string.mins), minutes) : "")).trim();
    }

    public static long parseDuration(String time) {
        long duration = 0;
        // ':+' accepts one or more colons between the numbers, and find() takes the first match
        // anywhere in the text, ignoring what surrounds it. The pattern always has three groups,
        // so the count check holds whenever find succeeds.
        Pattern regex = Pattern.compile("(\\d+):+(\\d+):+(\\d+)");
        Matcher matcher = regex.matcher(time);

        if(matcher.find() && matcher.groupCount() == 3) {
            // Example: 01:02:30 adds 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms; text with
            // no match returns 0.
            int days = Integer.parseInt(matcher.group(1));
            duration += TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);

            int hours = Integer.parseInt(matcher.group(2));
            duration += TimeUnit.MILLISECONDS.convert(hours, TimeUnit.HOURS);

            int minutes = Integer.parseInt(matcher.group(3));
            duration += TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
        }

        return duration;
    }

    /**
     * Second-precision pattern that stringToDate tries when the first pattern fails.
     */
    public static final String ISO_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Compact form with no separators; its Z is literal text as well.
     */
    public static final String ISO_FORMAT_AWS= "yyyyMMdd'T'HHmmss'Z'";

    /**
     * Shifts the current time by the Calendar field and amount in a GMT calendar and returns ISO
     * text.
     */
    public static String addTime(int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(GMT));
        c.add(field, value);

        return formatDate(c.getTime(), false, ISO_FORMAT);
    }

    public static String getNextAvailableDate(boolean withReshuffle) {
        // Gives 7 days ahead after a reshuffle and 30 days after a manual dismiss.
        return withReshuffle ? addTime(Calendar.DATE, FEED_TASK_CARD_RESHUFFLE_DATE) : addTime(Calendar.DATE, FEED_TASK_CARD_MANUAL_DISMISS_DATE);
    }

    public static int getCurrentYear() {
        // Current year in GMT, reached through the ISO round trip.
        return getYearInDate(getISODate());
    }

    /**
     * Returns last month as 1 to 12 from the local calendar; in January it wraps to 12.
     */
    public static int getLastMonth() {
        Date d = stringToDate(TimeUtil.getISODate());

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.MONTH, -1);
        return c.get(Calendar.MONTH) + 1;
    }


    /**
     * month is 0 to 11, as getMonthInDate gives it, while getLastMonth counts 1 to 12.
     */
    public static boolean isLastMonth(int month, int year) {
        // Example: in March lastMonth is 2, so (1, current year) is true. In January lastMonth is
        // 12, so only (11, previous year) matches, and the first branch excludes 12 because that
        // month cannot be in the current year.
        int currentYear = getCurrentYear();
        int lastMonth = getLastMonth();
        if(currentYear == year) {
            return (lastMonth == month + 1 && lastMonth != 12);
        } else if((currentYear - 1) == year) {
            return month + 1 == lastMonth && lastMonth == 12;
        }

        return false;
    }

    /**
     * Exposes the full millisecond ISO pattern used for formatting and first-choice parsing.
     */
    public static String getFormat() {
        return ISO_FORMAT;
    }
}
