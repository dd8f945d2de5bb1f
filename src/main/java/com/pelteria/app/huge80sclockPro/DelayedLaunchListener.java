/*
 * Opens the settings screen when an animation ends, but only if MainActivity.settingsOpening is
 * set, then clears that flag so a later animation end does not launch settings a second time.
 */
package com.pelteria.app.huge80sclockPro;

import android.view.animation.Animation;

class DelayedLaunchListener implements Animation.AnimationListener {

    final MainActivity mainActivity;

    DelayedLaunchListener(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(mainActivity.settingsOpening){

                    mainActivity.startActivity(mainActivity.settingsIntent);
                    mainActivity.settingsOpening = false;

        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
