/*
 * Tests the home-screen widget and its settings screen. placeWidget places a widget through
 * AppWidgetManager, whose provider asks for WidgetService, and runService runs it from that
 * intent; its update loop, on its own thread, draws the clock into images and sends them for the
 * provider. WidgetHostShadow counts those sends and passes the views to each placed widget, so
 * tick waits for the next count and reads the widget's view. TextShadows makes text measurable and
 * records each drawn text, colour and font in the bitmap's description, which drawn reads. The
 * loop's static WidgetService.loopRunning flag and the widgetCondition preference are shared
 * across tests, so endLoop clears the preference and joins the loop thread after each one.
 */
package com.pelteria.app.huge80sclockPro;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The home-screen widget and its settings. A widget is placed through Robolectric's
 * AppWidgetManager as a launcher places it, and WidgetService is run from the intent it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHostShadow.class, TextShadows.MeasuringPaint.class, TextShadows.DescribingCanvas.class})
public class WidgetTest {
    private Application app;
    private SharedPreferences prefs;
    // The app's AppWidgetManager shadow; the cast holds because @Config registers
    // WidgetHostShadow.
    private WidgetHostShadow host;
    // Id of the widget placed last, read by tick.
    private int widgetId;

    @Before
    public void firstRun() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        host = (WidgetHostShadow) shadowOf(AppWidgetManager.getInstance(app));
        // What the clock's first run writes on a 24-hour device with Latin digits.
        prefs.edit().putBoolean("format", true).putBoolean("zeroH", true).putBoolean("numeri", true).apply();
    }

    /**
     * Ends the service's update loop and waits for its thread, which would otherwise wake in the
     * next test, find the static flag set again and clear it, ending that test's loop.
     */
    @After
    public void endLoop() throws InterruptedException {
        // Clearing widgetCondition is what the wait below relies on to see loopRunning fall.
        prefs.edit().putBoolean("widgetCondition", false).apply();
        waitFor(() -> !WidgetService.loopRunning);
        // The test holds no reference to the loop thread, so it is found by runUpdateLoop in its
        // stack trace.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains("runUpdateLoop")) {
                thread.interrupt(); // cuts its one-second sleep short
                thread.join();
            }
        }
    }

    @Test
    public void placedWidgetShowsTheTimeEachSecondOpensSettingsAndStopsWhenRemoved() throws Exception {
        // format false gives 12-hour "hh" text and an AM/PM view; secondiWidget shows the seconds
        // view.
        prefs.edit().putBoolean("format", false).putBoolean("secondiWidget", true).apply();
        // An alarm two hours ahead gives the widget a next alarm to show.
        long alarm = setAlarm(2);
        placeWidget();
        View widget = tick();
        // The description entry is " text #AARRGGBB font", so this checks the hour text drawn in
        // opaque white.
        assertThat(drawn(widget, R.id.appwidget_text_hh), containsString(" " + now("hh") + " #FFFFFFFF"));
        assertThat(drawn(widget, R.id.appwidget_text_mm), containsString(" " + now("mm") + " "));
        // isNow also accepts the previous second, in case the draw ran just before it ended.
        assertThat(drawn(widget, R.id.appwidget_text_seconds), isNow(" ss "));
        assertThat(drawn(widget, R.id.ampmView), containsString(" " + now("a") + " "));
        assertThat(drawn(widget, R.id.date), containsString(
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(new Date())));
        assertThat(drawn(widget, R.id.day), containsString(" " + now("EEE") + " "));
        String alarmText = new SimpleDateFormat("hh:mm:a", Locale.ENGLISH).format(new Date(alarm));
        // "hh:mm:a" lowercased reads like "03:45:pm".
        assertThat(drawn(widget, R.id.svegliaTimeWidget), containsString(alarmText.toLowerCase()));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.svegliaWidget).getVisibility());
        assertEquals(R.drawable.time_background, shadowOf(widget.getBackground()).getCreatedFromResId());

        // The click starts SettingsWidgetActivity, recorded by the application shadow.
        widget.performClick();
        assertEquals(SettingsWidgetActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The system tells the provider when its last widget goes.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ClockWidget.class));
        // The disabled broadcast ends the update loop.
        waitFor(() -> !WidgetService.loopRunning);
    }

    @Test
    public void colourBackgroundAndFontRowsReachTheWidgetAndThePreview() throws Exception {
        placeWidget();
        SettingsWidgetActivity settings = openSettings();
        // choose returns the fonts dialog, still open, whose preview button is used below.
        Dialog fonts = choose(settings, R.id.fontLayout, R.id.font_B612Mono);
        choose(settings, R.id.coloreBackLayout, R.id.yellow);
        choose(settings, R.id.coloreLayout, R.id.green);
        fonts.findViewById(R.id.previewDialog).performClick();
        TextView preview = ShadowDialog.getLatestDialog().findViewById(R.id.timePreviewTextView);
        assertThat(preview.getText().toString(), isNow("HH:mm"));
        // Color.GREEN is 0xFF00FF00, the colour expected in the widget's description too.
        assertEquals(Color.GREEN, preview.getCurrentTextColor());
        assertEquals("B612Mono-Regular.ttf", shadowOf(preview.getTypeface()).getFontDescription().getFamilyName());
        View widget = tick();
        assertThat(drawn(widget, R.id.appwidget_text_hh), containsString(" #FF00FF00 B612Mono-Regular.ttf"));
        // The yellow background row gives widget_back_2.
        assertEquals(R.drawable.widget_back_2, shadowOf(widget.getBackground()).getCreatedFromResId());

        // The picked colour: the picker opens on red, and its OK keeps it.
        choose(settings, R.id.coloreLayout, R.id.customColor);
        // Confirming the picker without changes keeps the colour it opened on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Red, as opaque ARGB.
        assertThat(drawn(tick(), R.id.appwidget_text_hh), containsString(" #FFFF0000 "));

        // The typed hex: OK is enabled at six characters.
        Dialog hex = choose(settings, R.id.coloreLayout, R.id.manualColor);
        ((EditText) hex.findViewById(R.id.customHexColorEditText)).setText("3366CC");
        View ok = hex.findViewById(R.id.okDialog);
        // Six hex characters enable OK; five keep it disabled, as the hex test shows.
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertThat(drawn(tick(), R.id.appwidget_text_hh), containsString(" #FF3366CC "));
    }

    @Test
    public void dateAndCheckRowsReachTheWidget() throws Exception {
        setAlarm(2);
        placeWidget();
        SettingsWidgetActivity settings = openSettings();
        Dialog style = choose(settings, R.id.dateStyleLayout, R.id.ddmmyyyy);
        style.findViewById(R.id.separator).performClick();
        style.findViewById(R.id.zeroDate).performClick();
        // With the separator and zero rows tapped, the example shows dot-separated digits without
        // leading zeros.
        assertEquals(now("d.M.yyyy"), ((TextView) style.findViewById(R.id.dateExample)).getText().toString());
        choose(settings, R.id.alarmShownLayout, R.id.onlyIconShown);
        // Each row toggles a setting; the asserts below show their effect: full weekday, seconds
        // in the combined time image, the boxed layout gone.
        for (int row : new int[] {R.id.giornoEstesoLayout, R.id.secondiLayout, R.id.squareLayout, R.id.separatorLayout}) {
            settings.findViewById(row).performClick();
        }
        View widget = tick();
        assertThat(drawn(widget, R.id.date), containsString(" " + now("d.M.yyyy") + " "));
        assertThat(drawn(widget, R.id.day), containsString(" " + now("EEEE") + " "));
        assertEquals(View.GONE, widget.findViewById(R.id.timeRiquadriLayout).getVisibility());
        String blink = drawn(widget, R.id.appwidget_text_tot);
        // The separator blinks, so a single update may show colons or spaces.
        assertThat(blink, anyOf(isNow(" HH:mm:ss "), isNow(" HH mm ss ")));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.svegliaWidget).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.svegliaTimeWidget).getVisibility());

        // Date off: the weekday stays, and the separator blinks to a space.
        settings.findViewById(R.id.dataLayout).performClick();
        widget = tick();
        assertEquals(View.GONE, widget.findViewById(R.id.date).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.dateDay).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.day).getVisibility());
        // Exactly one of two successive updates draws a colon.
        assertTrue(blink.contains(":") != drawn(widget, R.id.appwidget_text_tot).contains(":"));

        settings.findViewById(R.id.giornoLayout).performClick();
        // The weekday row hides the date line's day as well.
        assertEquals(View.GONE, tick().findViewById(R.id.dateDay).getVisibility());
    }

    @Test
    public void flipClockBoxResetsTheListedKeysAndThePreviewAndWidgetShowFlipTiles() throws Exception {
        placeWidget();
        SettingsWidgetActivity settings = openSettings();
        Dialog fonts = choose(settings, R.id.fontLayout, R.id.font_roboto);
        fonts.findViewById(R.id.flipClock).performClick();
        // The confirmation's OK applies the flip clock and resets the keys checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("FlipClockWidget", false));
        // The default true makes a key that was never written fail too.
        for (String key : new String[] {"squareWidget", "dayWidget", "dateWidget", "blinkWidget", "showAMPM"}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        assertEquals(2, prefs.getInt("show_alarm_widget", 0));
        // Defaults -1 and 8 make missing keys fail.
        assertEquals(0, prefs.getInt("colorWidget", -1));
        assertEquals(9, prefs.getInt("colorBackWidget", 8));

        fonts.findViewById(R.id.previewDialog).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, preview.findViewById(R.id.timePreviewTextView).getVisibility());
        FlipClock hours = preview.findViewById(R.id.timeFlipH);
        // The flip tile carries the hour digits as its content description.
        assertThat(hours.getContentDescription().toString(), isNow("HH"));
        View widget = tick();
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_text_hh).getVisibility());
        assertThat(drawn(widget, R.id.appwidget_flip_hh), containsString(" #FFFFFFFF Roboto-Bold.ttf"));
        assertEquals(View.GONE, widget.findViewById(R.id.dateDay).getVisibility());
        // The flip clock leaves a plain ColorDrawable background of R.color.alpha.
        assertEquals(app.getColor(R.color.alpha), ((ColorDrawable) widget.getBackground()).getColor());
    }

    @Test
    public void alarmRowOpensTheAlarmAppOrTheStoreDialogAndGeneralRowOpensSettings() {
        SettingsWidgetActivity settings = openSettings();
        // With activity checking on, starting an intent no activity resolves fails, so the tap
        // reaches the no-alarm dialog.
        shadowOf(app).checkActivities(true);
        // Tapped through the window's touch dispatch rather than performClick.
        tap(settings, settings.findViewById(R.id.svegliaLayout));
        assertEquals(app.getString(R.string.no_alarm_system),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ResolveInfo alarmApp = new ResolveInfo();
        alarmApp.activityInfo = new ActivityInfo();
        alarmApp.activityInfo.packageName = "clock";
        alarmApp.activityInfo.name = "Alarms";
        // Registering an activity for ACTION_SHOW_ALARMS lets the second tap resolve and start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), alarmApp);
        settings.findViewById(R.id.svegliaLayout).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // Off again, so SettingsActivity is recorded as started without being resolved.
        shadowOf(app).checkActivities(false);
        settings.findViewById(R.id.generalSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hexOfFiveCharactersKeepsOkDisabled() {
        SettingsWidgetActivity settings = openSettings();
        Dialog hex = choose(settings, R.id.coloreLayout, R.id.manualColor);
        ((EditText) hex.findViewById(R.id.customHexColorEditText)).setText("3366C");
        assertFalse(hex.findViewById(R.id.okDialog).isEnabled());
    }

    @Test
    public void screenOffStopsTheLoopAndScreenOnStartsTheServiceAgain() throws Exception {
        placeWidget();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> !WidgetService.loopRunning);
        // Idling lets the receiver run and start the service, whose intent is then run.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        runService(shadowOf(app).getNextStartedService());
        assertTrue(WidgetService.loopRunning);
        assertThat(drawn(tick(), R.id.appwidget_text_hh), containsString(" " + now("HH") + " "));
    }

    /** Places a widget: the provider asks for the service, which the system then runs. */
    private void placeWidget() {
        // createWidget returns the new id and makes the provider ask for the service.
        widgetId = host.createWidget(ClockWidget.class, R.layout.clock_widget);
        runService(shadowOf(app).getNextStartedService());
    }

    private static void runService(Intent intent) {
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service as the system would once.
        Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the service's next update and returns the widget as the launcher shows it. */
    private View tick() throws InterruptedException {
        // The count is read before waiting so only a later update ends the wait.
        int seen = host.updates;
        waitFor(() -> host.updates > seen);
        return host.getViewFor(widgetId);
    }

    /** Runs the main looper until the condition holds, for at most three seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 20 ms give at most three seconds.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private SettingsWidgetActivity openSettings() {
        return Robolectric.buildActivity(SettingsWidgetActivity.class).setup().get();
    }

    /** Clicks a settings row and, in the dialog it opens, a radio button; returns that dialog. */
    private static Dialog choose(SettingsWidgetActivity settings, int row, int radio) {
        settings.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        // Read again after the radio click, since the click may have shown another dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the middle of a view through the window, as a finger does. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates, where both touch events land.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Sets the next alarm clock the given hours from now and returns its time. */
    private long setAlarm(int hours) {
        // Division by 60000 drops to the whole minute: at 10:17:42, two hours gives exactly
        // 12:17:00, in milliseconds.
        long time = (new Date().getTime() / 60000 + hours * 60) * 60000;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent show = PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
        app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(time, show), show);
        return time;
    }

    /** The texts drawn into a widget image, each with its colour and font. */
    private static String drawn(View widget, int id) {
        ImageView image = widget.findViewById(id);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The description is what DescribingCanvas appended for each text drawn into the image.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** The time now or a second ago, which an update just run may show. */
    private static Matcher<String> isNow(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        long now = new Date().getTime();
        // Matches the time now or one second earlier, so an update drawn just before the second
        // changed still passes.
        return anyOf(containsString(format.format(new Date(now))), containsString(format.format(new Date(now - 1000))));
    }
}
