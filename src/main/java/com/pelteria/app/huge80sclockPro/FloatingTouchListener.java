/*
 * Moves the floating clock with the finger and closes it when it is dropped on the remove target.
 * ACTION_DOWN records start positions in the service and schedules DragStartRunnable after 600 ms,
 * and each ACTION_MOVE places the window at its start position plus the finger's offset. Once the
 * long press has fired, moving into the bottom-center area enlarges the remove image 1.5 times and
 * snaps the clock onto it. ACTION_UP cancels the long press, hides and resets the target, and
 * either stops the service or clamps the clock vertically to the screen.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class FloatingTouchListener implements View.OnTouchListener {

    final FloatingClockService service;
    /**
     * DragStartRunnable sets dragEnabled and ACTION_UP clears it; overRemoveArea is true only
     * between the drop test and stopping the service.
     */
    boolean dragEnabled, overRemoveArea;
    /**
     * The remove image's layout size, captured on ACTION_DOWN, is the base for the 1.5 enlargement
     * and the size restored on release.
     */
    int downWidth, downHeight;
    final Handler handler;
    final Runnable longPressRunnable;


    FloatingTouchListener(FloatingClockService context){
        service = context;
        dragEnabled = false;
        overRemoveArea = false;
        downWidth = 0;
        downHeight = 0;
        // Created on the main thread where the service builds this listener, so the long-press
        // runnable runs there too.
        handler = new Handler();
        longPressRunnable = new DragStartRunnable(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams params = ((WindowManager.LayoutParams) service.floatingView.getLayoutParams());
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.postDelayed(longPressRunnable, 600);
                downWidth = service.removeImage.getLayoutParams().width;
                downHeight = service.removeImage.getLayoutParams().height;
                service.touchStartX = x;
                service.touchStartY = y;
                service.windowStartX = params.x;
                service.windowStartY = params.y;
                return true;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - service.touchStartX;
                int deltaY = y - service.touchStartY;
                int xAxisNew = service.windowStartX + deltaX;
                int yAxisNew = service.windowStartY + deltaY;
                if (dragEnabled) {
                    // The remove area spans 1.5 image widths either side of the screen center and
                    // 1.5 image heights up from the bottom. On a 1080×1920 screen with a 150×150
                    // image, that is x from 315 to 765 and y of 1695 or more.
                    if (x >= (service.screenSize.x / 2) - (int) (downWidth * 1.5) && x <= (service.screenSize.x / 2) + (int) (downWidth * 1.5) && y >= service.screenSize.y - (int) (downHeight * 1.5)) {
                        int removeX = (int) ((service.screenSize.x - (downWidth * 1.5)) / 2);
                        int removeY = (int) (service.screenSize.y - (downHeight * 1.5 + service.getOffsetPx()));
                        // The height equals the recorded one only until the first enlargement, so
                        // the target is resized and moved once per visit rather than on every
                        // move.
                        if (service.removeImage.getLayoutParams().height == downHeight) {
                            service.removeImage.getLayoutParams().height = (int) (downHeight * 1.5);
                            service.removeImage.getLayoutParams().width = (int) (downWidth * 1.5);
                            WindowManager.LayoutParams removeParams = ((WindowManager.LayoutParams) service.removeView.getLayoutParams());
                            removeParams.x = removeX;
                            removeParams.y = removeY;
                            service.windowManager.updateViewLayout(service.removeView, removeParams);
                        }
                        // Centers the clock over the remove view using half the size difference,
                        // and then returns false while the finger stays in the area.
                        params.x = removeX + (Math.abs(service.removeView.getWidth() - service.floatingView.getWidth())) / 2;
                        params.y = removeY + (Math.abs(service.removeView.getHeight() - service.floatingView.getHeight())) / 2;
                        service.windowManager.updateViewLayout(service.floatingView, params);
                        return false;
                    }
                }
                params.x = xAxisNew;
                params.y = yAxisNew;
                service.windowManager.updateViewLayout(service.floatingView, params);
                return true;
            case MotionEvent.ACTION_UP:
                dragEnabled = false;
                service.removeView.setVisibility(View.GONE);
                service.removeImage.getLayoutParams().height = downHeight;
                service.removeImage.getLayoutParams().width = downWidth;
                handler.removeCallbacks(longPressRunnable);
                if (x >= (service.screenSize.x / 2) - (int) (downWidth * 1.5) && x <= (service.screenSize.x / 2) + (int) (downWidth * 1.5) && y >= service.screenSize.y - (int) (downHeight * 1.5)) {
                    overRemoveArea = true;
                }
                if (!overRemoveArea){
                    // Without a drop on the target, the final y is clamped: a negative value
                    // becomes 0, and a bottom past the screen height minus the offset is pulled
                    // back to sit that offset above the bottom.
                    int y_cord = service.windowStartY + (y - service.touchStartY);
                    if(y_cord >= 0) {
                        int offset = service.getOffsetPx();
                        params.y = ((y_cord + (service.floatingView.getHeight() + offset)) > service.screenSize.y) ? (service.screenSize.y - (service.floatingView.getHeight() + offset)) : y_cord;
                    }
                    else params.y = 0;
                    service.windowManager.updateViewLayout(service.floatingView, params);
                    return true;
                } else {
                    // Interrupting ends the ticker, and stopSelf leads to onDestroy, which removes
                    // both windows.
                    service.clockThread.interrupt();
                    service.stopSelf();
                    overRemoveArea = false;
                    return false;
                }
            default:
                return false;
        }
    }
}
