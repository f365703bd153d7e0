package app.common;

import android.util.Pair;

import app.storage.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers of the SDK. Times leave the device as ISO-8601 strings with the local offset
 * ({@link #formatMillis}); dates in pushed actions and profiles are plain days ("2024-05-31").
 */
public class SdkDateUtils {

    /** A plain day, as in display dates and expiry dates. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** A date and time without zone, as in absolute calendar actions; callers set its zone. */
    public static final SimpleDateFormat ISO_FORMAT_ALT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static String formatMillis(long millis) {
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(new Date(millis));
    }

    public static String formatTimestamp(long millis) {
        return formatMillis(millis);
    }

    /** The inverse of {@link #formatMillis}; 0 when the text does not parse. */
    public static long parseOffsetDateTime(String text) {
        return parseDateTimeMillis(text);
    }

    /**
     * Parses a date-time with an offset ("+01:00", "+0100" or "Z"), a zoneless date-time (local)
     * or a plain day; 0 when none fits.
     */
    public static long parseDateTimeMillis(String text) {
        for (String pattern : new String[]{ISO_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        return 0L;
    }

    /** The last millisecond of the (local) day the text names. */
    public static long getEndOfDayMillis(String isoDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parseDateTimeMillis(isoDate));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /** The local wall-clock time of an instant stored with its zone offset. */
    public static String formatDateTimeWithOffset(long millis, long offset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offset));
    }

    public static String formatStartOfDayPlusSeconds(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static Date addSecondsToStartOfDay(String displayDate, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfDay(parseDateTimeMillis(displayDate)));
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }

    public static int getDayOfYear(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The key of a day's counters and API errors, the same as {@link #getDayOfYear}. */
    public static int formatDay(long millis) {
        return getDayOfYear(millis);
    }

    /** First and last millisecond of the local day holding the instant. */
    public static Pair<Long, Long> getDayBounds(long millis) {
        long start = getStartOfDay(millis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return new Pair<>(start, calendar.getTimeInMillis() - 1);
    }

    private static long getStartOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The current offset of the default time zone from UTC, in milliseconds. */
    public static long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static boolean isAfter(long millis, long reference) {
        return millis > reference;
    }

    /** True when the instant falls on a later local day than the reference. */
    public static boolean isLaterDay(long millis, long reference) {
        return getStartOfDay(millis) > getStartOfDay(reference);
    }

    /** True once at least the given number of days lie between the last run and now. */
    public static boolean shouldRunMassProcessing(AppPreferences preferences, long now, long last, long days) {
        return now - last >= TimeUnit.DAYS.toMillis(days);
    }
}
