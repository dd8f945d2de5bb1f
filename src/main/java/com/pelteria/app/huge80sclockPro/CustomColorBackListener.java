/*
 * Saves the color picked for the widget background as "customColorBackWidget" in the activity's
 * preferences when the picker's OK is pressed. Cancelling leaves the stored color unchanged.
 */
package com.pelteria.app.huge80sclockPro;

import yuku.ambilwarna.AmbilWarnaDialog;

class CustomColorBackListener implements AmbilWarnaDialog.OnAmbilWarnaListener {

    final SettingsWidgetActivity activity;

    CustomColorBackListener(SettingsWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        activity.prefs.edit().putInt("customColorBackWidget", color).apply();
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }

}
