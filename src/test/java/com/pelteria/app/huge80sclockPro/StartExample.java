package com.pelteria.app.huge80sclockPro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
@Config(qualifiers = "w360dp-h780dp")
public class StartExample {

    @Test
    public void clockScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity clock = controller.get();
        // The system's battery broadcast.
        clock.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The clock's own thread ticks once a second; let it tick and run what it posted.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        save(clock.getWindow().getDecorView(), "clock.png");
        controller.pause().stop();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void screensaver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("second", true).apply();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        ClockSaver saver = ClockSaverTest.startDream();
        ClockSaverTest.tick();
        save(saver.getWindow().getDecorView(), "screensaver.png");
        saver.onDreamingStopped();
    }

    @Test
    public void wallpaper() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("flipClock", true).apply();
        WallpaperService.Engine engine =
                Robolectric.buildService(ClockWallpaperService.class).create().get().onCreateEngine();
        save(ClockWallpaperServiceTest.show(engine, 360, 640).bitmap, "wallpaper.png");
    }

    static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
