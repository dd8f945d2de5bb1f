/*
 * Tests of the floating clock service and of how its row in the settings screen starts it. The
 * first test follows the intent from the settings rows into a service built from it. It then
 * checks the two windows the service adds, its drag and long-press removal, and that destroy takes
 * both windows away, reading floatingView, removeView and screenSize straight from the service.
 * ShadowSettings.setCanDrawOverlays decides whether the row starts the service or first opens the
 * overlay permission screen.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The floating clock, started from its row in the general settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingClockTest {

    /**
     * All events carry time 0 and no meta state, so only the action and position matter to the
     * clock's touch handling.
     */
    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void showsTheClockFollowsADragAndIsRemovedOnTheTarget() throws Exception {
        // With overlay drawing allowed, the row starts the service straight away instead of
        // asking.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.secondRow).performClick();
        settings.findViewById(R.id.floatingRow).performClick();
        Intent started = shadowOf(settings).getNextStartedService();
        ServiceController<FloatingClockService> controller =
                Robolectric.buildService(FloatingClockService.class, started).create().startCommand(0, 1);
        FloatingClockService service = controller.get();
        // Waits for the clock thread's first post and runs it, so the time and date texts are
        // filled in.
        MainActivityTest.awaitPost();
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        View clock = service.floatingView;
        assertTrue(windows.contains(clock) && windows.contains(service.removeView));
        String time = ((TextView) clock.findViewById(R.id.floatingTimeBig)).getText().toString();
        // A 12-hour time with seconds and an English marker, e.g. "07:05:09 PM".
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d [AP]M"));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(new Date()),
                ((TextView) clock.findViewById(R.id.floatingDate)).getText().toString());

        // A drag moves the window by the finger's path; a release there keeps it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) clock.getLayoutParams();
        touch(clock, MotionEvent.ACTION_DOWN, 100, 200);
        touch(clock, MotionEvent.ACTION_MOVE, 140, 250);
        touch(clock, MotionEvent.ACTION_UP, 140, 250);
        // x is 40, the finger's move from 100 to 140.
        assertEquals(40, params.x);
        assertEquals(150, params.y);
        // A release away from the target keeps the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A long press shows the remove target; a release on it stops the service.
        touch(clock, MotionEvent.ACTION_DOWN, 140, 250);
        // Holding 600 ms on the looper's clock counts as a long press and shows the remove target.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, service.removeView.getVisibility());
        // Bottom centre of the screen, 10 px above its lower edge, where the release must land to
        // remove the clock.
        int[] target = {service.screenSize.x / 2, service.screenSize.y - 10};
        touch(clock, MotionEvent.ACTION_MOVE, target[0], target[1]);
        touch(clock, MotionEvent.ACTION_UP, target[0], target[1]);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroy is what takes the clock and the target out of the window manager.
        controller.destroy();
        windows = windowManager.getViews();
        assertFalse(windows.contains(clock) || windows.contains(service.removeView));
    }

    @Test
    public void stoppedByTheSystemItsTickerEnds() throws Exception {
        // Built without a start intent and only created, the way the system may bring the service
        // up and take it down.
        ServiceController<FloatingClockService> controller =
                Robolectric.buildService(FloatingClockService.class).create();
        Thread ticker = controller.get().clockThread;
        controller.destroy();
        // Destroy alone, with no stopSelf, has to end the ticker; the join waits at most 5 s
        // before the check.
        ticker.join(5000);
        assertFalse(ticker.isAlive());
    }

    @Test
    public void withoutOverlayPermissionItsScreenOpensFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.floatingRow).performClick();
        // The permission screen is opened for this package, through a "package:" data URI.
        Intent asked = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + settings.getPackageName(), asked.getDataString());
        // Nothing is started while the permission is missing.
        assertNull(shadowOf(settings).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // Even a cancelled result starts the service here, once the permission is in place.
        shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(FloatingClockService.class.getName(),
                shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }
}
