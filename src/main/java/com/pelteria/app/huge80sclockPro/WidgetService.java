/*
 * Keeps this app's ClockWidget home-screen widget current by drawing its time, date, weekday,
 * AM/PM and next-alarm text into bitmaps and pushing them as RemoteViews. A background thread,
 * started from onCreate or onStartCommand, posts updateWidget to a Handler once a second. That
 * Handler is built on the thread running those service callbacks, so every redraw runs there
 * rather than on the loop thread. Each pass rereads the default shared preferences and rebuilds
 * the whole view set, choosing between a tile layout (plain or flip-card digits) and a one-line
 * text layout. The static loopRunning flag keeps a single loop alive, and the loop clears it and
 * stops the service once the widgetCondition preference is false; onCreate must run first because
 * it sets the locale, weekday formats and screen size that rendering uses.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

/**
 * Service whose update loop drives the widget; the fields below are reused from one once-a-second
 * pass of updateWidget to the next.
 */
public class WidgetService extends Service {
    /**
     * Handler bound to the thread that created it, the service's main thread; the loop thread
     * hands each updateWidget call back through it.
     */
    private Handler handler;
    private AppWidgetManager widgetManager;
    private ComponentName widgetComponent;
    private RemoteViews remoteViews;
    /**
     * Slot in colorHexes, read from the colorWidget preference at the start of each updateWidget;
     * every render method reads it, so it must be set before any bitmap is drawn.
     */
    private int colorIndex;
    private SharedPreferences prefs;

    /**
     * Text palette: slots 0 to 7 are fixed colours, while slots 8 and 9 are overwritten in
     * updateWidget from the customColorWidget and manualColorWidget preferences whenever that slot
     * is selected, so their starting values are replaced before use.
     */
    private static final String[] colorHexes = {"#FFFFFF", "#000000", "#FF0000", "#00FF00", "#FFFF00", "#0000FF", "#FF00FF", "#00BCD4",
                                                "#FFFFFF", "#FFFFFF"};

    /**
     * Font for all rendered text, chosen from the fontWidget preference on each pass; value 5
     * selects Typeface.DEFAULT.
     */
    private Typeface typeface;

    /**
     * Hour and minute formats for the tile layout, rebuilt every pass from the 12/24-hour,
     * zero-padding and digit-locale settings.
     */
    private SimpleDateFormat hourFormat;
    private SimpleDateFormat minuteFormat;
    private SimpleDateFormat secondFormat;
    private java.text.DateFormat dateFormat;
    /**
     * Weekday formats are created once in onCreate with the chosen locale and only read in
     * updateWidget.
     */
    private SimpleDateFormat dayShortFormat;
    private SimpleDateFormat dayLongFormat;
    private String dateLabel;
    private SimpleDateFormat dayOfMonthFormat;
    private SimpleDateFormat monthNumberFormat;
    private SimpleDateFormat monthNameFormat;
    private SimpleDateFormat yearFormat;

    /**
     * Date parts of the current pass, joined in the order given by dateStyleWidget into
     * formattedDate.
     */
    private String dayText;
    private String monthText;
    private String monthName;
    private String yearText;
    private String formattedDate;
    private String dateSeparator;
    /**
     * Date separators indexed by the separatorDateWidget preference: 0 slash, 1 dot, 2 space; any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    private final String[] dateSeparators = {"/",".", " "};

    // Indexed by the "GMT" preference offset by 12
    private final String[] gmtZones = {
            "GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00", "GMT+8:00", "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00",
            "GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT+0:00", "GMT-1:00", "GMT-2:00", "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00",
            "GMT-7:00", "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00", "GMT-12:00" };
    /**
     * Single-pattern format used only by the one-line layout; it is rebuilt each pass because the
     * blinking separator is part of its pattern.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Field rather than local so the alternation survives between passes; it starts true, so the
     * first blinking pass shows ":".
     */
    private boolean blinkOn = true;

    /**
     * Smaller of the display's width and height in pixels, set in onCreate; large digits use half
     * of it as text size, while labels and the alarm icon use one twentieth.
     */
    private int screenMinSize;

    /**
     * Locale picked from the language preference in onCreate; all text formatting uses it, and
     * digits use it too when numeri is off.
     */
    private Locale locale;

    /**
     * Draws the whole one-line time at half the screen's short side into a bitmap sized to the
     * text. Height is 1.5 times the glyph bounds and the baseline is at height/1.2, leaving room
     * below the glyphs. For bounds 100 px high, the bitmap is 150 px high with the baseline at
     * 125. The text is centred horizontally at width/2.
     */
    private Bitmap renderText(String time) {
        Paint textPaint = new Paint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize / 2);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds(time, 0, time.length(), bounds);
        int height = (int) (bounds.height()*1.5);
        int width = (int) textPaint.measureText(time);

        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        myCanvas.drawText(time, width / 2, (float) (height / 1.2), textPaint);

