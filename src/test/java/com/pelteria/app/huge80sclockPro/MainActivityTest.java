/*
 * Tests of MainActivity that steer local time through TestZone. setUp installs TestZone as the JVM
 * default. tearDown stops the activity, waits for its static tickThread to end and restores the
 * device zone, so one test's thread cannot post into the next. A test writes preferences, starts
 * the activity with start, then calls tickAt: it waits for the clock thread's next post, moves the
 * zone offset so that the post runs at the wanted h:m:s, and runs it. awaitPost,
 * awaitClockThreadEnd, setTime and TestZone are static, and the saver and floating clock tests
 * reuse them. text and shown read views by id.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The full-screen clock, MainActivity, as the launcher starts it. Local time is set by giving the
 * device a time zone whose offset makes "now" the wanted time, so a test can land on second 00.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences of the test application, which the activity reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Kept so tearDown can put the real default back, since setUp replaces it for the whole JVM.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    /**
     * Null until start runs, which tells tearDown whether there is an activity to stop.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TimeZone.setDefault(new TestZone());
        // These flags mark the first run as done; firstRunDefaultsAndRatingDialog clears them to
        // get the first-run path.
        prefs.edit().putBoolean("firstrun", false).putBoolean("firstRunBis", false).apply();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            // onStop ends the clock's ticking thread.
            controller.pause().stop().destroy();
            awaitClockThreadEnd();
        }
        // Restored last, after the clock thread that reads the zone has ended.
        TimeZone.setDefault(deviceZone);
    }

    private MainActivity start() {
        // setup runs create, start and resume, so the clock's ticking is under way when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Lets the clock's thread post a tick, then runs it at local time h:m:s.
     */
    private void tickAt(int h, int m, int s) throws InterruptedException {
        // The wait comes first, so the offset moves after the thread has posted and before the
        // post runs, and the tick reads the new time.
        awaitPost();
        setTime(h, m, s);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs what is due on the main looper, then waits (at most 5 s) until one of the app's threads
     * posts to it again, as the clock's, the saver's and the floating clock's do once a second.
     * The caller runs that post.
     */
    static void awaitPost() throws InterruptedException {
        // Runs what is already queued first, so an older post is not mistaken for the new one.
        ShadowLooper.idleMainLooper();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 250 waits of 20 ms give the 5 s limit.
        for (int i = 0; i < 250 && looper.isIdle(); i++) {
            Thread.sleep(20);
        }
        assertFalse("no tick within 5 s", looper.isIdle());
    }

    /**
     * Waits for the clock's thread, which onStop interrupts, to end; a clock started while it
     * still runs starts no thread of its own.
     */
    static void awaitClockThreadEnd() throws InterruptedException {
        // Read by reflection from the static field; null when no clock thread was ever started.
        Thread thread = ReflectionHelpers.getStaticField(MainActivity.class, "tickThread");
        if (thread != null) {
            // Waits at most 5 s and does not fail if the thread is still alive then.
            thread.join(5000);
        }
    }

    /**
     * Makes "now" h:m:s (and a tenth) on the device, whatever day that falls on.
     */
    static void setTime(int h, int m, int s) {
        // Milliseconds since UTC midnight, today.
        long utcOfDay = System.currentTimeMillis() % 86_400_000L;
        // Wanted time of day plus 100 ms, less the UTC time of day: at UTC 10:00:00.000, 14:00:00
        // gives 50,400,100 - 36,000,000 = 14,400,100 ms, about four hours ahead.
        long offset = (h * 3600L + m * 60L + s) * 1000L + 100 - utcOfDay;
        // Brings the offset into [-12 h, +12 h); adding two days first keeps the remainder
        // positive. E.g. 01:00:00 at UTC 23:00:00 gives -79,199,900, which becomes 7,200,100, two
        // hours ahead instead of 22 behind.
        TestZone.offset = (int) ((offset + 86_400_000L * 2 + 43_200_000L) % 86_400_000L - 43_200_000L);
    }

    /**
     * A device zone whose offset a test moves. Formats built before a move share it, since every
     * copy of the zone reads the one static offset.
     */
    static class TestZone extends TimeZone {
        /**
         * Volatile because the clock thread reads it while the test thread writes it.
         */
        static volatile int offset;

        TestZone() {
            setID("Test");
        }

        @Override
        public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
            // The same offset for every date, so the zone has no daylight changes.
            return offset;
        }

        @Override
        public void setRawOffset(int offsetMillis) {
            // Writes the shared static, so setting the raw offset on any copy moves all of them.
            offset = offsetMillis;
        }

        @Override
        public int getRawOffset() {
            return offset;
        }

        @Override
        public boolean useDaylightTime() {
            return false;
        }

        @Override
        public boolean inDaylightTime(Date date) {
            return false;
        }
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * x stays at 100; only the y position and action vary.
     */
    private void touch(int action, float y) {
        View root = controller.get().findViewById(R.id.allScreen);
        root.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void showsTimeWeekdayAndDateEachSecond() throws Exception {
        // 12-hour time without a leading zero, with marker and seconds; dateStyle 3 with
        // separatorDate 1 yields weekday, " - " and dd.MM.yyyy per the asserts.
        prefs.edit().putBoolean("format", false).putBoolean("zeroH", false).putBoolean("showAMPM", true)
                .putBoolean("second", true).putBoolean("numeri", true).putInt("dateStyle", 3)
                .putInt("separatorDate", 1).putBoolean("zeroDate", true).apply();
        start();
        // 19:05:09 shows as "7", "05", "09" and "PM".
        tickAt(19, 5, 9);
        assertEquals("7", text(R.id.timeH));
        assertEquals("05", text(R.id.timeM));
        assertEquals("09", text(R.id.timeS));
        assertEquals("PM", text(R.id.ampmView));
        String weekday = new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date());
        assertEquals(weekday, text(R.id.day));
        assertEquals(weekday + " - " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()), text(R.id.date));
        // The next second ticks in.
        tickAt(19, 5, 10);
        assertEquals("10", text(R.id.timeS));
        // A chosen zone, here GMT+3, also sets the marker, whichever half of the day the device is in.
        prefs.edit().putBoolean("GMTAuto", false).putInt("GMT", -3).apply();
        SimpleDateFormat zone = new SimpleDateFormat("a", Locale.ENGLISH);
        zone.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        // The device hour is put twelve hours off the GMT+3 hour, so only a marker taken from the
        // chosen zone matches.
        tickAt((Calendar.getInstance(zone.getTimeZone()).get(Calendar.HOUR_OF_DAY) + 12) % 24, 5, 11);
        assertEquals(zone.format(new Date()), text(R.id.ampmView));
        // 24-hour time with a leading zero hides AM/PM; date style 0 is the locale's medium date.
        prefs.edit().putBoolean("format", true).putBoolean("zeroH", true).putInt("dateStyle", 0).putBoolean("GMTAuto", true).apply();
        // The new settings are applied through a pause and resume before the next tick.
        controller.pause().resume();
        tickAt(7, 30, 0);
        assertEquals("07", text(R.id.timeH));
        assertFalse(shown(R.id.ampmView));
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.ENGLISH).format(new Date()), text(R.id.date));
    }

    @Test
    public void latinDigitsFollowNumeri() throws Exception {
        prefs.edit().putInt("language", 14).putBoolean("format", true).putBoolean("numeri", false).apply();
        start();
        tickAt(21, 45, 0);
        // Arabic digits without "numeri", Latin ones with it.
        assertEquals("٢١", text(R.id.timeH));
        prefs.edit().putBoolean("numeri", true).apply();
        tickAt(21, 45, 1);
        assertEquals("21", text(R.id.timeH));
    }

    @Test
    public void flipDigitsShowTheTime() throws Exception {
        prefs.edit().putBoolean("flipClock", true).putBoolean("format", true).putBoolean("second", true).apply();
        MainActivity clock = start();
        // With the flip clock on, the plain digits are hidden even before the first tick.
        assertFalse(shown(R.id.timeH));
        tickAt(10, 20, 30);
        FlipClock hour = clock.findViewById(R.id.timeFlipH);
        FlipClock second = clock.findViewById(R.id.timeFlipS);
        assertTrue(hour.isShown());
        assertEquals("10", hour.getContentDescription());
        assertEquals("30", second.getContentDescription());
        tickAt(10, 20, 31);
        assertEquals("31", second.getContentDescription());
    }

    @Test
    public void colourBackgroundFontAndShadowDigits() throws Exception {
        // color 7 takes the int in customColor; manualColorBack is given here with a leading '#'.
        prefs.edit().putInt("color", 7).putInt("customColor", 0xFF123456).putInt("colorBack", 2)
                .putString("manualColorBack", "#203040").putInt("font", 0).putBoolean("numeri", true).apply();
        MainActivity clock = start();
        tickAt(12, 0, 0);
        TextView hour = clock.findViewById(R.id.timeH);
        assertEquals(Color.parseColor("#123456"), hour.getCurrentTextColor());
        // The background colour is read from bigContainer's ColorDrawable.
        assertEquals(Color.parseColor("#203040"), ((android.graphics.drawable.ColorDrawable) clock.findViewById(R.id.bigContainer).getBackground()).getColor());
        // Font 0 draws the "88" shadow behind the digits at a tenth of the alpha.
        assertEquals("88", text(R.id.backgroundH));
        assertEquals(0.1f, clock.findViewById(R.id.backgroundH).getAlpha(), 0.001f);
        assertNotNull(hour.getTypeface());
        // Saved so the size after OrarioSize 50 can be compared against it.
        float size = hour.getTextSize();

        // color 8 reads manualColor, given without '#'; font 5 draws no "88" shadow, so its alpha
        // is 0.
        prefs.edit().putInt("color", 8).putString("manualColor", "00FF00").putInt("font", 5).putInt("OrarioSize", 50).apply();
        controller.pause().resume();
        tickAt(12, 0, 1);
        assertEquals(Color.GREEN, hour.getCurrentTextColor());
        assertEquals(0f, clock.findViewById(R.id.backgroundH).getAlpha(), 0.001f);
        assertTrue(hour.getTextSize() < size);
    }

    private Intent battery(int level, int plugged) {
        // With scale 100 the level is the percentage itself.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private boolean sameImage(int drawable, ImageView view) {
        // Two loads of a drawable are different objects, so their bitmaps are compared pixel by
        // pixel with sameAs.
        return ((BitmapDrawable) context.getDrawable(drawable)).getBitmap().sameAs(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void batteryFollowsBroadcasts() {
        MainActivity clock = start();
        context.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowLooper.idleMainLooper();
        assertEquals("40%", text(R.id.batteryPercentage));
        ImageView icon = clock.findViewById(R.id.battery);
        // 40% while plugged into USB gives the charging icon named for 50.
        assertTrue(sameImage(R.drawable.ic_battery_charging_50_black_24dp, icon));
        context.sendStickyBroadcast(battery(90, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("90%", text(R.id.batteryPercentage));
        // Unplugged at 90%, the plain battery icon shows.
        assertTrue(sameImage(R.drawable.battery_vector, icon));
    }

    @Test
    public void autoKillClosesThenAsks() {
        // autoKill 20 with a battery at 15 closes the clock.
        prefs.edit().putInt("autoKill", 20).apply();
        MainActivity clock = start();
        context.sendStickyBroadcast(battery(15, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(clock.isFinishing());
        // The broadcast stays sticky, so the next start sees 15% again.
        controller.pause().stop().destroy();

        // Opened again with the battery still low: a dialog asks, and "close" closes.
        clock = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(clock.isFinishing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clock.isFinishing());
        controller.pause().stop().destroy();

        // Or auto-kill is turned off.
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button writes autoKill 0, turning it off.
        assertEquals(0, prefs.getInt("autoKill", -1));
    }

    @Test
    public void nextAlarmShowsAsSet() throws Exception {
        // 24-hour time with a leading zero; "five" and alarmOffset 10 are expected to show the
        // alarm ten minutes after its trigger.
        prefs.edit().putBoolean("format", true).putBoolean("zeroH", true).putBoolean("five", true).putInt("alarmOffset", 10).apply();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(AlarmClock.ACTION_SHOW_ALARMS), PendingIntent.FLAG_IMMUTABLE);
        // Two hours from now, whatever the zone: shown ten minutes later with "five".
        long trigger = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        // The alarm is set before the activity starts, which reads it on its ticks.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, show), show);
        start();
        tickAt(8, 0, 0);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // Formatted in the default zone, which is TestZone at the offset tickAt just set.
        assertEquals(format.format(new Date(trigger + 10 * 60_000)), text(R.id.alarmSetShow));
        assertTrue(shown(R.id.alarmImage));

        // A fixed zone: GMT -3 is "GMT+3:00" in the table, three hours ahead of UTC.
        prefs.edit().putBoolean("GMTAuto", false).putInt("GMT", -3).apply();
        tickAt(8, 0, 1);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        // Same instant, now formatted three hours ahead of UTC.
        assertEquals(format.format(new Date(trigger + 10 * 60_000)), text(R.id.alarmSetShow));

        // show_alarm 1 keeps the icon and hides the time; 2 hides the icon as well.
        prefs.edit().putInt("show_alarm", 1).apply();
        tickAt(8, 0, 2);
        assertTrue(shown(R.id.alarmImage));
        assertFalse(shown(R.id.alarmSetShow));
        prefs.edit().putInt("show_alarm", 2).apply();
        tickAt(8, 0, 3);
        assertFalse(shown(R.id.alarmImage));
    }

    @Test
    public void nightModeDimsAndFollowsDragAndLight() throws Exception {
        prefs.edit().putBoolean("night", true).putInt("notteLum", 35).putInt("nightControls", 1).apply();
        MainActivity clock = start();
        tickAt(23, 0, 5);
        // notteLum 35 becomes alpha 0.35.
        assertEquals(0.35f, clock.findViewById(R.id.timeH).getAlpha(), 0.001f);
        // Dragging up a fifth of the screen adds 20.
        android.graphics.Point screen = new android.graphics.Point();
        clock.getWindowManager().getDefaultDisplay().getSize(screen);
        int height = screen.y;
        // From 0.8 to 0.6 of the screen height is a rise of a fifth, so notteLum goes 35 + 20 = 55
        // and is written to the preferences.
        touch(MotionEvent.ACTION_DOWN, height * 0.8f);
        touch(MotionEvent.ACTION_MOVE, height * 0.6f);
        ShadowLooper.idleMainLooper();
        assertEquals(55, prefs.getInt("notteLum", 0));
        assertEquals(0.55f, clock.findViewById(R.id.timeH).getAlpha(), 0.01f);
        // The old thread must end before the next start, or the new activity would start no
        // ticking thread of its own.
        controller.pause().stop().destroy();
        awaitClockThreadEnd();

        // With the light sensor, a dim room gives 0.2.
        SensorManager sensors = context.getSystemService(SensorManager.class);
        // The light sensor exists before the restart with nightControls 2.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        prefs.edit().putInt("nightControls", 2).apply();
        clock = start();
        tickAt(23, 0, 6);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{18}).build());
        // A tick after the event applies the new alpha to the digits.
        tickAt(23, 0, 7);
        assertEquals(0.2f, clock.findViewById(R.id.timeH).getAlpha(), 0.001f);
    }

    @Test
    public void scheduledNightDecidesAtStartAndSwitchesOnTheMinute() throws Exception {
        // The same schedule for all seven days.
        SharedPreferences.Editor editor = prefs.edit().putBoolean("scheduleNightMode", true).putBoolean("night", false);
        for (int day = 1; day <= 7; day++) {
            editor.putString("activation_" + day, "22:30").putString("deactivation_" + day, "6:15");
        }
        editor.apply();
        // 03:00 falls back to the day before, whose 22:30 start is the later: night.
        setTime(3, 0, 0);
        start();
        assertTrue(prefs.getBoolean("night", false));
        // At 06:15:00 the night ends.
        tickAt(6, 15, 0);
        assertFalse(prefs.getBoolean("night", true));
        // Later seconds of that minute arm the switch again; at 22:30:00 night begins.
        tickAt(6, 15, 1);
        tickAt(22, 30, 0);
        assertTrue(prefs.getBoolean("night", false));
    }

    @Test
    public void doubleTapShowsQuickButtons() throws Exception {
        // A flash feature and camera "0" let the torch button work.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = context.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // With this check, a start that no activity can handle fails, which sends the clock to its
        // fallback dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity clock = start();
        assertFalse(shown(R.id.alarmTorta));
        // Two presses at the same spot count as a double tap.
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_DOWN, 200);
        assertTrue(shown(R.id.alarmTorta) && shown(R.id.calendarTorta) && shown(R.id.lightTorta) && shown(R.id.nightTorta));

        // No alarm app here: the store dialog shows.
        clock.findViewById(R.id.alarmTorta).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.no_alarm_system), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No calendar either.
        clock.findViewById(R.id.calendarTorta).performClick();
        assertEquals(context.getString(R.string.noService), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clock.findViewById(R.id.lightTorta).performClick();
        assertTrue(prefs.getBoolean("torciaOn", false));
        // The torch is on for camera "0".
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // With a schedule on, the night button asks first.
        prefs.edit().putBoolean("scheduleNightMode", true).apply();
        clock.findViewById(R.id.nightTorta).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("night", false));
        assertFalse(prefs.getBoolean("scheduleNightMode", true));
    }

    @Test
    public void quickButtonsOpenAlarmsAndCalendar() {
        // Without checkActivities, starts are recorded even though no activity handles them.
        MainActivity clock = start();
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_DOWN, 200);
        clock.findViewById(R.id.alarmTorta).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(clock).getNextStartedActivity().getAction());
        clock.findViewById(R.id.calendarTorta).performClick();
        // The calendar is opened at its time URI.
        assertEquals("content://com.android.calendar/time", shadowOf(clock).getNextStartedActivity().getData().toString());
    }

    @Test
    public void talkingClockSpeaksOnListedMinutes() throws Exception {
        prefs.edit().putBoolean("talkback", true).putInt("minTalk", 15).putBoolean("format", true).apply();
        // A non-zero music volume lets the clock speak.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start();
        // minTalk 15 makes 14:45:00 a speaking minute.
        tickAt(14, 45, 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadowTts = Shadow.extract(tts);
        // The engine reports ready only after the tick, and the speech is checked after that
        // report.
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("14:45", shadowTts.getLastSpokenText());

        // Volume zero: a dialog instead.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // 15:00:00 is also a listed minute, but with volume 0 a dialog replaces the speech.
        tickAt(15, 0, 0);
        assertEquals(context.getString(R.string.volumeZero), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void burnInOrientationAndHiddenSettingsButton() throws Exception {
        // orPref 0 gives portrait; pref true starts the settings button hidden.
        prefs.edit().putBoolean("burn", true).putInt("orPref", 0).putBoolean("pref", true).apply();
        MainActivity clock = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, clock.getRequestedOrientation());
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.pref2).getVisibility());
        float density = context.getResources().getDisplayMetrics().density;
        View root = clock.findViewById(R.id.allScreen);
        // Minute 9 is cell 0 of the 3x3 grid: up and to the start; minute 13 is the centre.
        tickAt(10, 9, 0);
        // Shifts are in dp, so they scale with the display density: -20 dp across and -30 dp up
        // for minute 9.
        assertEquals(-20 * density, root.getTranslationX(), 0.5f);
        assertEquals(-30 * density, root.getTranslationY(), 0.5f);
        tickAt(10, 13, 0);
        assertEquals(0f, root.getTranslationX(), 0.01f);
        // A touch shows the settings button.
        touch(MotionEvent.ACTION_DOWN, 100);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.pref2).getVisibility());
    }

    @Test
    public void gearOpensSettingsWhenItsTurnEnds() {
        MainActivity clock = start();
        clock.findViewById(R.id.pref2).performClick();
        // The click starts an animation, and the settings screen opens only after it.
        assertTrue(clock.findViewById(R.id.pref2).getAnimation() != null);
        // 400 ms on the looper's clock lets the animation end and the start run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(clock).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRunDefaultsAndRatingDialog() {
        // Clearing removes the flags setUp wrote, so the first-run path runs; closeSettings is the
        // only key written back.
        prefs.edit().clear().putInt("closeSettings", 10).apply();
        start();
        // The test device is in the US with a 12-hour clock.
        assertFalse(prefs.getBoolean("Celsius", true));
        assertFalse(prefs.getBoolean("format", true));
        assertTrue(prefs.getBoolean("numeri", false));
        assertEquals(1, prefs.getInt("units", 0));
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // The flag is cleared once the rating dialog has been shown.
        assertFalse(prefs.getBoolean("hasToShowRating", true));
        rating.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.pelteria.app.huge80sclock", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }
}
