/*
 * Maps ambient light readings to ClockSaver's textAlpha, dimming the clock as light falls. Only
 * when allow_below_15 is set do readings at or below 15 lux go under 0.2.
 */
package com.pelteria.app.huge80sclockPro;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class LightSensorListener implements SensorEventListener {
    private final ClockSaver saver;

    LightSensorListener(ClockSaver saver) {
        this.saver = saver;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The light sensor returns a single value.
        float lux = event.values[0];

        if (lux <= 5 && saver.prefs.getBoolean("allow_below_15", false)) {
            saver.textAlpha = 0.05f;
        } else if (lux <= 15 && saver.prefs.getBoolean("allow_below_15", false)) {
            // Scales linearly here, e.g. 10 lux gives 0.10, so values run from just over 0.05 up
            // to 0.15.
            saver.textAlpha = lux/100;
        } else if (lux <= 20) {
            saver.textAlpha = 0.2f;
        } else if (lux <= 35) {
            saver.textAlpha = 0.35f;
        } else if (lux <= 50) {
            saver.textAlpha = 0.5f;
        } else if (lux <= 80) {
            saver.textAlpha = 0.8f;
        } else {
            saver.textAlpha = 1.0f;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
