package com.pelteria.app.huge80sclockPro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The home-screen widget. Placing one starts WidgetService, which draws the clock into every
 * widget each second. Removing the last one clears "widgetCondition", which ends the service's
 * update loop.
 */
public class ClockWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        startWidgetService(context);
    }

    /**
     * Same start as SettingsWidgetActivity: "widgetCondition" set, a foreground start from Android
     * O on.
     */
    static void startWidgetService(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widgetCondition", true).apply();
        Intent serviceIntent = new Intent(context, WidgetService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onDisabled(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widgetCondition", false).apply();
    }
}
