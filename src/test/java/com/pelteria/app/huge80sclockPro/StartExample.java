package com.pelteria.app.huge80sclockPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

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
    public void settingsScreen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        save(settings.getWindow().getDecorView(), "settings.png");
    }

    @Test
    public void floatingClock() throws Exception {
        // The user has let the app draw over other apps; its settings row starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.floatingRow).performClick();
        Intent started = Shadows.shadowOf(settings).getNextStartedService();
        FloatingClockService service = Robolectric.buildService(FloatingClockService.class, started).create().get();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        save(service.floatingView, "floating.png");
    }

    @Test
    public void myOtherApps() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.otherAppsRow).performClick();
        Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
        Activity apps = Robolectric.buildActivity(MyOtherAppsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        save(apps.getWindow().getDecorView(), "other_apps.png");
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
