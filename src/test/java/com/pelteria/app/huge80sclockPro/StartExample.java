/*
 * Each test builds one part of the app in Robolectric, drives it until it has drawn, and writes
 * the view or bitmap as a PNG under target through save. Work posted by the app's own threads is
 * run by idling the main looper, either after a fixed wait or by polling with runUntil. The clock,
 * widget and forecast tests end the ticking thread or local HTTP server they start before
 * returning.
 */
package com.pelteria.app.huge80sclockPro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import weather.WeatherServer;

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
        MainActivityTest.awaitPost();
        // After the post has run, the decor view is drawn at its laid-out size, 360 by 780 dp from
        // the class qualifiers.
        ShadowLooper.idleMainLooper();
        save(clock.getWindow().getDecorView(), "clock.png");
        // Stopping the clock ends its ticking thread, which is static.
        controller.pause().stop();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void screensaver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seconds are turned on before the dream starts, so it starts with them on.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("second", true).apply();
        // Sets the battery to level 80, without a scale extra.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        ClockSaver saver = ClockSaverTest.startDream();
        ClockSaverTest.tick();
        save(saver.getWindow().getDecorView(), "screensaver.png");
        saver.onDreamingStopped();
    }

    @Test
    public void wallpaper() throws Exception {
        // Flip digits are set before the engine is created, and the wallpaper is drawn into a 360
        // × 640 bitmap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("flipClock", true).apply();
        WallpaperService.Engine engine =
                Robolectric.buildService(ClockWallpaperService.class).create().get().onCreateEngine();
        save(ClockWallpaperServiceTest.show(engine, 360, 640).bitmap, "wallpaper.png");
    }

    @Test
    public void forecastScreen() throws Exception {
        // The weather stand-in (stubs/weather) answers for a stored position.
        HttpServer server = WeatherServer.start(0, "stubs/weather/places.csv");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With autoPosition off, the stored latitude and longitude are the position the test
        // provides.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weatherServer", "http://127.0.0.1:" + server.getAddress().getPort())
                .putBoolean("showMeteo", true).putBoolean("autoPosition", false)
                .putFloat("lastLatitude", 51.5f).putFloat("lastLongitude", -0.1f).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity clock = controller.get();
        // Sends the connectivity broadcast as the system would on a network change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the clock shows the weather, a tap on it loads the hourly forecast and starts
        // the forecast screen.
        View weather = clock.findViewById(R.id.layout_weather);
        runUntil(weather::hasOnClickListeners);
        weather.performClick();
        // Peeking leaves the intent queued, so getNextStartedActivity below still returns it for
        // the forecast screen.
        runUntil(() -> shadowOf(clock).peekNextStartedActivity() != null);
        // The clock is paused and stopped before the forecast screen is built from the intent it
        // started.
        controller.pause().stop();
        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class,
                shadowOf(clock).getNextStartedActivity()).setup().get();
        // Gives the forecast screen's delayed work 300 ms of main-looper time before the picture
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        save(forecast.getWindow().getDecorView(), "forecast.png");
        server.stop(0);
    }

    /** Runs what the app's threads post to the main looper until done holds, at most 10 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 100 rounds of a 100 ms sleep followed by an idle, which makes 10 s. The
        // loop returns after the last round whether or not done holds, and idles nothing if done
        // is already true on entry.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(shadows = WidgetHostShadow.class)
    public void widget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int id = launcher.createWidget(ClockWidget.class, R.layout.clock_widget);
        // The widget asks for its service, which the system runs; the service's thread ticks once
        // a second and its RemoteViews are applied to the launcher's view.
        WidgetHostShadow host = (WidgetHostShadow) launcher;
        // The update count is taken before the service starts, so the wait below needs one update
        // that came after it.
        int seen = host.updates;
        // Passes flags 0 and start id 1, as a first start would.
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        runUntil(() -> host.updates > seen);
        View widget = launcher.getViewFor(id);
        // The launcher's view is measured and laid out by hand at 320 × 160 px, since save needs a
        // nonzero width and height.
        widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 320, 160);
        save(widget, "widget.png");
        // Removing the widget ends the service's loop.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ClockWidget.class));
        ShadowLooper.idleMainLooper();
        // Waits without a limit for the static flag, so no loop from this test's service is left
        // running into the next test.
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
        // With drawing over other apps allowed, this click starts the floating clock service,
        // whose intent is taken from the queue.
        settings.findViewById(R.id.floatingRow).performClick();
        Intent started = shadowOf(settings).getNextStartedService();
        FloatingClockService service = Robolectric.buildService(FloatingClockService.class, started).create().get();
        MainActivityTest.awaitPost();
        ShadowLooper.idleMainLooper();
        // Saves the service's floatingView field directly, since it is not part of an activity
        // window.
        save(service.floatingView, "floating.png");
    }

    @Test
    public void myOtherApps() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.otherAppsRow).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity apps = Robolectric.buildActivity(MyOtherAppsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        save(apps.getWindow().getDecorView(), "other_apps.png");
    }

    static void save(View view, String name) throws IOException {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored. The target directory must already
            // exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
