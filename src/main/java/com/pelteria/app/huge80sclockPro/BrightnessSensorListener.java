/*
 * Turns each ambient light reading (first sensor value, in lux) into an opacity stored in
 * MainActivity.nightAlpha, stepping through fixed bands so darker surroundings give a lower value;
 * the allow_below_15 preference unlocks two extra bands below 0.2.
 */
package com.pelteria.app.huge80sclockPro;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class BrightnessSensorListener implements SensorEventListener {

    final MainActivity mainActivity;

    BrightnessSensorListener(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {

        float lux = event.values[0];
        // With the preference on, anything at or below 5 lux is held at 0.05 instead of falling
        // further.
        if(lux <= 5 && mainActivity.prefs.getBoolean("allow_below_15", false)){
            mainActivity.nightAlpha = 0.05f;


        }else if(lux <=15 && mainActivity.prefs.getBoolean("allow_below_15", false)){

            // Example: 10 lux with the preference on gives 10/100 = 0.1; with it off the same
            // reading falls through to 0.2.
            mainActivity.nightAlpha = lux/100;



        }else if(lux <= 20){
            mainActivity.nightAlpha = 0.2f;


        }else if(lux <= 35){
            mainActivity.nightAlpha = 0.35f;


        }else if(lux <= 50){
            mainActivity.nightAlpha = 0.5f;


        }else if(lux <= 80){
            mainActivity.nightAlpha = 0.8f;

        }else{
            mainActivity.nightAlpha = 1.0f;
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
