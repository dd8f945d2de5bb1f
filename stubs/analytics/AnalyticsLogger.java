package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to, which is not rebuilt here: each event is
 * written to the log and goes nowhere else.
 */
public final class AnalyticsLogger {

    private AnalyticsLogger() {
    }

    public static void logEvent(Context context, String event) {
        Log.i("AnalyticsLogger", event);
    }
}
