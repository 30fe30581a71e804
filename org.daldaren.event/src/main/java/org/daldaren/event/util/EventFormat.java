/*
 * Formats event times, types and nullable strings for display. Times are written either as plain
 * seconds through one shared NumberFormat or as timestamps through one shared TimeFormat. Access
 * to each formatter is serialized on the formatter itself, so any thread may call the helpers.
 * Which of the two styles to use is read from the instance-scope preferences node by
 * useTimeFormat(), and callers pass the answer to formatTime.
 */
package org.daldaren.event.util;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.daldaren.event.db.Event;
import org.daldaren.event.db.EventType;
import org.daldaren.utils.format.TimeFormat;

/**
 * Stateless formatting helpers for event data.
 * <p>
 * Uses a shared <code>"charts"</code> {@link IEclipsePreferences} node to determine
 * whether times are formatted as timestamps or as seconds.
 */
public final class EventFormat {

    private static final NumberFormat SECOND_FORMAT;
    static {
        // Locale.US fixes the decimal point and the comma grouping regardless of the user's
        // locale. With 2 to 3 fraction digits, 1.5 becomes "1.50", 2.71828 becomes "2.718" and
        // 1234.5 becomes "1,234.50".
        SECOND_FORMAT = NumberFormat.getNumberInstance(Locale.US);
        SECOND_FORMAT.setMinimumFractionDigits(2);
        SECOND_FORMAT.setMaximumFractionDigits(3);
        SECOND_FORMAT.setRoundingMode(RoundingMode.HALF_EVEN);
    }

    /**
     * Single shared instance used only inside the synchronized block of formatHMSS.
     */
    private static final TimeFormat TIME_FORMAT = new TimeFormat(Double.MAX_VALUE, 3);

    private EventFormat() {
    }

    /**
     * @return whether times should be formatted as timestamps (the default) instead of
     *         seconds, according to the
     *         <code>org.daldaren.charts</code> instance preferences node
     */
    public static boolean useTimeFormat() {
        // The preference node is read on every call, so a changed setting is seen on the next call
        // without any caching here.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.daldaren.charts"); //$NON-NLS-1$
        // A missing key falls back to "Time", so the result is true unless some other value has
        // been stored.
        return "Time".equals(preferences.get("chart.timeformat", "Time")); //$NON-NLS-1$
    }

    /**
     * @param time a duration in seconds
     * @return a {@link String} representation of the duration in seconds
     */
    public static String formatSeconds(double time) {
        // NumberFormat is not thread-safe, so all use of the shared instance is serialized on it.
        synchronized (SECOND_FORMAT) {
            return SECOND_FORMAT.format(time);
        }
    }

    /**
     * @param time a duration in seconds
     * @return a {@link String} representation of the duration as a timestamp
     */
    public static String formatHMSS(double time) {
        // Serialized on the shared instance in the same way as SECOND_FORMAT.
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(time);
        }
    }

    /**
     * Formats a time either as a timestamp or in seconds.
     *
     * @param time the time in seconds
     * @param useTimeFormat whether the time is formatted as a timestamp
     *        instead of seconds (cf. {@link #useTimeFormat()})
     * @return a {@link String} representation of the time
     */
    public static String formatTime(double time, boolean useTimeFormat) {
        return useTimeFormat ? formatHMSS(time) : formatSeconds(time);
    }

    /**
     * Formats an event's type for display, prefixing it with the event's
     * {@code typeNumber} if one exists.
     *
     * @param event the event whose type is being formatted
     * @param type the event's type from the event store, <code>null</code> if
     *        the type is missing
     * @return the formatted type like {@code "42: log"} or {@code "test"}, or
     *         an empty string if neither a type nor a number is available
     */
    public static String formatEventType(Event event, EventType type) {
        // The number and the type are independent. Number 42 with label "log" gives "42: log", a
        // type without a number gives just its label, number 42 without a type gives "42", and
        // neither gives "".
        Integer number = event.typeNumber();
        if (type == null)
            return (number != null) ? String.valueOf(number) : ""; //$NON-NLS-1$
        return (number != null) ? (number + ": " + type.label()) : type.label(); //$NON-NLS-1$
    }

    /**
     * @param string a possibly <code>null</code> {@link String} value
     * @return the given value, or an empty string if it is <code>null</code>
     */
    public static String nullToEmpty(String string) {
        return (string != null) ? string : ""; //$NON-NLS-1$
    }
}