        return myBitmap;
    }

    /**
     * Draws small text, one twentieth of the screen's short side, for the date, weekday, AM/PM and
     * alarm time, with the same 1.5 height factor and height/1.2 baseline as renderText. The
     * bitmap is sized from the text itself, so an empty string gives width 0, which
     * Bitmap.createBitmap rejects.
     */
    private Bitmap renderLabel(String text, Context context) {
        Paint textPaint = new Paint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize/20);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int height = (int) (bounds.height() * 1.5);
        int width = (int) textPaint.measureText(text);

        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        myCanvas.drawText(text, width / 2, (float) (height / 1.2), textPaint);

        // With the flip and square styles both on, a 4 px band of the blackWrite colour is drawn
        // across the middle so labels echo the split line of the flip tiles.
        // ContextCompat.getDrawable on a colour resource yields a drawable filled with that
        // colour.
        if(prefs.getBoolean("FlipClockWidget", false) && prefs.getBoolean("squareWidget", true)) {
            Drawable background = ContextCompat.getDrawable(context, R.color.blackWrite);
            background.setBounds(0, (height/2)-2, width, (height/2)+2);
            background.draw(myCanvas);
        }

        return myBitmap;
    }

    /**
     * Draws one flip-card tile for an hour or minute value. It is a square bitmap whose side is
     * the width of "88" plus 100 px, filled with flip_back, with shadowed digits and a 10 px dark
     * band across the centre as the card split. Sizing from "88" instead of the real digits keeps
     * every tile the same size whatever time is shown.
     */
    private Bitmap renderFlipDigit(String digits, Context context) {
        TextPaint textPaint = new TextPaint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize / 2);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        // Paint ombra digits
        textPaint.setShadowLayer(2f, 10f, 10f, getResources().getColor(R.color.blackWrite));

        Rect bounds = new Rect();
        textPaint.getTextBounds("88", 0, 2, bounds);
        int height = bounds.height();
        int width = (int) textPaint.measureText("88") + 100;

        Bitmap myBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        Drawable background = ContextCompat.getDrawable(context, R.drawable.flip_back);//set background
        background.setBounds(0, 0, width, width);
        background.draw(myCanvas);

        // The baseline is the tile centre plus half the glyph height of "88", which centres digits
        // of that height vertically; a side of 400 and a glyph height of 120 put the baseline at
        // 260.
        myCanvas.drawText(digits, width / 2, (width / 2) + (height / 2), textPaint);

        Drawable separator = ContextCompat.getDrawable(context, R.color.blackWrite);
        separator.setBounds(0, (width/2)-5, width, (width/2)+5);
        separator.draw(myCanvas);

        return myBitmap;
    }

    /**
     * Same tile as renderFlipDigit but without the drop shadow; updateWidget uses it for the
     * seconds tile in flip mode.
     */
    private Bitmap renderFlipDigitPlain(String digits, Context context) {
        Paint textPaint = new Paint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize / 2);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds("88", 0, 2, bounds);
        int height = bounds.height();
        int width = (int) (textPaint.measureText("88")+100);

        Bitmap myBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        Drawable background = ContextCompat.getDrawable(context, R.drawable.flip_back);//set background
        background.setBounds(0, 0, width, width);
        background.draw(myCanvas);

        myCanvas.drawText(digits, width / 2, (width / 2) + (height / 2), textPaint);

        Drawable separator = ContextCompat.getDrawable(context, R.color.blackWrite);
        separator.setBounds(0, (width/2)-5, width, (width/2)+5);
        separator.draw(myCanvas);

        return myBitmap;
    }

    /**
     * Draws an hour or minute value for the plain tile layout into a box sized from "88", so the
     * hour and minute images are equal in size and stay fixed as digits change. The box is 1.5
     * times the glyph height and the baseline sits at 83% of it.
     */
    private Bitmap renderDigits(String time) {
        Paint textPaint = new Paint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize / 2);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds("88", 0, 2, bounds);
        int height = (int) (bounds.height()*1.5);
        int width = (int) textPaint.measureText("88");

        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        myCanvas.drawText(time, width / 2, (float) (height * 0.83), textPaint);

        return myBitmap;
    }

    /**
     * Tints alarm_vector with the widget colour and draws it into a square bitmap one twentieth of
     * the screen's short side. For slot 8 the raw customColorWidget integer is used, alpha
     * included, rather than the hex string, which has lost its alpha. The computed bounds cover
     * the whole bitmap, because the canvas is exactly screenMinSize/20 on each side.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private Bitmap renderAlarmIcon() {
        Drawable alarmDrawable = getResources().getDrawable(R.drawable.alarm_vector);
        if(colorIndex!=8)alarmDrawable.setColorFilter(Color.parseColor(colorHexes[colorIndex]), PorterDuff.Mode.SRC_ATOP);
        else alarmDrawable.setColorFilter(prefs.getInt("customColorWidget",Color.WHITE), PorterDuff.Mode.SRC_ATOP);
        Bitmap b = Bitmap.createBitmap(screenMinSize/20, screenMinSize/20, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b);
        alarmDrawable.setBounds(c.getWidth()-(screenMinSize/20), c.getHeight()-(screenMinSize/20), c.getWidth(), c.getHeight());
        alarmDrawable.draw(c);

        return b;
    }

    /**
     * Draws the seconds for the plain tile layout into a bitmap 3 × 1.05 times the glyph height of
     * "88" and 1.5 times the text width. With the baseline at 83% of that height, the digits sit
     * low in a tall image. For a glyph height of 100, the bitmap is 315 px high with the baseline
     * near 261.
     */
    private Bitmap renderSeconds(String s) {
        Paint textPaint = new Paint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) screenMinSize / 2);

        textPaint.setColor(Color.parseColor(colorHexes[colorIndex]));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds("88", 0, 2, bounds);
        int height = (int) ((bounds.height()*1.05)*3);
        int width = (int) textPaint.measureText(s)*3/2;

        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        myCanvas.drawText(s, (float)width/2, (float) (height * 0.83), textPaint);

        return myBitmap;
    }

    /**
     * Builds a new RemoteViews for the whole widget from the current preferences and time, then
     * hands it to AppWidgetManager. Since each pass starts from a fresh view set, every
     * visibility, background and bitmap the widget needs is set again here. It runs on the
     * Handler's thread and relies on locale, the weekday formats and screenMinSize from onCreate.
     */
    private void updateWidget() {
        widgetManager = AppWidgetManager.getInstance(this);
        widgetComponent = new ComponentName(this, ClockWidget.class);
        remoteViews = new RemoteViews("com.pelteria.app.huge80sclockPro", R.layout.clock_widget);

        // A single timestamp feeds every field of the pass, so hour, minute, seconds, date and
        // alarm distance all agree.
        Date now = new Date();

        // The colour slot is read before anything is rendered, because every render method indexes
        // colorHexes with it.
        colorIndex = prefs.getInt("colorWidget", 0);
        if (colorIndex==8) {
            // Masking with 0xFFFFFF drops alpha, so a stored 0x80FF8800 becomes "#FF8800" and the
            // text is drawn opaque.
            colorHexes[8] = String.format("#%06X", (0xFFFFFF & prefs.getInt("customColorWidget", Color.WHITE)));
        }
        if (colorIndex==9) {
            // The manual colour may be stored with or without a leading #; for example, "00FF00"
            // becomes "#00FF00". Color.parseColor throws IllegalArgumentException for anything it
            // cannot parse.
            if(Objects.requireNonNull(prefs.getString("manualColorWidget", "000000")).contains("#")){
                colorHexes[9] = prefs.getString("manualColorWidget", "000000");
            }else{
                colorHexes[9] = "#"+prefs.getString("manualColorWidget", "000000");
            }
        }

        // Values outside 0 to 9 leave typeface as the previous pass set it.
        switch (prefs.getInt("fontWidget", 5)){
            case 0:
                typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                break;
            case 1:
                typeface = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                break;
            case 2:
                typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                break;
            case 3:
                typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                break;
            case 4:
                typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                break;
            case 5:
                typeface = Typeface.DEFAULT;
                break;
            case 6:
                typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                break;
            case 7:
                typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                break;
            case 8:
                typeface = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                break;
            case 9:
                typeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                break;
        }

        // format true selects 24-hour patterns (H or HH) and hides the AM/PM image; zeroH selects
        // zero-padded hours, and numeri selects Locale.US over the chosen locale.
        if (prefs.getBoolean("format", true)) {
            remoteViews.setViewVisibility(R.id.ampmView, View.INVISIBLE);

            if (prefs.getBoolean("numeri", true)) {
                if (prefs.getBoolean("zeroH", true)) {
                    hourFormat = new SimpleDateFormat("HH", Locale.US);
                } else{
                    hourFormat = new SimpleDateFormat("H", Locale.US);
                }

                minuteFormat = new SimpleDateFormat("mm", Locale.US);
            } else {
                if (prefs.getBoolean("zeroH", true)) {
                    hourFormat = new SimpleDateFormat("HH", locale);
                }else{
                    hourFormat = new SimpleDateFormat("H", locale);
                }

                minuteFormat = new SimpleDateFormat("mm", locale);
            }
        } else {
            // In 12-hour mode the AM/PM marker is formatted in the service locale and drawn as a
            // label when showAMPM is on.
            if (prefs.getBoolean("showAMPM", true)) {
                remoteViews.setViewVisibility(R.id.ampmView, View.VISIBLE);
                String ampmText = new SimpleDateFormat("a", locale).format(now);
                remoteViews.setImageViewBitmap(R.id.ampmView,
                        renderLabel(ampmText, this));
            } else {
                remoteViews.setViewVisibility(R.id.ampmView, View.INVISIBLE);
            }
            if (prefs.getBoolean("numeri", true)) {
                if (prefs.getBoolean("zeroH", true)) {
                    hourFormat = new SimpleDateFormat("hh", Locale.US);
                } else {
                    hourFormat = new SimpleDateFormat("h", Locale.US);
                }

                minuteFormat = new SimpleDateFormat("mm", Locale.US);

            } else {
                if (prefs.getBoolean("zeroH", true)) {
                    hourFormat = new SimpleDateFormat("hh", locale);
                }else{
                    hourFormat = new SimpleDateFormat("h", locale);
                }

                minuteFormat = new SimpleDateFormat("mm", locale);
            }
        }

        // Seconds get no explicit zone; the fixed zones in gmtZones are whole-hour offsets, which
        // leave the seconds value unchanged.
        if (prefs.getBoolean("numeri", true)) {
            secondFormat = new SimpleDateFormat("ss", Locale.US);
        } else {
            secondFormat = new SimpleDateFormat("ss", locale);
        }
        // A fixed offset applies only when the automatic zone is off and the offset is set for the
        // clock. The GMT preference must lie in -12 to 12: for example, 0 maps to index 12
        // ("GMT+0:00") and 3 to index 15 ("GMT-3:00").
        if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true)) {
            hourFormat
                    .setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
            minuteFormat
                    .setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
        } else {
            hourFormat.setTimeZone(TimeZone.getDefault());
            minuteFormat.setTimeZone(TimeZone.getDefault());
        }

        String hourText = hourFormat.format(now);
        String minuteText = minuteFormat.format(now);
        String secondText = secondFormat.format(now);

        // Tile layout when either the square or the flip style is on; otherwise the else branch
        // builds the one-line text layout.
        if (prefs.getBoolean("squareWidget", true) || prefs.getBoolean("FlipClockWidget", false)) {
            // Backgrounds of the date/day and AM/PM-alarm areas: square without flip uses
            // time_background, square with flip uses flip_back, and flip alone uses the
            // translucent time_background_alpha.
            if (prefs.getBoolean("squareWidget", true)) {
                if (!prefs.getBoolean("FlipClockWidget", false)){
                    remoteViews.setInt(R.id.dateDay, "setBackgroundResource", R.drawable.time_background);
                    remoteViews.setInt(R.id.amAlarm, "setBackgroundResource", R.drawable.time_background);
                }else{
                    remoteViews.setInt(R.id.dateDay, "setBackgroundResource", R.drawable.flip_back);
                    remoteViews.setInt(R.id.amAlarm, "setBackgroundResource", R.drawable.flip_back);
                }
            } else {
                remoteViews.setInt(R.id.dateDay, "setBackgroundResource", R.drawable.time_background_alpha);
                remoteViews.setInt(R.id.amAlarm, "setBackgroundResource", R.drawable.time_background_alpha);
            }
            // Plain tiles show the rendered hour and minute images and hide the flip images. Flip
            // mode does the reverse and makes the tile backgrounds translucent, since each flip
            // image carries its own card background.
            if (!prefs.getBoolean("FlipClockWidget", false)) {
                remoteViews.setInt(R.id.backRight, "setBackgroundResource", R.drawable.time_background);
                remoteViews.setInt(R.id.backLeft, "setBackgroundResource", R.drawable.time_background);
                remoteViews.setViewVisibility(R.id.appwidget_text_hh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_text_dot, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_text_mm, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_flip_hh, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_flip_mm, View.GONE);
                remoteViews.setImageViewBitmap(R.id.appwidget_text_hh, renderDigits(hourText));
                remoteViews.setImageViewBitmap(R.id.appwidget_text_mm, renderDigits(minuteText));
            } else {
                remoteViews.setInt(R.id.backRight, "setBackgroundResource", R.drawable.time_background_alpha);
                remoteViews.setInt(R.id.backLeft, "setBackgroundResource", R.drawable.time_background_alpha);
                remoteViews.setViewVisibility(R.id.appwidget_text_hh, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_text_dot, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_text_mm, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_flip_hh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_flip_mm, View.VISIBLE);
                remoteViews.setImageViewBitmap(R.id.appwidget_flip_hh, renderFlipDigit(hourText, this));
                remoteViews.setImageViewBitmap(R.id.appwidget_flip_mm, renderFlipDigit(minuteText, this));
            }
            // After either branch, appwidget_text_dot is hidden, so the tile layout never shows
            // it; the one-line image appwidget_text_tot is hidden as well.
            remoteViews.setViewVisibility(R.id.appwidget_text_dot, View.GONE);
            remoteViews.setViewVisibility(R.id.appwidget_text_tot, View.GONE);
            remoteViews.setViewVisibility(R.id.timeRiquadriLayout, View.VISIBLE);
            // The seconds box follows the same plain/flip split as the hours and minutes; when
            // secondiWidget is off, the box and both seconds images are hidden.
            if (prefs.getBoolean("secondiWidget", false)) {
                remoteViews.setViewVisibility(R.id.backSeconds, View.VISIBLE);
                if (!prefs.getBoolean("FlipClockWidget", false)){
                    remoteViews.setInt(R.id.backSeconds, "setBackgroundResource", R.drawable.time_background);
                }else {
                    remoteViews.setInt(R.id.backSeconds, "setBackgroundResource", R.drawable.time_background_alpha);
                }
                if (!prefs.getBoolean("FlipClockWidget", false)){
                    remoteViews.setViewVisibility(R.id.appwidget_text_seconds, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.appwidget_flip_seconds, View.GONE);
                    remoteViews.setImageViewBitmap(R.id.appwidget_text_seconds, renderSeconds(secondText));
                }else{
                    remoteViews.setViewVisibility(R.id.appwidget_text_seconds, View.GONE);
                    remoteViews.setViewVisibility(R.id.appwidget_flip_seconds, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.appwidget_flip_seconds, renderFlipDigitPlain(secondText, this));
                }
            } else {
                remoteViews.setViewVisibility(R.id.backSeconds, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_text_seconds, View.GONE);
                remoteViews.setViewVisibility(R.id.appwidget_flip_seconds, View.GONE);
            }
        } else {
            // One-line layout: the tiles and the seconds box are hidden, and seconds, if enabled,
            // become part of the single time string.
            remoteViews.setInt(R.id.dateDay, "setBackgroundColor", getResources().getColor(R.color.alpha));
            remoteViews.setInt(R.id.amAlarm, "setBackgroundColor", getResources().getColor(R.color.alpha));
            remoteViews.setViewVisibility(R.id.backSeconds, View.GONE);
            remoteViews.setViewVisibility(R.id.appwidget_text_tot, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.timeRiquadriLayout, View.GONE);
            remoteViews.setInt(R.id.backRight, "setBackgroundResource", R.drawable.time_background_alpha);
            remoteViews.setInt(R.id.backLeft, "setBackgroundResource", R.drawable.time_background_alpha);
            String hourPattern;
            String minutePattern;
            // Without zero-padding, the hour and minute patterns gain a space next to the
            // separator, so "H " + ":" + " mm" formats as "9 : 05", while the padded form gives
            // "09:05".
            if (prefs.getBoolean("format", true)) {
                if (!prefs.getBoolean("zeroH", true)) {
                    hourPattern = "H ";
                    minutePattern = " mm";
                } else {
                    hourPattern = "HH";
                    minutePattern = "mm";
                }
            } else if (!prefs.getBoolean("zeroH", true)) {
                hourPattern = "h ";
                minutePattern = " mm";
            } else {
                hourPattern = "hh";
                minutePattern = "mm";
            }
            String secondPattern;
            if (prefs.getBoolean("secondiWidget", false)) {
                secondPattern = "ss";
            } else {
                secondPattern = "";
            }
            // Alternates the separator between ":" and " " on each update when blinking is enabled
            String separator;
            // Blinking is only available in the one-line layout; without it the separator is
            // always a colon.
            if (prefs.getBoolean("blinkWidget", false)) {
                if (blinkOn) {
                    blinkOn = false;
                    separator = ":";
                } else {
                    blinkOn = true;
                    separator = " ";
                }
            } else {
                separator = ":";
            }
            // Seconds and a second separator join the pattern only when secondiWidget is on,
            // giving for example "HH:mm:ss"; numeri again chooses between Locale.US and the chosen
            // locale.
            if (prefs.getBoolean("numeri", true)) {
                if (prefs.getBoolean("secondiWidget", false)) {
                    timeFormat = new SimpleDateFormat(hourPattern + separator + minutePattern + separator + secondPattern, Locale.US);
                } else {
                    timeFormat = new SimpleDateFormat(hourPattern + separator + minutePattern, Locale.US);
                }
            } else if (prefs.getBoolean("secondiWidget", false)) {
                timeFormat = new SimpleDateFormat(hourPattern + separator + minutePattern + separator + secondPattern, locale);
            } else {
                timeFormat = new SimpleDateFormat(hourPattern + separator + minutePattern, locale);
            }
            // Same fixed-offset rule as for the tile formats above.
            if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true)) {
                timeFormat
                        .setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
            } else {
                timeFormat.setTimeZone(TimeZone.getDefault());
            }

            String timeText = timeFormat.format(now);
            remoteViews.setImageViewBitmap(R.id.appwidget_text_tot,
                    renderText(timeText));

        }

        // Widget background by colorBackWidget: 0 to 6 are preset drawables, 7 is a custom colour
        // with alpha masked off, 8 is time_background, and 9 is transparent. Any other value
        // leaves the layout's own background.
        switch (prefs.getInt("colorBackWidget", 8)) {
            case 0:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_0);
                break;
            case 1:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_1);
                break;
            case 2:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_2);
                break;
            case 3:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_3);
                break;
            case 4:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_4);
                break;
            case 5:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_5);
                break;
            case 6:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.widget_back_6);
                break;
            case 7:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundColor", Color.parseColor(String.format("#%06X", (0xFFFFFF & prefs.getInt("customColorBackWidget", Color.WHITE)))));
                break;
            case 8:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundResource", R.drawable.time_background);
                break;
            case 9:
                remoteViews.setInt(R.id.widgetLayout, "setBackgroundColor", getResources().getColor(R.color.alpha));
                break;
        }

        // The AM/PM-alarm area is hidden only when no alarm is flagged and no AM/PM marker is
        // shown (24-hour mode, or 12-hour mode with showAMPM off). alarmSet is written further
        // down in this method, so this test sees the value stored by the previous pass, about a
        // second old.
        if (prefs.getBoolean("format", true)&&!prefs.getBoolean("alarmSet", false)||!prefs.getBoolean("format", true)&&!prefs.getBoolean("showAMPM", true)&&!prefs.getBoolean("alarmSet", false)) {
            remoteViews.setViewVisibility(R.id.amAlarm, View.GONE);
        }else {
            remoteViews.setViewVisibility(R.id.amAlarm, View.VISIBLE);
        }

        // The shared date/day container shows if either the date or the weekday is enabled; each
        // child is then toggled on its own below.
        if (prefs.getBoolean("dateWidget", true) || prefs.getBoolean("dayWidget", true)) {
            remoteViews.setViewVisibility(R.id.dateDay, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.dateDay, View.GONE);
        }
        if (!prefs.getBoolean("dateWidget", true)) {
            remoteViews.setViewVisibility(R.id.date, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.date, View.VISIBLE);
            // Style 0 uses the locale's MEDIUM date. Styles 1 to 5 join the day, month and year
            // parts with the separator chosen by separatorDateWidget.
            dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
            if (prefs.getBoolean("zeroDateWidget", true)) {
                dayOfMonthFormat = new SimpleDateFormat("dd", locale);
                monthNumberFormat = new SimpleDateFormat("MM", locale);
            } else {
                dayOfMonthFormat = new SimpleDateFormat("d", locale);
                monthNumberFormat = new SimpleDateFormat("M", locale);
            }
            yearFormat = new SimpleDateFormat("yyyy", locale);
            dayText = dayOfMonthFormat.format(now);
            monthText = monthNumberFormat.format(now);
            monthNameFormat = new SimpleDateFormat("MMM", locale);
            monthName = monthNameFormat.format(now);
            // The month abbreviation is forced to one capital followed by lowercase, whatever
            // casing the locale gives.
            monthName = monthName.substring(0,1).toUpperCase()+monthName.substring(1).toLowerCase();
            yearText = yearFormat.format(now);
            dateSeparator = dateSeparators[prefs.getInt("separatorDateWidget", 0)];
            // For day "07", month "03", separator "/" and style 1, the result is "07/03/" followed
            // by the four-digit year; style 5 puts the year first instead. Other style numbers
            // leave formattedDate unchanged.
            switch (prefs.getInt("dateStyleWidget", 0)){
                case 1:
                    formattedDate = dayText+dateSeparator+monthText+dateSeparator+yearText;
                    break;
                case 2:
                    formattedDate = monthText+dateSeparator+dayText+dateSeparator+yearText;
                    break;
                case 3:
                    formattedDate = dayText+dateSeparator+monthName+dateSeparator+yearText;
                    break;
                case 4:
                    formattedDate = monthName+dateSeparator+dayText+dateSeparator+yearText;
                    break;
                case 5:
                    formattedDate = yearText+dateSeparator+monthText+dateSeparator+dayText;
                    break;
            }
            if(prefs.getInt("dateStyleWidget", 0)==0){
                dateLabel = dateFormat.format(now);
            }else{
                dateLabel = formattedDate;
            }
            remoteViews.setImageViewBitmap(R.id.date, renderLabel(dateLabel, this
            ));
        }
        if (!prefs.getBoolean("dayWidget", true)) {
            remoteViews.setViewVisibility(R.id.day, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.day, View.VISIBLE);
            String weekday;
            // dayEstesoWidget selects the full weekday name over the abbreviation; the result then
            // gets the same first-letter capitalisation as the month.
            if (prefs.getBoolean("dayEstesoWidget", false)) {
                weekday = dayLongFormat.format(now);
            } else {
                weekday = dayShortFormat.format(now);
            }
            weekday = weekday.substring(0,1).toUpperCase()+weekday.substring(1).toLowerCase();
            remoteViews.setImageViewBitmap(R.id.day,
                    renderLabel(weekday, this));
        }

        // From Lollipop on, the next alarm comes from AlarmManager.getNextAlarmClock.
        // show_alarm_widget 0 shows the icon and time, 2 hides both, and any other value shows the
        // icon only. The outcome is saved as alarmSet for the next pass's amAlarm test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo info = ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
            if (info == null || prefs.getInt("show_alarm_widget", 0) == 2) {
                remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.GONE);
                remoteViews.setViewVisibility(R.id.svegliaWidget, View.GONE);
                prefs.edit().putBoolean("alarmSet", false).apply();
            }else{
                prefs.edit().putBoolean("alarmSet", true).apply();
                if (prefs.getInt("show_alarm_widget", 0) == 0) {
                    remoteViews.setViewVisibility(R.id.svegliaWidget, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.svegliaWidget,
                            renderAlarmIcon());

                    long alarmTimeLong = info.getTriggerTime();
                    Date alarmTimeDate  = new Date(alarmTimeLong);
                    // With the five option on, the displayed alarm time moves later by alarmOffset
                    // minutes, but only if the alarm is at least that far away. With an offset of
                    // 5, an alarm 20 minutes away is shown 5 minutes later, while one 3 minutes
                    // away is shown unchanged.
                    if(prefs.getBoolean("five", false) && alarmTimeDate.getTime()-now.getTime()>=prefs.getInt("alarmOffset", 5)*60000L)
                        alarmTimeDate = new Date(alarmTimeLong + prefs.getInt("alarmOffset", 5)*60000L);
                    String showDay = "";
                    String dateStart = "";
                    String dateEnd = "";
                    // The pattern pieces mirror the clock's 12/24-hour and padding settings; in
                    // 12-hour mode with showAMPM on, the marker follows a colon, as in "hh:mm:a".
                    if (prefs.getBoolean("format", true)) {
                        if (prefs.getBoolean("zeroH", true)) {
                            dateStart = "HH:";
                        }else{
                            dateStart = "H:";
                        }
                    }else{
                        if (prefs.getBoolean("zeroH", true)) {
                            dateStart = "hh:";
                        }else{
                            dateStart = "h:";
                        }
                        if (prefs.getBoolean("showAMPM", true))dateEnd = ":a";
                    }
                    // Show the weekday when the alarm is more than one day away
                    if((alarmTimeDate.getTime()-now.getTime())/1000.0/60.0/60.0/24.0>1.0)showDay="EEE ";
                    // An alarm 30 hours away is 1.25 days off, so the pattern gains the "EEE "
                    // prefix; the test uses the possibly shifted alarm time.
                    SimpleDateFormat alarmFormat = new SimpleDateFormat(showDay + dateStart+"mm"+dateEnd, locale);
                    // The fixed offset applies to the alarm only when GMTtoAlarm is set,
                    // independently of GMTtoClock.
                    if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoAlarm", true)) {
                        alarmFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0)+12]));
                    }else {
                        alarmFormat.setTimeZone(TimeZone.getDefault());
                    }
                    String nextAlarm =  alarmFormat.format(alarmTimeDate);
                    // Lowercasing everything after the first character also lowercases the weekday
                    // abbreviation and the AM/PM marker in this string.
                    nextAlarm = nextAlarm.substring(0,1).toUpperCase()+nextAlarm.substring(1).toLowerCase();
                    remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.svegliaTimeWidget,
                            renderLabel(nextAlarm, this));
                }else {
                    remoteViews.setViewVisibility(R.id.svegliaWidget, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.svegliaWidget,
                            renderAlarmIcon());
                    remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.GONE);
                }
            }
        } else {
            // Before Lollipop, the alarm text comes preformatted from the NEXT_ALARM_FORMATTED
            // system setting, and null or empty means no alarm. Here the icon shows in every mode
            // except 2, and the text shows only in mode 0.
            String nextAlarm = Settings.System.getString(getApplicationContext().getContentResolver(),
                    Settings.System.NEXT_ALARM_FORMATTED);
            if (nextAlarm == null || nextAlarm.equals("") || prefs.getInt("show_alarm_widget", 0) == 2) {
                prefs.edit().putBoolean("alarmSet", false).apply();
                remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.GONE);
                remoteViews.setViewVisibility(R.id.svegliaWidget, View.GONE);
            }else {
                prefs.edit().putBoolean("alarmSet", true).apply();
                remoteViews.setViewVisibility(R.id.svegliaWidget, View.VISIBLE);
                remoteViews.setImageViewBitmap(R.id.svegliaWidget,
                        renderAlarmIcon());
                if (prefs.getInt("show_alarm_widget", 0) == 0) {
                    remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.svegliaTimeWidget,
                            renderLabel(nextAlarm, this));
                }else {
                    remoteViews.setViewVisibility(R.id.svegliaTimeWidget, View.GONE);
                }
            }
        }

        // Tapping anywhere on the widget opens SettingsWidgetActivity. Recent Android releases
        // require an explicit mutability flag, and FLAG_UPDATE_CURRENT reuses an existing matching
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
        // updateAppWidget with a ComponentName sends this same view set to every placed instance
        // of ClockWidget.
        widgetManager.updateAppWidget(widgetComponent, remoteViews);
    }

    /**
     * Static, so it is shared by every instance of the service in the process. onCreate and
     * onStartCommand start a loop only while it is false, and the loop clears it when it stops.
     */
    static boolean loopRunning = false;

    /**
     * Runs on a background thread: every second it posts an updateWidget call to the Handler, then
     * checks widgetCondition, and when that preference is false it clears loopRunning and stops
     * the service. The update is posted before the check, so one last redraw is queued even on the
     * stopping pass. An interrupted sleep is swallowed and the loop carries on.
     */
    private void runUpdateLoop() {
        while (loopRunning) {
            handler.post(() -> updateWidget());
            if(!prefs.getBoolean("widgetCondition", false)){
                loopRunning = false;
                stopSelf();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Starts a new plain thread for runUpdateLoop; callers set loopRunning to true first so the
     * loop's while test passes.
     */
    private void startUpdateThread() {
        new Thread(() -> runUpdateLoop()).start();
    }

    /**
     * Prepares the locale-dependent formats, starts the update loop, measures the screen and
     * registers a receiver. It may also enter the foreground, then pushes an initial view set
     * carrying only the tap action.
     */
    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        // language 0 follows the device language with the country dropped, while 1 to 14 force a
        // fixed language. The choice goes both into the resource configuration, for strings, and
        // into the locale field used by the date formats.
        switch (prefs.getInt("language", 0)) {
            case 0:
                conf.setLocale(new Locale(Locale.getDefault().getLanguage()));
                locale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1:
                conf.setLocale(new Locale("en"));
                locale = new Locale("en");
                break;
            case 2:
                conf.setLocale(new Locale("de"));
                locale = new Locale("de");
                break;
            case 3:
                conf.setLocale(new Locale("es"));
                locale = new Locale("es");
                break;
            case 4:
                conf.setLocale(new Locale("fr"));
                locale = new Locale("fr");
                break;
            case 5:
                conf.setLocale(new Locale("it"));
                locale = new Locale("it");
                break;
            case 6:
                conf.setLocale(new Locale("pt"));
                locale = new Locale("pt");
                break;
            case 7:
                conf.setLocale(new Locale("ru"));
                locale = new Locale("ru");
                break;
            case 8:
                conf.setLocale(new Locale("tr"));
                locale = new Locale("tr");
                break;
            case 9:
                conf.setLocale(new Locale("ja"));
                locale = new Locale("ja");
                break;
            case 10:
                conf.setLocale(new Locale("nl"));
                locale = new Locale("nl");
                break;
            case 11:
                conf.setLocale(new Locale("pl"));
                locale = new Locale("pl");
                break;
            case 12:
                conf.setLocale(new Locale("in"));
                locale = new Locale("in");
                break;
            case 13:
                conf.setLocale(new Locale("fa"));
                locale = new Locale("fa");
                break;
            case 14:
                conf.setLocale(new Locale("ar"));
                locale = new Locale("ar");
                break;
            default:
                break;
        }

        // Applies the configuration so string resources loaded by this service, such as the
        // notification texts below, use the chosen language.
        getResources().updateConfiguration(conf, dm);

        dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);

        dayShortFormat = new SimpleDateFormat("EEE", locale);
        dayLongFormat = new SimpleDateFormat("EEEE", locale);

        // The loop starts before screenMinSize is measured, yet no render sees it unset: updates
        // are posted to a Handler on this thread, so they run only after onCreate returns.
        if (!loopRunning) {
            handler = new Handler();
            loopRunning = true;
            startUpdateThread();
        }

        Display display = ((WindowManager) Objects.requireNonNull(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 1080 × 2340 display gives 1080, so large digits are drawn at 540 px and labels at 54
        // px.
        screenMinSize = Math.min(size.x, size.y);

        // A ScreenActionReceiverWidget is registered with its own filter each time the service is
        // created; any exception from registration is ignored.
        ScreenActionReceiverWidget screenReceiver = new ScreenActionReceiverWidget();
        try {
            registerReceiver(screenReceiver, screenReceiver.getIntentFilter());
        } catch (Exception ignored) {
        }

        // On Oreo and later, while widgetCondition is on, the service runs in the foreground with
        // a low-priority, secret-visibility notification on a channel of importance none.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            if(prefs.getBoolean("widgetCondition", false)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = getResources().getString(R.string.appwidget_text);
                String channelName = getResources().getString(R.string.appwidget_text);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
                channel.setImportance(NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.appwidget_text));
                Notification notification = notificationBuilder.setContentTitle(getResources().getString(R.string.appwidget_text))
                        .setContentText(getResources().getString(R.string.widgetActivated)).setSmallIcon(R.drawable.ic_stat_access_time)
                        .setPriority(Notification.PRIORITY_MIN).setVisibility(NotificationCompat.VISIBILITY_SECRET).setCategory("alarm")
                        .setTicker(getText(R.string.widgetActivated)).build();
                // FLAG_NO_CLEAR keeps the notification from being removed by clearing all
                // notifications; a failing startForeground is only logged and the service goes on
                // without foreground status.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                try {
                    startForeground(101, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This first push sets only the tap action, so the widget opens settings even before the
        // first timed redraw replaces this view set.
        remoteViews = new RemoteViews(this.getPackageName(),
                R.layout.clock_widget);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
        widgetManager = AppWidgetManager.getInstance(this);
        widgetComponent = new ComponentName(this, ClockWidget.class);
        widgetManager.updateAppWidget(widgetComponent, remoteViews);

    }

    @Override
    public void onDestroy() {
        // loopRunning is not touched here, so the update thread keeps running until it sees
        // widgetCondition off.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        remoteViews = new RemoteViews(this.getPackageName(),
                R.layout.clock_widget);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
        if (!loopRunning) {
            handler = new Handler();
            loopRunning = true;
            startUpdateThread();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
