package com.pelteria.app.huge80sclockPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

/**
 * Registered by WidgetService. With the screen off nobody sees the widget, so "widgetCondition"
 * is cleared, which ends the service's update loop; with the screen on again it is set and the
 * service started once more.
 */
public class ScreenActionReceiverWidget extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widgetCondition", false).apply();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            ClockWidget.startWidgetService(context);
        }
    }

    IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        return filter;
    }
}
