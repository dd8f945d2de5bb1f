package com.pelteria.app.huge80sclockPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, and saves a picture of each screen under target/:
 * mvn test -Dtest=StartExample. Robolectric plays the system's part (launching, the main
 * looper) and nothing more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void clockScreen() throws Exception {
        MainActivity clock = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clock's own thread ticks once a second; let it tick and run what it posted.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        save(clock.getWindow().getDecorView(), "clock.png");
    }

    @Test
    @Config(shadows = WidgetHostShadow.class)
    public void widget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int id = launcher.createWidget(ClockWidget.class, R.layout.clock_widget);
        // The widget asks for its service, which the system runs; the service's thread ticks once
        // a second and its RemoteViews are applied to the launcher's view.
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        View widget = launcher.getViewFor(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 320, 160);
        save(widget, "widget.png");
        // Removing the widget ends the service's loop.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ClockWidget.class));
        ShadowLooper.idleMainLooper();
        while (WidgetService.loopRunning) {
            Thread.sleep(100);
        }
    }

    @Test
    public void widgetSettings() throws Exception {
        SettingsWidgetActivity settings = Robolectric.buildActivity(SettingsWidgetActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        save(settings.getWindow().getDecorView(), "widget_settings.png");
    }

    static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
