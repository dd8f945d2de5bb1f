/*
 * Saves the color picked for the widget's custom text color as "customColorWidget" in the
 * activity's preferences, where showPreviewDialog later reads it. Cancelling changes nothing.
 */
package com.pelteria.app.huge80sclockPro;

import yuku.ambilwarna.AmbilWarnaDialog;

class CustomColorWidgetListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final SettingsWidgetActivity activity;

    CustomColorWidgetListener(SettingsWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        activity.prefs.edit().putInt("customColorWidget", color).apply();
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }
}
