/*
 * Stand-in for the platform's time format: seconds as clock time, hours:minutes:seconds with the
 * given number of decimals, e.g. 3725.5 with 3 decimals gives 1:02:05.500. The hours are left out
 * when the largest time to format is below an hour.
 */
package org.daldaren.utils.format;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TimeFormat {

    private final double maxValue;
    private final int decimals;

    public TimeFormat(double maxValue, int decimals) {
        this.maxValue = maxValue;
        this.decimals = decimals;
    }

    public String format(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds))
            return String.valueOf(seconds);
        BigDecimal value = BigDecimal.valueOf(Math.abs(seconds)).setScale(decimals, RoundingMode.HALF_EVEN);
        BigDecimal[] minutes = value.divideAndRemainder(BigDecimal.valueOf(60));
        BigDecimal[] hours = minutes[0].divideAndRemainder(BigDecimal.valueOf(60));
        String secondText = minutes[1].toPlainString();
        if (minutes[1].compareTo(BigDecimal.TEN) < 0)
            secondText = "0" + secondText;
        String text = maxValue >= 3600
                ? hours[0].toBigInteger() + ":" + String.format("%02d", hours[1].intValue()) + ":" + secondText
                : minutes[0].toBigInteger() + ":" + secondText;
        return (seconds < 0 && value.signum() != 0 ? "-" : "") + text;
    }
}
