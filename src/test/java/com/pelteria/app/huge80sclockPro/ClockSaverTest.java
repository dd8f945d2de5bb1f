/*
 * Tests of the ClockSaver dream under Robolectric. startDream plays the system's part: it builds
 * the service, hands it an activity's window through onWindowCreated, then attaches and starts it.
 * Each test then drives the saver's own ticking thread with tick, which waits for that thread to
 * post to the main looper and runs the post, and reads the saver's views by id. Preferences are
 * written before the dream starts or between ticks, and the saver picks them up on a later tick.
 * Each test ends with onDreamingStopped, so the thread and listeners let go. The last test swaps
 * the JVM's default zone for MainActivityTest.TestZone and puts the device zone back in finally.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The screensaver (ClockSaver, a DreamService): the clock it shows, its orientation button, and its
 * night, talk, drag and light-sensor controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockSaverTest {

    /**
     * The Robolectric application; its default shared preferences are the ones the saver reads, so
     * the edits below reach it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The system's part: the dream gets the window of its activity, as DreamActivity hands it
     * over, and is attached and started.
     */
    static ClockSaver startDream() {
        // Only create runs here; the dream's own lifecycle calls follow in startDream once a
        // window exists.
        ClockSaver saver = Robolectric.buildService(ClockSaver.class).create().get();
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // The window is handed over first, before onAttachedToWindow and onDreamingStarted, which
        // is the order the system uses; findViewById on the saver searches this window.
        ReflectionHelpers.callInstanceMethod(saver, "onWindowCreated",
                ClassParameter.from(Window.class, window));
        saver.onAttachedToWindow();
        saver.onDreamingStarted();
        return saver;
    }

    /** Lets the saver's own thread tick once more and runs what it posted. */
    static void tick() throws InterruptedException {
        // awaitPost fails the test when nothing is posted within 5 s, so a dream whose thread is
        // not running makes tick fail instead of hang.
        MainActivityTest.awaitPost();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Casts to TextView, so it suits only ids of text views.
     */
    private String text(ClockSaver saver, int id) {
        return ((TextView) saver.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheClockAndLetsGoWhenStopped() throws Exception {
        // With these settings the asserts below expect 24-hour HH:mm digits, green (0xFF00FF00)
        // text and a dd.MM.yyyy date.
        prefs.edit().putBoolean("format", true).putInt("color", 1)
                .putInt("dateStyle", 1).putInt("separatorDate", 1).apply();
        // A sticky broadcast stays stored, so the saver's receiver gets level 60 even though it
        // registers after this send.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60));
        // One hour ahead, set before the dream starts, so the saver finds it when it reads the
        // next alarm.
        long alarm = System.currentTimeMillis() + 3_600_000;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(
                new AlarmManager.AlarmClockInfo(alarm, null),
                PendingIntent.getBroadcast(context, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        ClockSaver saver = startDream();
        // before and after bracket the tick: if the minute rolls over during it (09:59 before,
        // 10:00 after), either shown value is accepted.
        Date before = new Date();
        tick();
        Date after = new Date();

        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        String shown = text(saver, R.id.timeH) + ":" + text(saver, R.id.timeM);
        assertTrue(shown, Arrays.asList(time.format(before), time.format(after)).contains(shown));
        assertEquals(0xFF00FF00, ((TextView) saver.findViewById(R.id.timeH)).getCurrentTextColor());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(after), text(saver, R.id.date));
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(after), text(saver, R.id.day));
        assertEquals("60%", text(saver, R.id.batteryPercentage));
        // The alarm is shown in the same HH:mm form, in the device zone.
        assertEquals(time.format(new Date(alarm)), text(saver, R.id.alarmSetShow));

        // With flipClock the flip cards show the time instead of the digits.
        prefs.edit().putBoolean("flipClock", true).apply();
        // No restart is needed; the saver reads flipClock on its next tick.
        tick();
        View flipHour = saver.findViewById(R.id.timeFlipH);
        assertEquals(View.VISIBLE, flipHour.getVisibility());
        assertEquals(View.GONE, saver.findViewById(R.id.timeH).getVisibility());
        // The hidden timeH still holds the hour text, and the flip card carries the same text as
        // its content description.
        assertEquals(text(saver, R.id.timeH), flipHour.getContentDescription());

        // Stopped, the saver neither ticks (the date stays as set here) nor hears the battery.
        saver.onDreamingStopped();
        // The ticker field is read by reflection; joining it (at most 5 s) lets a post already in
        // flight land before the date is cleared below.
        ReflectionHelpers.<Thread>getField(saver, "ticker").join(5000);
        ShadowLooper.idleMainLooper();
        ((TextView) saver.findViewById(R.id.date)).setText("");
        // A new level; a receiver still registered would turn the percentage into 30%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
        ShadowLooper.idleMainLooper();
        assertEquals("", text(saver, R.id.date));
        assertEquals("60%", text(saver, R.id.batteryPercentage));
    }

    @Test
    public void orientationButtonTurnsTheClock() throws Exception {
        ClockSaver saver = startDream();
        tick();
        // RotateLayout turns its child, the whole screen content.
        int angle = (int) saver.findViewById(R.id.allScreen).getRotation();
        for (String label : new String[] {"Portrait", "Landscape, upside down"}) {
            saver.findViewById(R.id.ruotaSaver).performClick();
            tick();
            int turned = (int) saver.findViewById(R.id.allScreen).getRotation();
            // Each click turns the content by 270 degrees (a quarter turn back); adding 360 keeps
            // the difference non-negative, e.g. from 270 to 180 gives (180 - 270 + 360) % 360 =
            // 270.
            assertEquals(270, (turned - angle + 360) % 360);
            angle = turned;
            TextView orientation = saver.findViewById(R.id.saver_orientation);
            assertEquals(label, orientation.getText().toString());
            assertEquals(View.VISIBLE, orientation.getVisibility());
        }
        // Moving the main looper's clock 5 s ahead runs the saver's delayed hiding of the
        // orientation label.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, saver.findViewById(R.id.saver_orientation).getVisibility());
        saver.onDreamingStopped();
    }

    @Test
    public void nightTalkDragAndLightSensor() throws Exception {
        // notteLum 40 is expected to give alpha 0.4 once night is on.
        prefs.edit().putInt("nightControls", 1).putInt("notteLum", 40).apply();
        ShadowSensorManager sensors =
                shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // The light sensor is registered with the sensor manager before the dream starts.
        Sensor lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(lightSensor);
        ClockSaver saver = startDream();
        // The speech engine starts (the host's part), so the talk button shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        tick();
        View hour = saver.findViewById(R.id.timeH);
        // Before night is switched on the digits are fully opaque.
        assertEquals(1f, hour.getAlpha(), 0.001);

        saver.findViewById(R.id.nightSaver).performClick();
        ShadowLooper.idleMainLooper();
        // notteLum 40 becomes alpha 40 / 100 = 0.4.
        assertEquals(0.4f, hour.getAlpha(), 0.001);

        // With nightControls 1, dragging up a fifth of the short side adds 20 to notteLum.
        View screen = saver.findViewById(R.id.allScreen);
        long now = SystemClock.uptimeMillis();
        // The drag runs over the root view's short side: from 0.8 to 0.6 of it is a rise of one
        // fifth, so notteLum goes 40 + 20 = 60 and alpha 0.6.
        int side = Math.min(screen.getRootView().getWidth(), screen.getRootView().getHeight());
        // Both events share one time and the same x of 10, so only the vertical move counts.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, side * 0.8f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, side * 0.6f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0.6f, hour.getAlpha(), 0.001);

        View talk = saver.findViewById(R.id.talkImage);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.performClick();
        // The talk button turns the talkback preference on.
        assertTrue(prefs.getBoolean("talkback", false));

        // With nightControls 2 the light sensor sets the alpha: 30 lux gives 0.35.
        prefs.edit().putInt("nightControls", 2).apply();
        // A tick first, so the saver has read nightControls 2 before the sensor event arrives.
        tick();
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(lightSensor, new float[] {30}).build());
        tick();
        assertEquals(0.35f, hour.getAlpha(), 0.001);
        saver.onDreamingStopped();
        // Stopped, it lets go of the light sensor.
        assertFalse(sensors.hasListener(ReflectionHelpers.getField(saver, "lightListener")));
    }

    @Test
    public void announcementEndsTheEngineBeforeAndMarkerFollowsTheChosenZone() throws Exception {
        // The default zone is JVM-wide, so the device zone is kept here and restored in finally
        // for later tests.
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(new MainActivityTest.TestZone());
        try {
            // format false asks for 12-hour time, which gives the AM/PM marker checked below.
            prefs.edit().putBoolean("talkback", true).putBoolean("format", false).apply();
            ClockSaver saver = startDream();
            // The engine the saver made when it started, held here before the tick so its state
            // can be checked afterwards.
            TextToSpeech probe = ShadowTextToSpeech.getLastTextToSpeechInstance();
            MainActivityTest.awaitPost();
            // The next post runs at 14:00:00; after it the engine made at start must have been
            // shut down.
            MainActivityTest.setTime(14, 0, 0);
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(probe).isShutdown());

            // A chosen zone, here GMT+3, also sets the marker, whichever half of the day the
            // device is in.
            prefs.edit().putBoolean("GMTAuto", false).putInt("GMT", -3).apply();
            SimpleDateFormat zone = new SimpleDateFormat("a", Locale.getDefault());
            zone.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
            MainActivityTest.awaitPost();
            // The device hour is set twelve hours off the GMT+3 hour, e.g. 10 there gives 22 on
            // the device, so the device and the chosen zone are in opposite halves of the day and
            // the marker must come from the chosen zone.
            MainActivityTest.setTime((Calendar.getInstance(zone.getTimeZone()).get(Calendar.HOUR_OF_DAY) + 12) % 24, 5, 1);
            ShadowLooper.idleMainLooper();
            // The expected marker is formatted in the default locale, the one the saver is given.
            assertEquals(zone.format(new Date()), text(saver, R.id.ampmView));
            saver.onDreamingStopped();
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
