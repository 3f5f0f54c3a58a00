package callavel.ru;

import android.os.Build;

/**
 * Small helpers shared by the app.
 */
public class Utils {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * True from Android 3.2 (API 13), where Display.getSize appeared.
     */
    public static boolean hasHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Short "how long ago" text for a number of elapsed seconds: whole minutes under an hour,
     * whole hours under a day, whole days otherwise. Reads its strings through App.appContext,
     * because the API handler that calls it has no context of its own.
     */
    public static String timePassed(long seconds) {
        if (seconds < HOUR) {
            return App.appContext.getString(R.string.time_passed_minutes, seconds / MINUTE);
        } else if (seconds < DAY) {
            return App.appContext.getString(R.string.time_passed_hours, seconds / HOUR);
        } else {
            return App.appContext.getString(R.string.time_passed_days, seconds / DAY);
        }
    }
}
