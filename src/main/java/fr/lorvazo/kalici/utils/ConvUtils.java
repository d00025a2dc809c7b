/*
 * Turns raw numbers into text for display. It converts dp to device pixels, splits a byte rate
 * into a number and a unit, and spells out a duration with localized unit strings. It also maps
 * task and feed error codes to localized messages. Every method is static and keeps no state, and
 * the speed units come from one shared array whose order sets the scaling steps.
 */
package fr.lorvazo.kalici.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import fr.lorvazo.kalici.R;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

/**
 * Conversions for display: pixels, speeds, durations and Freebox error codes.
 */
public class ConvUtils {

    /**
     * The units run from smallest to largest, and each index is one more division by 1024, so the
     * array's length caps how far getHumanSizeSpeed can scale.
     */
    private static final String[] SPEED_UNITS = new String[]{"o/s", "Ko/s", "Mo/s", "Go/s"};

    public static int dpToPx(int dp) {
        // Uses the system's display metrics rather than an activity's, and rounds to the nearest
        // pixel: 10 dp at density 1.5 gives 15.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Splits a rate in bytes per second into its number and its unit, e.g. 1536 gives ("1.5", "Ko/s").
     */
    public static Pair<String, String> getHumanSizeSpeed(long bytesPerSecond) {
        double value = bytesPerSecond;
        int unit = 0;
        // The loop stops at the last unit, so a rate above 1024 Go/s stays in Go/s with a large
        // number. For 1536: 1536 is at least 1024, so value becomes 1.5 and unit 1; 1.5 is below
        // 1024, so the loop ends.
        while (value >= 1024 && unit < SPEED_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes get no decimals, and scaled units keep at most one. The '#' drops a trailing
        // zero, so 2048 shows as "2", not "2.0", and the decimal separator follows the default
        // locale.
        DecimalFormat df = new DecimalFormat(unit == 0 ? "0" : "0.#");
        return new Pair<>(df.format(value), SPEED_UNITS[unit]);
    }

    public static long getKoSize(long bytes) {
        // Integer division truncates, so 1535 bytes give 1.
        return bytes / 1024;
    }

    /**
     * Days, hours, minutes and seconds of a duration, the empty ones left out.
     */
    public static String getDurationBreakdown(Context ctx, long millis) {
        // Each unit is taken off in turn, largest first, so each later conversion only sees the
        // remainder. 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, and any leftover
        // milliseconds are dropped.
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(ctx.getString(R.string.duration_days, days)).append(" ");
        }
        if (hours > 0) {
            sb.append(ctx.getString(R.string.duration_hours, hours)).append(" ");
        }
        if (minutes > 0) {
            sb.append(ctx.getString(R.string.duration_minutes, minutes)).append(" ");
        }
        // The seconds part is added whenever nothing else was, so 0 ms gives the seconds string
        // with 0 instead of empty text. The trim below removes the space left after the last
        // larger unit.
        if (seconds > 0 || sb.length() == 0) {
            sb.append(ctx.getString(R.string.duration_seconds, seconds));
        }
        return sb.toString().trim();
    }

    /**
     * Readable text for a task or feed error code; an unknown code is returned as is.
     */
    public static String getHumanError(Context ctx, String errorCode) {
        // Null and empty codes both give the generic unknown message, the same text as the
        // explicit "unknown" code.
        if (TextUtils.isEmpty(errorCode)) {
            return ctx.getString(R.string.err_unknown_error);
        }
        switch (errorCode) {
            case "internal":
                return ctx.getString(R.string.err_dl_internal);
            case "disk_full":
                return ctx.getString(R.string.err_dl_disk_full);
            case "unknown":
                return ctx.getString(R.string.err_unknown_error);
            case "parse_error":
                return ctx.getString(R.string.err_dl_parse_error);
            case "unknown_host":
                return ctx.getString(R.string.err_dl_unknown_host);
            case "timeout":
                return ctx.getString(R.string.err_dl_timeout);
            case "bad_authentication":
                return ctx.getString(R.string.err_dl_bad_authentication);
            case "connection_refused":
                return ctx.getString(R.string.err_dl_connection_refused);
            case "bt_tracker_error":
                return ctx.getString(R.string.err_dl_bt_tracker_error);
            case "bt_missing_files":
                return ctx.getString(R.string.err_dl_bt_missing_files);
            case "bt_file_error":
                return ctx.getString(R.string.err_dl_bt_file_error);
            // An unmapped code is shown raw instead of raising an error.
            default:
                return errorCode;
        }
    }
}
