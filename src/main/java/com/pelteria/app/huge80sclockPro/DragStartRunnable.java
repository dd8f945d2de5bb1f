/*
 * Runs once the long-press delay ends. It turns on dragging onto the remove target, shows that
 * target and places it at the bottom center.
 */
package com.pelteria.app.huge80sclockPro;

import android.view.View;

class DragStartRunnable implements Runnable {

    final FloatingTouchListener listener;

    DragStartRunnable(FloatingTouchListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dragEnabled = true;
        listener.service.removeView.setVisibility(View.VISIBLE);
        listener.service.positionRemoveView();
    }
}
