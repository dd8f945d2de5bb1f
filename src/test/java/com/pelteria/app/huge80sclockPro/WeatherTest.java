/*
 * Runs the clock screen, the forecast screen and the screensaver against a WeatherServer started
 * on a free port, with the server URL, units and a stored position written to the default
 * preferences before each test. Screens are started through start, which records their controllers
 * so tearDown can wind them down, wait for the static clock thread and stop the server. The app
 * fetches on its own threads: a connectivity broadcast or a tap sets a fetch off, and waitFor
 * idles the main looper until the posted result shows. Expected texts are recomputed from the JSON
 * the app stored in preferences (actualWeather, the hourly keys, dailyWeather), so the asserts
 * hold whatever the server answered.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import weather.WeatherServer;

/**
 * Weather on the clock screen, the forecast screens and the screensaver, against the weather stand-in
 * (stubs/weather) on a free port, from a stored position near Oslo.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Replaced in the daily test, which stops the server and starts a new one on the same port, so
     * tearDown stops whichever instance is current.
     */
    private HttpServer server;
    private SharedPreferences prefs;
    private Application app;
    /**
     * Every controller started through start, in order; tearDown pauses, stops and destroys each.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back from getAddress
        // for the weatherServer URL below.
        server = WeatherServer.start(0, "stubs/weather/places.csv");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With autoPosition false the stored latitude 59.9 and longitude 10.7 are the position
        // queried, which the server names Oslo, as the first test asserts.
        prefs.edit().putString("weatherServer", "http://127.0.0.1:" + server.getAddress().getPort())
                .putBoolean("firstrun", false).putBoolean("firstRunBis", false).putBoolean("Celsius", true).putBoolean("showMeteo", true)
                .putBoolean("autoPosition", false).putFloat("lastLatitude", 59.9f).putFloat("lastLongitude", 10.7f)
                .apply();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stopping the screens ends the clock's ticking thread, which is static.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Blocks until the static clock thread has ended, so it cannot carry into the next test.
        MainActivityTest.awaitClockThreadEnd();
        // A delay of 0 closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * A null intent is allowed and gives the default launch intent; setup runs create, start,
     * resume and makes the activity visible.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Runs what the app's threads post to the main looper until done holds (at most 5 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fifty rounds of 100 ms give at most 5 s; each round idles the main looper so results
        // posted by the app's threads reach the views before the next check.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The clock screen once the weather area shows the stand-in's answer. */
    private MainActivity clockWithWeather() throws Exception {
        MainActivity clock = start(MainActivity.class, null);
        // The broadcast is what sets off the weather fetch here; nothing else in the test starts
        // it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View weather = clock.findViewById(R.id.layout_weather);
        // A click listener on the weather area is taken as the sign that the fetched answer has
        // been applied.
        waitFor(weather::hasOnClickListeners);
        return clock;
    }

    /** Taps the clock's weather and opens the forecast screen it starts. */
    private ForecastActivity openForecast() throws Exception {
        return openForecast(() -> { });
    }

    /** The same, running beforeOpening on the hourly series that the tap has read. */
    private ForecastActivity openForecast(Runnable beforeOpening) throws Exception {
        MainActivity clock = clockWithWeather();
        clock.findViewById(R.id.layout_weather).performClick();
        // The tap fetches before starting the forecast screen, so the test waits for the start
        // intent; peek leaves it queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(clock).peekNextStartedActivity() != null);
        // Runs after the tap's fetch and before the forecast screen exists, so a test can change
        // the static hourly arrays that screen will read.
        beforeOpening.run();
        // Started through start, so the forecast screen is also torn down after the test.
        return start(ForecastActivity.class, shadowOf(clock).getNextStartedActivity());
    }

    /**
     * Takes Object so both findViewById and getChildAt results can be passed without a cast at the
     * call; a view that is not a TextView throws ClassCastException.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void clockShowsServersWeatherForStoredPositionAndStoredOneOffline() throws Exception {
        MainActivity clock = clockWithWeather();
        // The empty default would make the JSONObject constructor throw, failing the test when
        // nothing was stored.
        JSONObject answer = new JSONObject(prefs.getString("actualWeather", ""));
        assertEquals("Oslo", answer.getString("name"));
        double temp = answer.getJSONObject("main").getDouble("temp");
        // Formatting the raw temperature with the app's own R.string.Ce gives the same rounding
        // the screen shows.
        assertEquals(String.format(clock.getString(R.string.Ce), temp), text(clock.findViewById(R.id.temp)));
        // Day and night share one picture except for 01, 02 and 10.
        String icon = answer.getJSONArray("weather").getJSONObject(0).getString("icon");
        // The regex must match the whole code: "01n" and "10n" stay, while "04n" becomes "04d";
        // the drawable looked up is then named like "w04d".
        icon = icon.matches("0[12].|10.") ? icon : icon.substring(0, 2) + "d";
        ImageView iconView = clock.findViewById(R.id.statusWeatherIcon);
        assertEquals(clock.getResources().getIdentifier("w" + icon, "drawable", clock.getPackageName()),
                shadowOf(iconView.getDrawable()).getCreatedFromResId());

        // Offline the stored answer is shown again, here in Fahrenheit.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putBoolean("Celsius", false).apply();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Example: 10.0 °C gives 10.0 × 1.8 + 32 = 50.0 °F, formatted with R.string.Fa.
        String fahrenheit = String.format(clock.getString(R.string.Fa), temp * 1.8 + 32);
        // The offline update arrives through the looper, so the test waits for the text instead of
        // asserting at once.
        waitFor(() -> text(clock.findViewById(R.id.temp)).equals(fahrenheit));
    }

    @Test
    public void clockWithoutPositionShowsPositionErrorWhoseTapExplains() throws Exception {
        // With autoPosition false and both coordinates removed, the app has no position to query.
        prefs.edit().remove("lastLatitude").remove("lastLongitude").apply();
        MainActivity clock = start(MainActivity.class, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TextView temp = clock.findViewById(R.id.temp);
        waitFor(() -> text(temp).equals(clock.getString(R.string.errorPosition)));
        // The tap shows a dialog; android.R.id.message is the platform's id for its message text.
        temp.performClick();
        assertEquals(clock.getString(R.string.errorPositionExplanation),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    @Test
    public void weatherTapOpensForecastOrNoForecastDialogWhenRequestFails() throws Exception {
        MainActivity clock = clockWithWeather();
        // Kept so the working URL can be restored for the second tap.
        String server = prefs.getString("weatherServer", "");
        // Nothing answers on loopback port 1 here, so the forecast request fails.
        prefs.edit().putString("weatherServer", "http://127.0.0.1:1").apply();
        // The latest dialog before the tap, so the wait below can tell when a different one has
        // been shown.
        Dialog before = ShadowDialog.getLatestDialog();
        clock.findViewById(R.id.layout_weather).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(clock.getString(R.string.noForecast),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        // On failure no forecast screen is started.
        assertNull(shadowOf(clock).peekNextStartedActivity());

        prefs.edit().putString("weatherServer", server).apply();
        clock.findViewById(R.id.layout_weather).performClick();
        waitFor(() -> shadowOf(clock).peekNextStartedActivity() != null);
        assertEquals(ForecastActivity.class.getName(),
                shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nowTabShowsCurrentWeatherInChosenUnits() throws Exception {
        // As the asserts below show, these settings give miles per hour, mmHg, Fahrenheit and
        // 12-hour times.
        prefs.edit().putInt("units", 1).putInt("pressure", 3).putBoolean("Celsius", false).putBoolean("format", false).apply();
        ForecastActivity forecast = openForecast();
        JSONObject answer = new JSONObject(prefs.getString("actualWeather", ""));
        JSONObject main = answer.getJSONObject("main");
        // Place name and country code joined with a comma.
        assertEquals("Oslo, NO", text(forecast.findViewById(R.id.address)));
        String description = answer.getJSONArray("weather").getJSONObject(0).getString("description");
        // Only the first letter is raised: "light rain" shows as "Light rain".
        assertEquals(description.substring(0, 1).toUpperCase() + description.substring(1),
                text(forecast.findViewById(R.id.statusWeather)));
        assertEquals(String.format(forecast.getString(R.string.Fa), main.getDouble("temp") * 1.8 + 32),
                text(forecast.findViewById(R.id.tempDialog)));
        // Metres per second times 3.6 gives km/h, times 0.621371 gives mph: 5 m/s is 18 km/h,
        // about 11.18 mph.
        assertEquals(String.format(forecast.getString(R.string.mph), answer.getJSONObject("wind").getDouble("speed") * 3.6 * 0.621371),
                text(forecast.findViewById(R.id.wind)));
        // hPa times 0.75 gives mmHg: 1013 hPa shows as 759.75 before formatting.
        assertEquals(String.format(forecast.getString(R.string.pressureMmHg), main.getInt("pressure") * 0.75),
                text(forecast.findViewById(R.id.pressure)));
        assertEquals(String.format(forecast.getString(R.string.humidity), main.getInt("humidity")),
                text(forecast.findViewById(R.id.humidity)));
        // Metres over 1000 give km, times 0.621371 gives miles: 10000 m is about 6.21 miles.
        assertEquals(String.format(forecast.getString(R.string.visibilityM), answer.getInt("visibility") / 1000.0 * 0.621371),
                text(forecast.findViewById(R.id.visibility)));
        assertEquals(String.format(forecast.getString(R.string.humidity), answer.getJSONObject("clouds").getInt("all")),
                text(forecast.findViewById(R.id.cloud)));
        // sunset is in epoch seconds, hence × 1000; "h:mm a" because format is false.
        assertEquals(new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date(answer.getJSONObject("sys").getLong("sunset") * 1000)),
                text(forecast.findViewById(R.id.sunset)));
        // UV index and rain are only checked to be non-empty.
        assertFalse(text(forecast.findViewById(R.id.uvi)).isEmpty());
        assertFalse(text(forecast.findViewById(R.id.rain)).isEmpty());
    }

    @Test
    public void screensaverShowsServersWeatherForStoredPosition() throws Exception {
        // Fahrenheit here lets the wait below recognise fetched text by its °F ending.
        prefs.edit().putBoolean("Celsius", false).apply();
        // The system's part of a dream: the saver gets the window of its activity, as DreamActivity
        // hands it over, and is attached and started.
        ClockSaver saver = Robolectric.buildService(ClockSaver.class).create().get();
        Window window = start(Activity.class, null).getWindow();
        // onWindowCreated is reached by reflection, which calls it whatever its visibility, with
        // the window of a plain activity started through start.
        ReflectionHelpers.callInstanceMethod(saver, "onWindowCreated", ClassParameter.from(Window.class, window));
        saver.onAttachedToWindow();
        saver.onDreamingStarted();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TextView temp = saver.findViewById(R.id.tempSaver);
        waitFor(() -> text(temp).endsWith("°F"));
        // Dreaming is stopped once the fetched text is in; the asserts then read the view as left.
        saver.onDreamingStopped();
        JSONObject answer = new JSONObject(prefs.getString("actualWeather", ""));
        assertEquals("Oslo", answer.getString("name"));
        assertEquals(String.format(saver.getString(R.string.Fa), answer.getJSONObject("main").getDouble("temp") * 1.8 + 32),
                text(temp));
    }

    /** The temperature the stand-in gave for local midnight, days from today, in the stored answers. */
    private double storedTempAtMidnight(int days) throws Exception {
        // getInstance uses the default time zone, so midnight is local; milliseconds are left as
        // they are, but the division by 1000 below drops them.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Added after zeroing the time: days 0 is tonight's midnight at the start of today, 1 the
        // start of tomorrow.
        midnight.add(Calendar.DATE, days);
        // The three stored series are searched in this order and the first row whose time matches
        // wins.
        for (String key : new String[]{"pastpastHourlyWeather", "pastHourlyWeather", "forecastHourlyWeather"}) {
            JSONArray rows = new JSONObject(prefs.getString(key, "")).getJSONArray("hourly");
            for (int i = 0; i < rows.length(); i++) {
                // dt is in epoch seconds, so the millisecond time is divided by 1000 before
                // comparing.
                if (rows.getJSONObject(i).getLong("dt") == midnight.getTimeInMillis() / 1000) {
                    return rows.getJSONObject(i).getDouble("temp");
                }
            }
        }
        // Reached only when no stored series holds that midnight, which fails the test.
        throw new AssertionError("no stored hour at midnight");
    }

    /** Checks the four cards of a tab, a day's hours each, and its first temperature, midnight's. */
    private void assertCharts(ViewGroup cards, int days) throws Exception {
        assertEquals(4, cards.getChildCount());
        String[] titles = {"Temperature - °C", "Rain - mm", "Humidity", "Wind - km/h"};
        for (int card = 0; card < 4; card++) {
            // Each card's first child holds the rows: child 0 the title, child 1 wrapping the row
            // of hour columns.
            ViewGroup rows = (ViewGroup) ((ViewGroup) cards.getChildAt(card)).getChildAt(0);
            assertEquals(titles[card], text(rows.getChildAt(0)));
            ViewGroup hours = (ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
            // At least a full day of hourly columns.
            assertTrue(hours.getChildCount() >= 24);
            if (card == 0) {
                // In an hour column, child 0 is the temperature and child 3 the hour label; "%.1f"
                // in English gives e.g. "7.4", and "0:00" follows from format true.
                assertEquals(String.format(Locale.ENGLISH, "%.1f", storedTempAtMidnight(days)),
                        text(((ViewGroup) hours.getChildAt(0)).getChildAt(0)));
                assertEquals("0:00", text(((ViewGroup) hours.getChildAt(0)).getChildAt(3)));
            }
        }
    }

    /** The wind arrow in a column of a tab's wind card. */
    private static View windArrow(ViewGroup cards, int column) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) cards.getChildAt(3)).getChildAt(0);
        ViewGroup hours = (ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
        // Child 2 of a wind column is the arrow.
        return ((ViewGroup) hours.getChildAt(column)).getChildAt(2);
    }

    @Test
    public void todayAndTomorrowTabsChartHourlySeries() throws Exception {
        // units 0 gives the °C and km/h titles checked in assertCharts.
        prefs.edit().putBoolean("format", true).putInt("units", 0).apply();
        // An hour on both tabs has no wind, and tomorrow's last shown hour no temperature.
        ForecastActivity forecast = openForecast(() -> {
            // The same array index is asserted below as column 25 of today's wind card and column
            // 1 of tomorrow's; 12 is used only if iToday is missing.
            int windless = prefs.getInt("iToday", 12) + 25;
            MainActivity.hourlyWindSpeeds[windless] = null;
            MainActivity.hourlyWindDegrees[windless] = null;
            int tomorrow = prefs.getInt("iTomorrow", 48);
            // Example: iTomorrow 48 and finalI 60 give 48 + min(12, 30) = 60; with finalI 100 the
            // index is capped at 48 + 30 = 78.
            MainActivity.hourlyTemps[tomorrow + Math.min(prefs.getInt("finalI", 48) - tomorrow, 30)] = null;
        });
        // Item 1 is the today tab; idling a second of looper time lets the tab's delayed work run.
        forecast.pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertCharts(forecast.findViewById(R.id.today_container), 0);
        assertEquals(View.GONE, windArrow(forecast.findViewById(R.id.today_container), 25).getVisibility());
        forecast.pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertCharts(forecast.findViewById(R.id.tomorrow_container), 1);
        assertEquals(View.GONE, windArrow(forecast.findViewById(R.id.tomorrow_container), 1).getVisibility());
    }

    @Test
    public void dailyTabListsSixteenDaysAndRowOpensDayOrListsStoredOnesOffline() throws Exception {
        prefs.edit().putBoolean("format", true).apply();
        ForecastActivity forecast = openForecast();
        // The server is down when the tab opens; the retry ten seconds later lists its answer.
        int port = server.getAddress().getPort();
        server.stop(0);
        forecast.pager.setCurrentItem(3);
        ListView list = forecast.findViewById(R.id.daily_forecast_list);
        waitFor(() -> list.getAdapter() != null);
        // A failed request still sets an adapter, with no rows.
        assertEquals(0, list.getAdapter().getCount());
        server = WeatherServer.start(port, "stubs/weather/places.csv");
        // Advancing the looper clock by ten seconds runs the retry scheduled for then.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(16, list.getAdapter().getCount());
        JSONObject first = new JSONObject(prefs.getString("dailyWeather", "")).getJSONArray("list").getJSONObject(0);
        // dt is in epoch seconds; "EEEE d MMM" gives a text like "Monday 3 Mar".
        String day = new SimpleDateFormat("EEEE d MMM", Locale.ENGLISH).format(new Date(first.getLong("dt") * 1000));
        assertEquals(day, text(list.getChildAt(0).findViewById(R.id.dayDate)));
        list.getChildAt(0).findViewById(R.id.row).performClick();
        assertEquals(day, text(ShadowDialog.getLatestDialog().findViewById(R.id.dayNow)));
        // "H:mm" because format is true.
        assertEquals(new SimpleDateFormat("H:mm", Locale.ENGLISH).format(new Date(first.getLong("sunrise") * 1000)),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.sunrise)));

        // A day later, with the server down, the stored forecast is listed.
        server.stop(0);
        prefs.edit().putInt("dailyForecast", 0).apply();
        // Also recorded by start, so tearDown winds down both forecast screens.
        forecast = start(ForecastActivity.class, null);
        forecast.pager.setCurrentItem(3);
        ListView stored = forecast.findViewById(R.id.daily_forecast_list);
        // The rows come from the stored forecast while the server is down; the first day matches
        // the one listed online.
        waitFor(() -> stored.getChildCount() > 0);
        assertEquals(16, stored.getAdapter().getCount());
        assertEquals(day, text(stored.getChildAt(0).findViewById(R.id.dayDate)));
    }
}
