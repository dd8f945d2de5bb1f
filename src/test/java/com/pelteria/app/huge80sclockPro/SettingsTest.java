/*
 * Each test opens the settings from the running clock with gear, changes one group through the
 * screen's rows and dialogs, and returns with back. Back resumes that same clock, so its views
 * show the change. The clock controller is built once per test and reused across gear calls.
 * Settings holds only the latest settings screen, and click, prefs and back act on it. The dialog
 * helpers act on the most recently shown dialog, so each must follow the click that opens it.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The general settings, reached from the clock's gear: each group is changed through the
 * screen's own rows and dialogs, and the clock shows it once the user is back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built on the first gear call and kept, so later gear calls in the same test reopen settings
     * from the same clock that back resumed.
     */
    private ActivityController<MainActivity> clock;
    private ActivityController<SettingsActivity> settings;

    /** Clicks the clock's gear (building the clock first), lets the spin end and opens what it starts. */
    private SettingsActivity gear() throws InterruptedException {
        if (clock == null) {
            clock = Robolectric.buildActivity(MainActivity.class).setup();
        }
        clock.get().findViewById(R.id.pref2).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(clock.get()).getNextStartedActivity();
        // The gear must start the settings screen itself, and any other component fails here.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Stopping the clock ends its static ticking thread; waiting for that end means no clock
        // tick runs while the settings are being changed.
        clock.pause().stop();
        MainActivityTest.awaitClockThreadEnd();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settings.get();
    }

    /** Back to the clock; with tick, after it has redrawn once. */
    private MainActivity back(boolean tick) throws InterruptedException {
        settings.get().onBackPressed();
        // Settings are destroyed before the clock restarts, so each round leaves at most one live
        // settings screen and the next gear call builds a fresh one.
        settings.pause().stop().destroy();
        clock.restart().resume();
        // Runs what resume posted. With tick false the checks see only what resume set up; with
        // tick true they also see the clock thread's next redraw.
        ShadowLooper.idleMainLooper();
        if (tick) {
            MainActivityTest.awaitPost();
            ShadowLooper.idleMainLooper();
        }
        return clock.get();
    }

    private void click(int rowId) {
        settings.get().findViewById(rowId).performClick();
    }

    private static void chooseItem(int index) {
        // The index counts from 0 in the latest alert dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Casts the dialog's custom view to SeekBar, which works only for dialogs whose whole view is
     * the slider.
     */
    private static void slide(int progress) {
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(progress);
    }

    /** Touches the colour picker's hue bar a quarter down and its box at the top right (full
     * saturation and brightness), then OK. */
    private static void pickColour() {
        // Gives the picker 100 ms of main-looper time so its views are laid out, because the touch
        // coordinates below use their measured height and width.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        // Touches at y = height / 4, a quarter of the way down the hue bar.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, hue.getHeight() / 4f, 0));
        View box = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The point x = width, y = 0 is the box's top right corner.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getWidth(), 0, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Button typeHex(String text) {
        // Takes the latest Dialog rather than the latest AlertDialog, since hex entry is a custom
        // dialog with its own ok button. The returned button lets callers check whether the typed
        // text enabled it.
        Dialog hex = ShadowDialog.getLatestDialog();
        ((EditText) hex.findViewById(R.id.customHexColorEditText)).setText(text);
        return hex.findViewById(R.id.okDialog);
    }

    private SharedPreferences prefs() {
        // This is the same store the tests preload and check after each change.
        return PreferenceManager.getDefaultSharedPreferences(settings.get());
    }

    private static int textColor(MainActivity m, int id) {
        return ((TextView) m.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void colourFixedPickedAndTyped() throws Exception {
        gear();
        click(R.id.colorRow);
        // Item 3 of the colour list is expected to be blue.
        chooseItem(3);
        assertEquals(Color.BLUE, textColor(back(false), R.id.timeH));

        gear();
        click(R.id.colorRow);
        // Item 7 opens the colour picker, whose result is stored under customColor and then shown
        // by the clock.
        chooseItem(7);
        pickColour();
        int picked = prefs().getInt("customColor", 0);
        assertNotEquals(Color.RED, picked);
        assertEquals(picked, textColor(back(false), R.id.timeH));

        gear();
        click(R.id.colorRow);
        // Item 8 opens the hex entry. The six hex digits 00FF7F enable OK and are shown fully
        // opaque as 0xFF00FF7F.
        chooseItem(8);
        Button ok = typeHex("00FF7F");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals(0xFF00FF7F, textColor(back(false), R.id.timeH));
    }

    @Test
    public void typedHexOfFiveCharactersKeepsOkDisabled() throws Exception {
        gear();
        click(R.id.colorRow);
        chooseItem(8);
        // Five and seven characters both keep OK disabled, so only six enable it. Nothing is
        // stored, and color still reads 0.
        assertFalse(typeHex("00FF7").isEnabled());
        assertFalse(typeHex("00FF7F0").isEnabled());
        assertEquals(0, prefs().getInt("color", 0));
    }

    @Test
    public void pickedBackground() throws Exception {
        gear();
        click(R.id.colorBackRow);
        // Item 1 of the background list opens the picker. The result goes under customColorBack
        // and becomes the container's plain colour background.
        chooseItem(1);
        pickColour();
        int picked = prefs().getInt("customColorBack", 0);
        assertNotEquals(Color.BLACK, picked);
        View background = back(false).findViewById(R.id.bigContainer);
        assertEquals(picked, ((ColorDrawable) background.getBackground()).getColor());
    }

    @Test
    public void fontWithFlipDigits() throws Exception {
        gear();
        click(R.id.fontRow);
        Dialog font = ShadowDialog.getLatestDialog();
        // Segment font plus flip digits: the flip hour view replaces the plain one, and the font
        // is stored as 8 where an unset value reads 5. The date keeps the default typeface.
        font.findViewById(R.id.font_segments).performClick();
        font.findViewById(R.id.flipClock).performClick();
        font.findViewById(R.id.fontToClock).performClick();
        MainActivity m = back(false);
        assertEquals(View.VISIBLE, m.findViewById(R.id.timeFlipH).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.timeH).getVisibility());
        assertEquals(8, prefs().getInt("font", 5));
        assertEquals(Typeface.DEFAULT, ((TextView) m.findViewById(R.id.date)).getTypeface());
    }

    @Test
    public void twentyFourHoursWithSeconds() throws Exception {
        gear();
        // The stored format starts false, and one click on its row is expected to give 24-hour
        // time: no AM/PM view and an hour formatted with H, from 0 to 23.
        assertFalse(prefs().getBoolean("format", true));
        click(R.id.formatRow);
        click(R.id.secondRow);
        MainActivity m = back(true);
        assertEquals(View.GONE, m.findViewById(R.id.ampmView).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.timeS).getVisibility());
        assertEquals(new SimpleDateFormat("H", Locale.US).format(new Date()),
                ((TextView) m.findViewById(R.id.timeH)).getText().toString());
    }

    @Test
    public void fixedZoneIsTheOneListed() throws Exception {
        gear();
        // Automatic zone is turned off first, so the fixed zone row's choice applies. Item 9 is
        // GMT+3:00, and the hour in that zone is compared, so the check holds in any local zone.
        click(R.id.gmtAutoRow);
        click(R.id.gmtRow);
        assertEquals("GMT+3:00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[9]);
        chooseItem(9);
        SimpleDateFormat hour = new SimpleDateFormat("h", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        assertEquals(hour.format(new Date()), ((TextView) back(true).findViewById(R.id.timeH)).getText().toString());
    }

    @Test
    public void dateStyle() throws Exception {
        gear();
        click(R.id.dateStyleRow);
        Dialog style = ShadowDialog.getLatestDialog();
        // The three choices combine into one date pattern, which is built in English below for the
        // comparison.
        style.findViewById(R.id.EEEddmmmyyyy).performClick();
        style.findViewById(R.id.monthExtendedDate).performClick();
        style.findViewById(R.id.separator).performClick();
        Date now = new Date();
        String expected = new SimpleDateFormat("EEE - dd.MMMM.yyyy", Locale.ENGLISH).format(now);
        assertEquals(expected, ((TextView) back(true).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void nextAlarmAsIconOnly() throws Exception {
        gear();
        AlarmManager alarms = (AlarmManager) settings.get().getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(settings.get(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A system alarm clock one hour ahead (3 600 000 ms) gives the clock a next alarm to show.
        // AlarmClockInfo and setAlarmClock both take the PendingIntent.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3_600_000, show), show);
        click(R.id.alarmShownRow);
        ShadowDialog.getLatestDialog().findViewById(R.id.onlyIconShown).performClick();
        MainActivity m = back(true);
        assertEquals(View.VISIBLE, m.findViewById(R.id.alarmImage).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.alarmSetShow).getVisibility());
    }

    @Test
    public void scheduledNightMode() throws Exception {
        gear();
        click(R.id.scheduleRow);
        click(R.id.nightTimesRow);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives today's 0-based item.
        chooseItem(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        for (int i = 0; i < 2; i++) {
            // Two time dialogs follow in turn, each set to 00:00 and confirmed. With these times
            // the test expects night mode to be on now.
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(0, 0);
            time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        click(R.id.nightBrightnessRow);
        // Progress 35 is expected to mean 50 %, because the hour's alpha is checked to be 0.5
        // within 0.001; the slider therefore counts up from 15.
        slide(50 - 15);
        MainActivity m = back(false);
        assertTrue(prefs().getBoolean("night", false));
        assertEquals(0.5f, m.findViewById(R.id.timeH).getAlpha(), 0.001f);
    }

    @Test
    public void talkingClockEveryMinuteAtTheLowest() throws Exception {
        gear();
        click(R.id.talkbackRow);
        click(R.id.minTalkRow);
        // Progress 0 is expected to store minTalk 1, where the default read here is 30.
        slide(0);
        back(true);
        assertTrue(prefs().getBoolean("talkback", false));
        assertEquals(1, prefs().getInt("minTalk", 30));
    }

    @Test
    public void weatherInFahrenheit() throws Exception {
        gear();
        // Stores a weather reading of 20 degrees with Celsius on. One click on the Celsius row
        // switches to Fahrenheit, and 20 × 9 / 5 + 32 = 68 is shown.
        prefs().edit().putString("actualWeather", "{\"main\":{\"temp\":20},\"sys\":{},\"wind\":{},"
                + "\"weather\":[{\"icon\":\"01d\",\"description\":\"clear\"}],\"dt\":0,\"name\":\"X\"}")
                .putBoolean("Celsius", true).apply();
        click(R.id.meteoRow);
        click(R.id.celsiusRow);
        MainActivity m = back(false);
        // The weather is shown once the place-name lookup's thread posts it.
        WeatherTest.waitFor(m.findViewById(R.id.layout_weather)::hasOnClickListeners);
        assertEquals("68°F", ((TextView) m.findViewById(R.id.temp)).getText().toString());
    }

    @Test
    public void languageRecreatesBothScreens() throws Exception {
        gear();
        click(R.id.languageRow);
        // Item 3 is expected to be Spanish. The extra idle lets the settings screen's recreation
        // run before going back.
        chooseItem(3);
        ShadowLooper.idleMainLooper();
        MainActivity m = back(true);
        String day = new SimpleDateFormat("EEE", new Locale("es")).format(new Date());
        // The clock's day name is the Spanish weekday abbreviation with only its first letter
        // upper-cased.
        assertEquals(day.substring(0, 1).toUpperCase() + day.substring(1),
                ((TextView) m.findViewById(R.id.day)).getText().toString());
        // closeSettings is expected to be 1 after the language change.
        assertEquals(1, prefs().getInt("closeSettings", 0));
    }
}
