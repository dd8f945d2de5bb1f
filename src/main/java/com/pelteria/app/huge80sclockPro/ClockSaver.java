/*
 * Runs a full-screen clock as an Android DreamService (screensaver) and redraws it once a second
 * from settings kept in the default SharedPreferences. onAttachedToWindow sets up the locale, date
 * formats, layout, receivers and text-to-speech; onDreamingStarted starts a background ticker
 * whose loop posts applySettings to the main thread every second. Each applySettings call re-reads
 * every setting, restyles the views, works out night mode, alarm, date, weather and burn-in shift,
 * writes the time and then calls applyLayout for sizes and positions. Taps and broadcast receivers
 * only write preferences or fields, and the next tick shows the change. WeatherFetcher works on
 * worker threads and only writes prefs; the tick picks its result up through the partiMeteo flag.
 */
package com.pelteria.app.huge80sclockPro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockSaver extends DreamService {

    /**
     * Clock colours, indexed by the "color" preference. onDreamingStarted overwrites entries 7 and
     * 8 from the customColor and manualColor settings, and because the array is static those
     * values last for the whole process. An index outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException, which ends that tick's applySettings early.
     */
    private static final String[] colorHexes = {"#FF0000", "#00FF00", "#FFFF00", "#0000FF", "#FF00FF", "#FFFFFF", "#00BCD4", "#FF0000", "#FF0000"};

    /**
     * Default shared preferences, set in onAttachedToWindow; every other method reads and writes
     * settings through it, so nothing may run before that assignment.
     */
    SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private SensorEventListener lightListener;
    /**
     * Touch-drag state for onBrightnessTouch: the Y where the finger went down and the notteLum
     * value at that moment; each move is measured against both.
     */
    private float dragStartY;
    private int startBrightness;
    /**
     * Date-part formats built once in onAttachedToWindow with appLocale; applySettings formats
     * currentDate with them on every tick.
     */
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthNumFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat dayOfMonthFormat;
    private SimpleDateFormat shortDayFormat;
    private SimpleDateFormat longDayFormat;
    private SimpleDateFormat amPmFormat;
    private SimpleDateFormat monthFormat;
    private DateFormat fullDateFormat;

    /**
     * Screen size in pixels, read from the default display on every tick so a change in screen
     * shape is picked up within a second.
     */
    private Point screenSize;
    private int screenWidth, screenHeight;
    /**
     * Display density from Resources.getSystem(), set in onDreamingStarted; it turns the dp-like
     * constants into pixels, so 30 * density is 90 px at density 3.
     */
    private float density;

    /**
     * Minute strings such as "00" and "30" at which the time is spoken, built once in
     * onAttachedToWindow from minTalk and compared with minuteValue on second "00".
     */
    private ArrayList<String> talkMinutes;
    /**
     * Engine used for speech; replaced by a new instance for each announcement and shut down in
     * onDreamingStopped.
     */
    private TextToSpeech tts;


    private Typeface typeface;
    /**
     * fontScale is the stored fixFontN correction times a fixed factor for the chosen font.
     * sizeScale is OrarioSize / 100 times fontScale and scales the clock digits, secondsScale is
     * secondiSize / 100 for the seconds, and bgAlpha is the alpha of the faint "88" digits behind
     * the time.
     */
    private float fontScale;
    private float sizeScale;
    private float secondsScale;
    private float bgAlpha;

    /**
     * Index into colorHexes, read from "color" when dreaming starts; every tint and text colour
     * uses it.
     */
    private int colorIndex;
    /**
     * Shorter screen side in px, set on every tick; all portrait-layout digit sizes in applyLayout
     * start from it.
     */
    private int minDimension;
    private TextView batteryText;


    /**
     * Battery receiver and its ACTION_BATTERY_CHANGED filter, kept as fields so toggleOrientation
     * can register them again and onDreamingStopped can unregister them.
     */
    private BatteryReceiver batteryReceiver;
    private IntentFilter batteryFilter;


    private ImageView nightIcon;
    private ImageView rotateIcon;
    private ImageView weatherIcon;
    private ImageView alarmIcon, talkIcon, batteryIcon;
    private TextView dateText, alarmText, dayText, tempText;
    /**
     * Time views: hourText, dotText, minuteText and secondText show the time, while the matching
     * ...Bg views show "88" or ":" in the same font and colour at bgAlpha.
     */
    private TextView hourText, minuteText, secondText, dotText, ampmText, orientationText, hourBg, minuteBg, secondBg,
            dotBg;
    private LinearLayout minuteLayout, minuteBackLayout;
    /**
     * Digit size in px for the landscape layout, worked out in applySettings from the longer
     * screen side.
     */
    private float baseSize;
    /**
     * Flip-style digit views shown instead of the TextViews when flipClock is on; this class only
     * calls setColor, setTypeface, setAlpha, setTextSize, setOldTime and setTextTime on them.
     */
    private FlipClock flipHour, flipMinute, flipSecond;
    /**
     * Container whose angle turns the whole clock; applySettings sets it from orientazioneSaver,
     * the screen shape and rotation.
     */
    private RotateLayout rotateLayout;

    private RelativeLayout bigContainer;
    private RelativeLayout screenLayout;
    /**
     * applyLayout flips this on each call while blink is on, so at one call per second the colon
     * alternates between visible and invisible.
     */
    private boolean blinkState = true;

    /**
     * mainHandler runs applySettings on the main looper; ticker is the thread that asks for that
     * once a second until it is interrupted.
     */
    private Handler mainHandler;
    private Thread ticker;

    /**
     * Cached "blink" preference, read on every tick and used by applyLayout.
     */
    private boolean blink;
    /**
     * 0 or 180, worked out from giroTel and added to the RotateLayout angle.
     */
    private int rotation;
    /**
     * Cached "format" preference: true gives 24-hour patterns and hides the AM/PM view.
     */
    private boolean formatHour24;
    private String amPmString;
    private String dayString;
    private String dateString;
    private String dateLine;
    private String dayLabel;
    private String dayNumber;
    private String dateSeparator;
    private String monthNumber;
    private String monthLabel;
    private String yearLabel;
    /**
     * Indexed by separatorDate; joins day, month and year in the numeric date styles.
     */
    private final String[] dateSeparators = {"/",".", " "};

    private NetworkReceiver networkReceiver;

    /**
     * Fixed-offset zone IDs indexed by the GMT preference plus 12. A preference of 0 picks index
     * 12, "GMT+0:00"; valid preference values run from -12 to 12.
     */
    private final String[] gmtZones = {"GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00", "GMT+8:00",
            "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00", "GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT+0:00",
            "GMT-1:00", "GMT-2:00", "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00", "GMT-7:00",
            "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00", "GMT-12:00"};

    /**
     * Next alarm from AlarmManager, read on every tick on Lollipop and later; null hides the alarm
     * icon and text.
     */
    private AlarmManager.AlarmClockInfo nextAlarm;
    private AlarmManager alarmManager;

    /**
     * Time formats rebuilt on every tick from format, zeroH and numeri, then given a zone just
     * before use.
     */
    private SimpleDateFormat hourFormat;
    private SimpleDateFormat minuteFormat;
    private SimpleDateFormat secondFormat;
    private SimpleDateFormat colonFormat;
    /**
     * Instant of the current tick, taken once per applySettings call so the time, date, alarm
     * distance and speech all come from the same moment.
     */
    private Date currentDate;

    private String hourValue;
    private String minuteValue;
    private String secondValue;
    private String colonValue;
    /**
     * Alpha of the clock text and icons: 1 by day, notteLum / 100 at night. applySettings sets it,
     * and so do toggleNightMode and onBrightnessTouch.
     */
    float textAlpha;
    /**
     * Locale chosen by the "language" preference; it drives the date formats, speech language and
     * the weather request's language.
     */
    private Locale appLocale;
    /**
     * Value each flip view showed on the previous tick. It is passed to setOldTime before
     * setTextTime gets the new value, then replaced; all three start at "00".
     */
    private String oldSecondValue = "00";
    private String oldMinuteValue = "00";
    private String oldHourValue = "00";

    /**
     * Background digits are formatted with Locale.US so they stay ASCII whatever the app locale:
     * doubleDigits is "88" and singleDigit is "8".
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private final String doubleDigits = numberFormat.format(88L);
    private final String singleDigit = numberFormat.format(8L);
    /**
     * Weights for the hour slot in the landscape row: wideParams (5) for two digits, narrowParams
     * (3) for one.
     */
    private final LinearLayout.LayoutParams narrowParams = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
    private final LinearLayout.LayoutParams wideParams = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f);
    /**
     * One shared instance given to several views, so setMargins on it in applyLayout changes it
     * for every view that uses it.
     */
    private final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Params for flipSecond; the rules added in applyLayout put it at the bottom end of the flip
     * minute view.
     */
    private final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Handed to every WeatherFetcher, which empties its queue before each request;
     * onDreamingStopped empties it as well.
     */
    private final Handler handler = new Handler();
    /**
     * Used only to turn a stored "H:mm" night-mode schedule into seconds since midnight.
     */
    private final SimpleDateFormat hour24Format = new SimpleDateFormat("HH", Locale.US);
    private final SimpleDateFormat minuteOnlyFormat = new SimpleDateFormat("mm", Locale.US);
    private final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * False for 1.5 s after each announcement; speak checks it, so a second init callback inside
     * that window says nothing.
     */
    private boolean canTalk = true;

    /**
     * Sets digit sizes, offsets, gravity and separator visibility for the current layout. The
     * outer branch is orientazioneSaver (false sizes from minDimension, true from baseSize) and
     * the inner one is flipClock. It reads values set up by applySettings, so sizeScale,
     * secondsScale, baseSize, minDimension and the view fields must already be set; applySettings
     * calls it at the end of each tick, and shrinkFonts calls it again after lowering sizeScale.
     */
    private void applyLayout() {
        try {
            if (!prefs.getBoolean("orientazioneSaver", true)) {
                if (!prefs.getBoolean("flipClock", false)) {
                    // Portrait sizes: the hour is minDimension * sizeScale * 1.2. With
                    // minDimension 1080 and sizeScale 0.6 that is 777.6 px. The minute at the
                    // default MinuteSize of 60 gets 60% of that, 466.56 px, and the seconds a
                    // fifth of the hour size times secondsScale, 155.52 px at secondsScale 1.
                    hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10);
                    minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (minDimension / 5.0f) * sizeScale * secondsScale * 12 / 10);
                    hourBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10);
                    minuteBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    secondBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, (minDimension / 5.0f) * sizeScale * secondsScale * 12 / 10);
                    dotText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    dotBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * sizeScale * 12 / 10 * prefs.getInt("MinuteSize", 60) / 100);

                    // Seconds are pushed right by an eighth of the scaled landscape base size.
                    secondText.setTranslationX(baseSize * sizeScale / 8);
                    secondBg.setTranslationX(baseSize * sizeScale / 8);

                    if (!prefs.getBoolean("compact", false)) {
                        if (prefs.getBoolean("verticalPortrait", true)) {
                            // The stacked layout pulls the minute block up by MinuteSize percent
                            // of 60 units and moves the hour down 10 units: MinuteSize 60 at
                            // density 3 gives -108 px.
                            minuteLayout.setTranslationY(-prefs.getInt("MinuteSize", 60) / 100.0f * 60 * density);
                            minuteBackLayout.setTranslationY(-prefs.getInt("MinuteSize", 60) / 100.0f * 60 * density);
                            hourText.setTranslationY(10 * density);
                            hourBg.setTranslationY(10 * density);
                        } else {
                            minuteLayout.setTranslationY(0 * density);
                            minuteBackLayout.setTranslationY(0 * density);
                            hourText.setTranslationY(0 * density);
                            hourBg.setTranslationY(0 * density);
                        }
                    } else {
                        minuteLayout.setTranslationY(0 * density);
                        minuteBackLayout.setTranslationY(0 * density);
                        hourText.setTranslationY(0 * density);
                        hourBg.setTranslationY(0 * density);
                    }

                    LinearLayout hourLayout = findViewById(R.id.hourLayout);
                    LinearLayout hourBackLayout = findViewById(R.id.hourBackLayout);


                    // verticalPortrait stacks the hour above the minutes. Otherwise both sit in
                    // one row, and hour, minute and colon each get half the stacked hour size.
                    if (prefs.getBoolean("verticalPortrait", true)) {

                        hourLayout.setOrientation(LinearLayout.VERTICAL);
                        hourBackLayout.setOrientation(LinearLayout.VERTICAL);

                    } else {

                        hourLayout.setOrientation(LinearLayout.HORIZONTAL);
                        hourBackLayout.setOrientation(LinearLayout.HORIZONTAL);

                        hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);
                        hourBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);
                        hourText.setLayoutParams(wrapParams);
                        hourBg.setLayoutParams(wrapParams);

                        minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);
                        minuteBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);
                        minuteText.setLayoutParams(wrapParams);
                        minuteBg.setLayoutParams(wrapParams);

                        dotText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);
                        dotBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 2.0f * sizeScale * 12 / 10);

                        minuteLayout.setLayoutParams(wrapParams);
                        minuteBackLayout.setLayoutParams(wrapParams);
                        minuteLayout.setTranslationY(0 * density);
                        hourText.setTranslationY(0 * density);
                        hourBg.setTranslationY(0 * density);
                        secondText.setTranslationX(0 * density);
                        secondBg.setTranslationX(0 * density);

                        // A copy of wrapParams with a 10-unit start margin, so the margin does not
                        // spread to the other views that share wrapParams.
                        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(wrapParams);
                        secondParams.setMarginStart((int) (10 * density));
                        secondText.setLayoutParams(secondParams);
                        secondBg.setLayoutParams(secondParams);


                    }


                    // The colon shows only when separatorPortrait is on. With blink it alternates
                    // on each call; without it the background colon is made visible.
                    if (prefs.getBoolean("separatorPortrait", true)) {
                        dotText.setVisibility(View.VISIBLE);
                        if (blink) {
                            if (blinkState) {
                                dotText.setVisibility(View.VISIBLE);
                                blinkState = false;
                            } else {
                                dotText.setVisibility(View.INVISIBLE);
                                blinkState = true;
                            }
                        } else {
                            dotBg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        dotText.setVisibility(View.GONE);
                        dotBg.setVisibility(View.GONE);
                    }


                } else {

                    // Flip views use the same portrait formulas as the TextViews, passed as plain
                    // numbers to setTextSize.
                    flipHour.setTextSize(minDimension * sizeScale * 12 / 10);
                    flipMinute.setTextSize(minDimension * sizeScale * 12 / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    flipSecond.setTextSize(minDimension / 5.0f * sizeScale * secondsScale * 12 / 10);
                    flipSecond.setTranslationX(baseSize * sizeScale / 8);

                    RelativeLayout minuteFlipLayout = findViewById(R.id.minuteFlipLayout);

                    if (!prefs.getBoolean("compact", false)) {
                        if (prefs.getBoolean("verticalPortrait", true)) {

                            minuteFlipLayout.setTranslationY(-prefs.getInt("MinuteSize", 60) / 100.0f * 60 * density);
                            flipHour.setTranslationY(10 * density);
                        } else {

                            minuteFlipLayout.setTranslationY(0 * density);
                            flipHour.setTranslationY(0 * density);

                        }
                    } else {
                        minuteFlipLayout.setTranslationY(0 * density);
                        flipHour.setTranslationY(0 * density);
                    }

                    LinearLayout hourFlipLayout = findViewById(R.id.hourFlipLayout);
                    if (prefs.getBoolean("verticalPortrait", true)) {

                        hourFlipLayout.setOrientation(LinearLayout.VERTICAL);

                    } else {

                        hourFlipLayout.setOrientation(LinearLayout.HORIZONTAL);

                        flipHour.setTextSize(minDimension / 2.0f * sizeScale * 12 / 10);
                        // These 8 px side margins go on the shared wrapParams, so every view given
                        // that object carries them afterwards.
                        wrapParams.setMargins(8,0,8,0);
                        flipHour.setLayoutParams(wrapParams);

                        flipMinute.setTextSize(minDimension / 2.0f * sizeScale * 12 / 10);
                        minuteFlipLayout.setLayoutParams(wrapParams);
                        minuteFlipLayout.setTranslationY(0 * density);

                        flipHour.setTranslationY(0 * density);

                        flipSecond.setTranslationX(0 * density);
                        // Rules build up on the one relativeParams object across calls; addRule
                        // with the same verb replaces that verb's earlier anchor.
                        relativeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.timeFlipM);
                        relativeParams.addRule(RelativeLayout.END_OF, R.id.timeFlipM);
                        relativeParams.setMargins(16,0,8,0);
                        flipSecond.setLayoutParams(relativeParams);


                    }
                }


            } else {

                if (!prefs.getBoolean("flipClock", false)) {


                    // Landscape sizes come from baseSize: hour, minute and colon all use baseSize
                    // * sizeScale and the seconds a quarter of that times secondsScale. With
                    // baseSize 1200 and sizeScale 0.6 the digits are 720 px and the seconds 180
                    // px.
                    hourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);
                    minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);
                    secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale * secondsScale / 4);
                    hourBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);
                    minuteBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);
                    secondBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale * secondsScale / 4);
                    dotText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);
                    dotBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * sizeScale);


                    // Raises the colon by a sixteenth of the digit size so it sits level with the
                    // digits.
                    dotText.setTranslationY(-baseSize * sizeScale / 16);
                    dotBg.setTranslationY(-baseSize * sizeScale / 16);


                    // The hour slot takes weight 5 (wideParams) for two digits. It takes weight 3
                    // (narrowParams) when zeroH is off and the hour has one digit, for example 9.
                    if (prefs.getBoolean("zeroH", true) || Integer.parseInt(hourFormat.format(currentDate)) >= 10) {
                        hourText.setLayoutParams(wideParams);
                        hourBg.setLayoutParams(wideParams);
                    } else {
                        hourText.setLayoutParams(narrowParams);
                        hourBg.setLayoutParams(narrowParams);
                    }

                    // compact centres hour and minute in their slots; otherwise the hour is pushed
                    // to its end edge and the minute to its start edge, so both meet at the colon.
                    if (!prefs.getBoolean("compact", false)) {

                        hourText.setGravity(Gravity.END);
                        dotText.setGravity(Gravity.CENTER);
                        minuteText.setGravity(Gravity.START);
                        secondText.setGravity(Gravity.START);

                        hourBg.setGravity(Gravity.END);
                        dotBg.setGravity(Gravity.CENTER);
                        minuteBg.setGravity(Gravity.START);

                    } else {

                        hourText.setGravity(Gravity.CENTER);
                        dotText.setGravity(Gravity.CENTER);
                        minuteText.setGravity(Gravity.CENTER);
                        secondText.setGravity(Gravity.START);

                        hourBg.setGravity(Gravity.CENTER);
                        dotBg.setGravity(Gravity.CENTER);
                        minuteBg.setGravity(Gravity.CENTER);

                    }

                    secondBg.setGravity(Gravity.START);

                    if (prefs.getBoolean("separatorLand", true)) {
                        dotText.setVisibility(View.VISIBLE);

                        // Same blink rule as the portrait branch: each call swaps the colon's
                        // visibility and flips blinkState.
                        if (blink) {
                            if (blinkState) {
                                dotText.setVisibility(View.VISIBLE);
                                blinkState = false;
                            } else {
                                dotText.setVisibility(View.INVISIBLE);
                                blinkState = true;
                            }
                        } else {
                            dotBg.setVisibility(View.VISIBLE);
                        }

                        // Font 6 moves the colon right by an eighth of baseSize * fontScale; font
                        // 8 moves both colon views down 10 units from dotText's current Y.
                        if (prefs.getInt("font", 5) == 6) {
                            dotText.setTranslationX(baseSize * fontScale / 8);
                        }


                        if (prefs.getInt("font", 5) == 8) {
                            dotText.setTranslationY(dotText.getY() + 10 * density);
                            dotBg.setTranslationY(dotText.getY() + 10 * density);
                        }

                    } else {
                        // INVISIBLE rather than GONE keeps the colon's space in the landscape row,
                        // so hour and minute do not close up.
                        dotText.setVisibility(View.INVISIBLE);
                        dotBg.setVisibility(View.INVISIBLE);
                    }

                } else {

                    // Flip views take the same landscape sizes and the same compact or edge
                    // gravity as the TextViews.
                    flipHour.setTextSize(baseSize * sizeScale);
                    flipMinute.setTextSize(baseSize * sizeScale);
                    flipSecond.setTextSize(baseSize * sizeScale * secondsScale / 4);

                    if (!prefs.getBoolean("compact", false)) {

                        flipHour.setGravity(Gravity.END);
                        flipMinute.setGravity(Gravity.START);
                        flipSecond.setGravity(Gravity.START);

                    } else {

                        flipHour.setGravity(Gravity.CENTER);
                        flipMinute.setGravity(Gravity.CENTER);
                        flipSecond.setGravity(Gravity.START);

                    }
                }
            }

        } catch (Exception e) {
            // Any failure, such as a view missing from the current layout, is printed and ends the
            // layout pass; the next tick runs it again.
            e.printStackTrace();

        }

    }

    /**
     * True when there is an active network that is connected or connecting; the result drives
     * isConnected and whether fetchWeather starts a WeatherFetcher.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();

    }

    /**
     * Registered for CONNECTIVITY_ACTION only when showMeteo is on. Each broadcast records
     * isConnected, which WeatherFetcher reads before any request, and then starts a fetch when GPS
     * is on or coordinates are stored.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isNetworkAvailable()) {
                prefs.edit().putBoolean("isConnected", true).apply();

            } else {
                prefs.edit().putBoolean("isConnected", false).apply();
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (prefs.getBoolean("showMeteo", false)) {


                    if (prefs.getBoolean("showMeteo", false)) {

                        if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            fetchWeather();
                        } else {
                            // Coordinates of exactly 0 count as "none stored", since 0 is the
                            // default getFloat returns.
                            if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {
                                fetchWeather();
                            }
                        }


                    }
                } else {
                    // With showMeteo off, a stored actualWeather JSON is drawn again through
                    // showWeather.
                    if (!Objects.equals(prefs.getString("actualWeather", ""), "")) {
                        showWeather(prefs.getString("actualWeather", ""));

                    }


                }
            }
        }


    }

    /**
     * Handles ACTION_BATTERY_CHANGED. The "battery" preference hides the indicator when it is
     * true, so the work runs only when it is false. The views are looked up again because
     * toggleOrientation may have swapped the layout, and any exception is dropped.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {


                if (!prefs.getBoolean("battery", false)) {


                    batteryText = findViewById(R.id.batteryPercentage);
                    batteryIcon = findViewById(R.id.battery);

                    int level = intent.getIntExtra("level", 0);
                    // The level extra defaults to 0 when missing, and the perc string formats it
                    // as the shown percentage.
                    batteryText.setText(String.format(getResources().getString(R.string.perc), level));
                    // registerReceiver with a null receiver returns the last sticky battery
                    // broadcast without registering anything. EXTRA_PLUGGED is -1 when absent,
                    // which counts as not charging.
                    Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean charging = status == BatteryManager.BATTERY_PLUGGED_USB
                            || status == BatteryManager.BATTERY_PLUGGED_AC
                            || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                    if (charging) {

                        // Level buckets are up to 25, 26 to 50, 51 to 75 and above 75. A level of
                        // 60 picks the 80 drawable, and a level of 0 picks the 20 one.
                        if (level <= 25) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_20_black_24dp));
                        } else if (level <= 50) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_50_black_24dp));
                        } else if (level <= 75) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_80_black_24dp));
                        } else {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_black_24dp));
                        }

                    } else {

                        if (level <= 25) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_20_black_24dp));
                        } else if (level <= 50) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_50_black_24dp));
                        } else if (level <= 75) {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_80_black_24dp));
                        } else {
                            batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_vector));
                        }

                    }
                } else {
                    batteryText.setVisibility(View.GONE);
                    batteryIcon.setVisibility(View.GONE);
                }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fades the orientation label out; toggleOrientation posts this 5 s after showing the label.
     * The INVISIBLE set right after the animation starts is the state left once it ends.
     */
    private void hideOrientationText() {


        try {
            orientationText.startAnimation(AnimationUtils.loadAnimation(ClockSaver.this, R.anim.fade_out));
            orientationText.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Init callback for the TextToSpeech built for each announcement in applySettings. Pitch and
     * rate are stored as percentages, so pitchTalk 150 gives 1.5; QUEUE_FLUSH drops anything still
     * queued.
     */
    private void speak(String text, int status) {
        if (status == TextToSpeech.SUCCESS && canTalk) {
            // set up the speaker
            tts.setPitch(prefs.getInt("pitchTalk", 100) / 100.0f);
            tts.setSpeechRate(prefs.getInt("speedTalk", 100) / 100.0f);
            tts.setLanguage(appLocale);

            // speak the text
           tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
           canTalk = false;

            // resetTalk opens the gate again after 1500 ms.
            new Handler().postDelayed(this::resetTalk, 1500);
        }
    }

    /**
     * Runs on the main thread once a second through refreshClock, and again after taps. It looks
     * every view up again, so a layout swapped by toggleOrientation is picked up on the next tick.
     * It then recomputes font, rotation, size, colour and alpha, night mode, time formats, alarm,
     * day and date, writes the time, calls applyLayout, and handles weather, burn-in shift, font
     * shrinking, speech and the light sensor in that order. Any exception ends the tick silently
     * at that point, and the next tick starts over.
     */
    private void applySettings() {

        try {

            Display display = getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
            // On a 1920 x 1080 screen minDimension is 1080, whichever way the device is held.
            minDimension = Math.min(screenWidth, screenHeight);
            hourBg = findViewById(R.id.backgroundH);
            dotBg = findViewById(R.id.backgroundDot);
            minuteBg = findViewById(R.id.backgroundM);
            secondBg = findViewById(R.id.backgroundS);
            hourText = findViewById(R.id.timeH);
            dotText = findViewById(R.id.timeDot);
            minuteText = findViewById(R.id.timeM);
            secondText = findViewById(R.id.timeS);
            dateText = findViewById(R.id.date);
            dayText = findViewById(R.id.day);
            ampmText = findViewById(R.id.ampmView);
            alarmText = findViewById(R.id.alarmSetShow);
            alarmIcon = findViewById(R.id.alarmImage);
            nightIcon = findViewById(R.id.nightSaver);
            rotateIcon = findViewById(R.id.ruotaSaver);
            rotateLayout = findViewById(R.id.SaverLayout);
            bigContainer = findViewById(R.id.bigContainer);
            screenLayout = findViewById(R.id.allScreen);
            orientationText = findViewById(R.id.saver_orientation);
            tempText = findViewById(R.id.tempSaver);
            weatherIcon = findViewById(R.id.statusWeatherIconSaver);
            talkIcon = findViewById(R.id.talkImage);
            minuteLayout = findViewById(R.id.minuteLayout);
            minuteBackLayout = findViewById(R.id.minuteBackLayout);
            batteryText = findViewById(R.id.batteryPercentage);
            batteryIcon = findViewById(R.id.battery);
            flipHour = findViewById(R.id.timeFlipH);
            flipMinute = findViewById(R.id.timeFlipM);
            flipSecond = findViewById(R.id.timeFlipS);

            // Click and touch listeners are set again on every tick because the views may be new
            // after a layout swap.
            rotateIcon.setOnClickListener(this::toggleOrientation);
            // The "battery" preference hides the indicator when true and shows it when false.
            if (!prefs.getBoolean("battery", false)) {

                batteryText.setVisibility(View.VISIBLE);
                batteryIcon.setVisibility(View.VISIBLE);

            } else {

                batteryText.setVisibility(View.GONE);
                batteryIcon.setVisibility(View.GONE);

            }

            // A tap on the background shows the system bars for 5 s.
            screenLayout.setOnClickListener(this::showSystemUi);

            // fontScale is the stored fixFontN for the chosen font times a fixed factor: font 5
            // with fixFont5 at 1 gives 0.6. A font value outside 0 to 9 matches no case and leaves
            // typeface and fontScale as they were.
            switch (prefs.getInt("font", 5)) {


                case 0:
                    typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                    fontScale = prefs.getFloat("fixFont0", 1) * 0.85f;
                    break;
                case 1:
                    typeface = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                    fontScale = prefs.getFloat("fixFont1", 1) * 0.65f;
                    break;
                case 2:
                    typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                    fontScale = prefs.getFloat("fixFont2", 1) * 0.65f;
                    break;
                case 3:
                    typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                    fontScale = prefs.getFloat("fixFont3", 1) * 0.6f;
                    break;
                case 4:
                    typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                    fontScale = prefs.getFloat("fixFont4", 1) * 0.65f;
                    break;
                case 5:
                    typeface = Typeface.DEFAULT;
                    fontScale = prefs.getFloat("fixFont5", 1) * 0.6f;
                    break;
                case 6:
                    typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                    fontScale = prefs.getFloat("fixFont6", 1) * 0.55f;
                    break;
                case 7:
                    typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                    fontScale = prefs.getFloat("fixFont7", 1) * 0.6f;
                    break;
                case 8:
                    typeface = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                    fontScale = prefs.getFloat("fixFont8", 1) * 0.65f;
                    break;
                case 9:
                    typeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                    fontScale = prefs.getFloat("fixFont9", 1) * 0.6f;
                    break;
            }

            // giroTel cycles 0 to 3 in toggleOrientation; % 4 < 2 turns 0 and 1 into 0 degrees and
            // 2 and 3 into 180.
            if (prefs.getInt("giroTel", 0) % 4 < 2) {
                rotation = 0;

            } else {
                rotation = 180;

            }




            // baseSize always comes from the longer side. The angle gets an extra 90 when
            // orientazioneSaver is true on a tall screen or false on a wide one. On a 1920-wide
            // screen without seconds, 1920 / 12 = 160, times 5 times 3 / 2 gives 1200 px. With
            // seconds, 1920 / 14 is integer division, 137, which gives 1027.5 px.
            if (prefs.getBoolean("orientazioneSaver", true)) {
                if (screenWidth > screenHeight) {

                    rotateLayout.setAngle(rotation);
                    if (prefs.getBoolean("second", false)) {
                        baseSize = screenWidth / 14 * 5.0f * 3 / 2;
                    } else {
                        baseSize = screenWidth / 12 * 5.0f * 3 / 2;
                    }

                } else {

                    rotateLayout.setAngle(90 + rotation);
                    if (prefs.getBoolean("second", false)) {
                        baseSize = screenHeight / 14 * 5.0f * 3 / 2;
                    } else {
                        baseSize = screenHeight / 12 * 5.0f * 3 / 2;
                    }

                }
            } else {
                if (screenWidth > screenHeight) {

                    rotateLayout.setAngle(90 + rotation);
                    if (prefs.getBoolean("second", false)) {
                        baseSize = screenWidth / 14 * 5.0f * 3 / 2;
                    } else {
                        baseSize = screenWidth / 12 * 5.0f * 3 / 2;
                    }

                } else {

                    rotateLayout.setAngle(rotation);
                    if (prefs.getBoolean("second", false)) {
                        baseSize = screenHeight / 14 * 5.0f * 3 / 2;
                    } else {
                        baseSize = screenHeight / 12 * 5.0f * 3 / 2;
                    }

                }
            }

            // OrarioSize 100 with fontScale 0.6 gives sizeScale 0.6. AltroSize scales the smaller
            // texts and icons, and secondiSize the seconds.
            sizeScale = prefs.getInt("OrarioSize", 100) / 100.0f * fontScale;

            float otherSizeScale = prefs.getInt("AltroSize", 100) / 100.0f;
            secondsScale = prefs.getInt("secondiSize", 100) / 100.0f;


            // The textAlpha applied here is the one set by the previous call, because the
            // night-mode block that recomputes it runs further down. The background dims along
            // with the text only when colorBack is non-zero.
            if (prefs.getInt("colorBack", 0) != 0) {
                bigContainer.setAlpha(textAlpha);
            } else {
                bigContainer.setAlpha(1f);
            }
            // All digits take the colour picked by colorIndex. The TextViews also get the
            // typeface; the front digits get textAlpha and the "88" background digits get bgAlpha.
            if (prefs.getBoolean("flipClock", false)) {

                flipHour.setColor(Color.parseColor(colorHexes[colorIndex]));
                flipMinute.setColor(Color.parseColor(colorHexes[colorIndex]));
                flipSecond.setColor(Color.parseColor(colorHexes[colorIndex]));

                flipHour.setTypeface(typeface);
                flipMinute.setTypeface(typeface);
                flipSecond.setTypeface(typeface);

                flipHour.setAlpha(textAlpha);
                flipMinute.setAlpha(textAlpha);
                flipSecond.setAlpha(textAlpha);

            } else {
                hourText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                hourText.setTypeface(typeface);
                hourText.setAlpha(textAlpha);

                dotText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                dotText.setTypeface(typeface);
                dotText.setAlpha(textAlpha);

                minuteText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                minuteText.setTypeface(typeface);
                minuteText.setAlpha(textAlpha);

                secondText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                secondText.setTypeface(typeface);
                secondText.setAlpha(textAlpha);

                hourBg.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                hourBg.setTypeface(typeface);
                hourBg.setAlpha(bgAlpha);

                dotBg.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                dotBg.setTypeface(typeface);
                dotBg.setAlpha(bgAlpha);

                minuteBg.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                minuteBg.setTypeface(typeface);
                minuteBg.setAlpha(bgAlpha);

                secondBg.setTextColor(Color.parseColor(colorHexes[colorIndex]));
                secondBg.setTypeface(typeface);
                secondBg.setAlpha(bgAlpha);
            }

            nightIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
            nightIcon.setAlpha(textAlpha);

            alarmIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
            alarmIcon.setAlpha(textAlpha);
            // The alarm icon is 30 units square scaled by AltroSize, 90 px at density 3 and
            // AltroSize 100.
            alarmIcon.getLayoutParams().height = (int) (density * 30 * otherSizeScale);
            alarmIcon.getLayoutParams().width = (int) (density * 30 * otherSizeScale);

            alarmText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            alarmText.setAlpha(textAlpha);

            dateText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            dateText.setAlpha(textAlpha);

            dayText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            dayText.setAlpha(textAlpha);

            ampmText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            ampmText.setAlpha(textAlpha);

            orientationText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            orientationText.setTypeface(typeface);
            orientationText.setAlpha(textAlpha);
            orientationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 30 * otherSizeScale * fontScale);

            rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.screen_rotation));

            tempText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            tempText.setAlpha(textAlpha);

            weatherIcon.setAlpha(textAlpha);
            // With fontToClock false, the side texts take the clock typeface and fontScale at 40
            // units (battery 25). With it true they use the default typeface at 24 units (battery
            // 15), without fontScale.
            if (!prefs.getBoolean("fontToClock", false)) {

                alarmText.setTypeface(typeface);
                dateText.setTypeface(typeface);
                dayText.setTypeface(typeface);
                ampmText.setTypeface(typeface);
                batteryText.setTypeface(typeface);
                tempText.setTypeface(typeface);

                alarmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 40 * fontScale * otherSizeScale);
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 40 * fontScale * otherSizeScale);
                dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 40 * fontScale * otherSizeScale);
                ampmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 40 * fontScale * otherSizeScale);
                batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 25 * fontScale * otherSizeScale);
                tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 40 * fontScale * otherSizeScale);

            } else {
                alarmText.setTypeface(Typeface.DEFAULT);
                dateText.setTypeface(Typeface.DEFAULT);
                dayText.setTypeface(Typeface.DEFAULT);
                ampmText.setTypeface(Typeface.DEFAULT);
                batteryText.setTypeface(Typeface.DEFAULT);
                tempText.setTypeface(Typeface.DEFAULT);

                alarmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 24 * otherSizeScale);
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 24 * otherSizeScale);
                dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 24 * otherSizeScale);
                ampmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 24 * otherSizeScale);
                batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 15 * otherSizeScale);
                tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 24 * otherSizeScale);

            }


            // rotate icon color
            if (colorIndex != 7) {

                // Colour 7 tints the rotate icon straight from customColor, alpha byte included,
                // rather than from the colorHexes entry.
                rotateIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));

            } else {

                rotateIcon.setColorFilter(prefs.getInt("customColor", Color.RED));

            }

            // talk enabled if available
            if (prefs.getBoolean("talkAvailable", false)) {
                if (prefs.getBoolean("showTalkScreensaver", true)) {
                    talkIcon.setVisibility(View.VISIBLE);
                } else {
                    talkIcon.setVisibility(View.GONE);
                }
            } else {
                talkIcon.setVisibility(View.GONE);
            }

            //talk icon
            talkIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]), PorterDuff.Mode.SRC_ATOP);

            // The talk icon shows the talkback state that toggleTalkback last wrote.
            if (prefs.getBoolean("talkback", false)) {
                talkIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_black_24dp));
            } else {
                talkIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_black_24dp));
            }

            talkIcon.setOnClickListener(this::toggleTalkback);

            // Four labels, one for each pair of orientazioneSaver and rotation.
            if (prefs.getBoolean("orientazioneSaver", true)) {
                if (rotation == 0) {
                    orientationText.setText(getResources().getString(R.string.landscape));
                } else {
                    orientationText.setText(getResources().getString(R.string.saver_or_orr_cap));
                }
            } else {
                if (rotation == 0) {
                    orientationText.setText(getResources().getString(R.string.portrait));
                } else {
                    orientationText.setText(getResources().getString(R.string.saver_or_ver_cap));
                }
            }


            rotateIcon.setAlpha(textAlpha);
            talkIcon.setAlpha(textAlpha);

            batteryIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
            batteryIcon.setAlpha(textAlpha);
            batteryText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            batteryText.setAlpha(textAlpha);
            // The battery icon is also scaled by fontScale, so it follows the size of the clock
            // font.
            batteryIcon.getLayoutParams().height = (int) (density * 30 * otherSizeScale * fontScale);
            batteryIcon.getLayoutParams().width = (int) (density * 30 * otherSizeScale * fontScale);


            // Background digits are reset to "88" on each tick before the hour background may be
            // cut to a single "8" below.
            hourBg.setText(doubleDigits);
            minuteBg.setText(doubleDigits);
            secondBg.setText(doubleDigits);

            // With scheduleNightMode on, nightSaver is recomputed from today's deactivation_N and
            // activation_N, where N is Calendar.DAY_OF_WEEK and 1 is Sunday. The "H:mm" strings
            // become seconds since midnight, so "7:00" gives 25200 and "23:00" gives 82800. A
            // string that fails to parse counts as 0.
            if (prefs.getBoolean("scheduleNightMode", false)) {

                Calendar currentTime = Calendar.getInstance();

                int nowTime = currentTime.get(Calendar.HOUR_OF_DAY) * 3600 +
                        currentTime.get(Calendar.MINUTE) * 60 + currentTime.get(Calendar.SECOND);

                int dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);

                String scheduleDeact = prefs.getString("deactivation_" + dayOfWeek, "7:00");
                int scheduleDeactSec;

                try {
                    scheduleDeactSec = Integer.parseInt(hour24Format.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleDeact)))) * 3600
                            + Integer.parseInt(minuteOnlyFormat.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleDeact)))) * 60;
                } catch (ParseException e) {
                    e.printStackTrace();
                    scheduleDeactSec = 0;
                }

                String scheduleAct = prefs.getString("activation_" + dayOfWeek, "23:00");
                int scheduleActSec;

                try {
                    scheduleActSec = Integer.parseInt(hour24Format.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleAct)))) * 3600
                            + Integer.parseInt(minuteOnlyFormat.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleAct)))) * 60;
                } catch (ParseException e) {
                    e.printStackTrace();
                    scheduleActSec = 0;
                }

                // night mode follows whichever of today's switch times passed last;
                // before both, yesterday's schedule decides
                if (nowTime > scheduleDeactSec && nowTime > scheduleActSec) {

                    if (scheduleDeactSec > scheduleActSec) {

                        prefs.edit().putBoolean("nightSaver", false).apply();

                    } else {

                        prefs.edit().putBoolean("nightSaver", true).apply();
                    }

                } else {

                    if (nowTime > scheduleDeactSec) {

                        prefs.edit().putBoolean("nightSaver", false).apply();


                    } else {

                        if (nowTime > scheduleActSec) {

                            prefs.edit().putBoolean("nightSaver", true).apply();

                        } else {

                            int previousDayOfWeek;

                            // Calendar.SUNDAY is 1, so the day before Sunday wraps round to
                            // SATURDAY, 7.
                            if (dayOfWeek > Calendar.SUNDAY) {
                                previousDayOfWeek = dayOfWeek - 1;
                            } else {
                                previousDayOfWeek = Calendar.SATURDAY;
                            }

                            scheduleDeact = prefs.getString("deactivation_" + previousDayOfWeek, "7:00");

                            // If parsing fails here, the value from today's parse stays, since the
                            // catch does not reset it.
                            try {
                                scheduleDeactSec = Integer.parseInt(hour24Format.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleDeact)))) * 3600
                                        + Integer.parseInt(minuteOnlyFormat.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleDeact)))) * 60;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            scheduleAct = prefs.getString("activation_" + previousDayOfWeek, "23:00");

                            try {
                                scheduleActSec = Integer.parseInt(hour24Format.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleAct)))) * 3600
                                        + Integer.parseInt(minuteOnlyFormat.format(Objects.requireNonNull(hourMinuteFormat.parse(scheduleAct)))) * 60;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (scheduleDeactSec > scheduleActSec) {
                                prefs.edit().putBoolean("nightSaver", false).apply();
                            } else {
                                prefs.edit().putBoolean("nightSaver", true).apply();
                            }

                        }
                    }
                }
            }

            // Day mode gives full opacity. The "88" background digits show only with numeri on and
            // font 0 or 8: at 0.1, or at 0.05 when colour 7 is a black custom colour.
            if (!prefs.getBoolean("nightSaver", false)) {

                textAlpha = 1;

                if (prefs.getBoolean("numeri", false) && ((prefs.getInt("font", 5) == 0) || (prefs.getInt("font", 5) == 8))) {
                    if (prefs.getInt("color", 0) == 7) {
                        if (String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED)).equals("#000000")) {
                            bgAlpha = 0.05f;
                        } else {
                            bgAlpha = 0.1f;
                        }
                    } else {
                        bgAlpha = 0.1f;
                    }
                } else {
                    bgAlpha = 0;
                }

                nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.sun2));
            }

            // nightControls 0, 1 and 2 all set the same values: textAlpha is notteLum percent, so
            // 35 gives 0.35, and the background digits disappear. The three differ only in the
            // touch and light-sensor handling further down.
            if (prefs.getBoolean("nightSaver", false) && prefs.getInt("nightControls", 0) == 0) {
                textAlpha = prefs.getInt("notteLum", 35) / 100.0f;
                bgAlpha = 0;
                nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.moon2));
            }

            if (prefs.getBoolean("nightSaver", false) && prefs.getInt("nightControls", 0) == 1) {

                textAlpha = prefs.getInt("notteLum", 35) / 100.0f;
                bgAlpha = 0;

                nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.moon2));

            }

            if (prefs.getBoolean("nightSaver", false) && prefs.getInt("nightControls", 0) == 2) {

                textAlpha = prefs.getInt("notteLum", 35) / 100.0f;
                bgAlpha = 0;

                nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.moon2));

            }

            hourText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            minuteText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            secondText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            hourBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            minuteBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            secondBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dotText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dotBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


            // Cached each tick: the 24-hour choice and the blink flag are read by the code below
            // and by applyLayout.
            formatHour24 = prefs.getBoolean("format", true);

            blink = prefs.getBoolean("blink", false);

            alarmManager = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
            // Every time field below is taken from this single Date.
            currentDate = new Date();

            // Hour patterns by the 24-hour setting and zeroH: HH or H give 0 to 23, hh or h give 1
            // to 12, so 9 PM shows as 21 or as 09. numeri formats with Locale.US, and otherwise
            // appLocale is used.
            if (formatHour24) {

                ampmText.setVisibility(View.GONE);

                if (prefs.getBoolean("numeri", false)) {

                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("HH", Locale.US);
                    } else {
                        hourFormat = new SimpleDateFormat("H", Locale.US);
                    }

                    // ":" holds no pattern letter, so this format always prints a literal colon.
                    colonFormat = new SimpleDateFormat(":", Locale.US);
                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                    secondFormat = new SimpleDateFormat("ss", Locale.US);

                } else {

                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("HH", appLocale);
                    } else {
                        hourFormat = new SimpleDateFormat("H", appLocale);
                    }

                    colonFormat = new SimpleDateFormat(":", appLocale);

                    minuteFormat = new SimpleDateFormat("mm", appLocale);
                    secondFormat = new SimpleDateFormat("ss", appLocale);
                }
            } else {
                if (prefs.getBoolean("showAMPM", true)) {
                    ampmText.setVisibility(View.VISIBLE);
                    // The fixed GMT zone is used only when GMTAuto is off and GMTtoClock is on,
                    // the same rule applied to the hour and minute formats further down.
                    amPmFormat.setTimeZone(!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true) ? TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]) : TimeZone.getDefault());
                    amPmString = amPmFormat.format(currentDate);
                    ampmText.setText(amPmString);
                } else {
                    ampmText.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("numeri", false)) {

                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("hh", Locale.US);
                    } else {
                        hourFormat = new SimpleDateFormat("h", Locale.US);
                    }

                    colonFormat = new SimpleDateFormat(":", Locale.US);
                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                    secondFormat = new SimpleDateFormat("ss", Locale.US);

                } else {

                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("hh", appLocale);
                    } else {
                        hourFormat = new SimpleDateFormat("h", appLocale);
                    }


                    colonFormat = new SimpleDateFormat(":", appLocale);
                    minuteFormat = new SimpleDateFormat("mm", appLocale);
                    secondFormat = new SimpleDateFormat("ss", appLocale);
                }
            }

            // single "8" background when the hour has one digit
            if (prefs.getBoolean("zeroH", true) || Integer.parseInt(hourFormat.format(currentDate)) >= 10) {

                hourBg.setText(doubleDigits);

            } else {
                hourBg.setText(singleDigit);

            }

            // Before Lollipop the next alarm arrives as ready-made text from Settings.System.
            // show_alarm 0 shows icon and text, 1 the icon only, and 2 neither.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                switch (prefs.getInt("show_alarm", 0)) {
                    case 0:
                        String nextAlarmFormatted = Settings.System.getString(getContentResolver(),
                                Settings.System.NEXT_ALARM_FORMATTED);
                        if (nextAlarmFormatted == null || nextAlarmFormatted.equals("")) {
                            alarmText.setVisibility(View.GONE);
                            alarmIcon.setVisibility(View.GONE);
                        } else {
                            alarmIcon.setVisibility(View.VISIBLE);
                            alarmText.setVisibility(View.VISIBLE);
                            alarmText.setText(nextAlarmFormatted);
                        }
                        break;
                    case 1:
                        nextAlarmFormatted = Settings.System.getString(getContentResolver(),
                                Settings.System.NEXT_ALARM_FORMATTED);
                        if (nextAlarmFormatted == null || nextAlarmFormatted.equals("")) {
                            alarmText.setVisibility(View.GONE);
                            alarmIcon.setVisibility(View.GONE);
                        } else {
                            alarmIcon.setVisibility(View.VISIBLE);
                            alarmText.setVisibility(View.GONE);
                            alarmText.setText(nextAlarmFormatted);
                        }
                        break;
                    case 2:
                        alarmText.setVisibility(View.GONE);
                        alarmIcon.setVisibility(View.GONE);
                        break;

                }
            } else {

                // From Lollipop on, AlarmManager.getNextAlarmClock gives the trigger time;
                // show_alarm follows the same 0, 1, 2 meaning as above.
                nextAlarm = alarmManager.getNextAlarmClock();
                Date dateAlarm;
                if (nextAlarm != null) {

                    if (prefs.getInt("show_alarm", 0) != 2) {

                        alarmIcon.setVisibility(View.VISIBLE);

                        if (prefs.getInt("show_alarm", 0) != 1) {

                            long alarmTriggerTime = nextAlarm.getTriggerTime();
                            dateAlarm = new Date(alarmTriggerTime);

                            // With "five" on and alarmOffset 5, an alarm more than 5 minutes away
                            // is shown 5 minutes later, so 07:00 reads 07:05; one within 5 minutes
                            // is shown as set.
                            if (prefs.getBoolean("five", false)) {
                                if (dateAlarm.getTime() - currentDate.getTime() < (prefs.getInt("alarmOffset", 5) * 60000L)) {
                                    dateAlarm = new Date((alarmTriggerTime));
                                } else {
                                    dateAlarm = new Date((alarmTriggerTime + (prefs.getInt("alarmOffset", 5) * 60000L)));
                                }
                            }

                            @SuppressLint("SimpleDateFormat") SimpleDateFormat alarmFormatter;

                            String dayPattern = "";
                            String hourPattern;
                            String amPmPattern = ":a";

                            // The "format" setting picks a 24-hour pattern with no AM/PM part, or
                            // a 12-hour one followed by ":a".
                            if (prefs.getBoolean("format", true)) {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourPattern = "HH";
                                } else {
                                    hourPattern = "H";
                                }
                                amPmPattern = "";
                            } else {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourPattern = "hh";
                                } else {
                                    hourPattern = "h";
                                }
                            }

                            // days is the fractional number of days to the alarm. Over 1 adds a
                            // short weekday, so an alarm 30 hours away reads like "Mon 07:00" in
                            // English, while one 20 hours away shows only the time.
                            double days = (dateAlarm.getTime() - currentDate.getTime()) / 1000.0 / 60 / 60 / 24;

                            if (days > 1) {
                                dayPattern = "EEE ";
                            }

                            alarmFormatter = new SimpleDateFormat(dayPattern + hourPattern + ":" + "mm" + amPmPattern, appLocale);

                            // The alarm time uses the fixed GMT zone only when GMTAuto is off and
                            // GMTtoAlarm is on.
                            if (prefs.getBoolean("GMTAuto", true) || !prefs.getBoolean("GMTtoAlarm", true)) {
                                alarmFormatter.setTimeZone(TimeZone.getDefault());
                            } else {
                                alarmFormatter.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                            }

                            String textAlarm = alarmFormatter.format(dateAlarm);
                            // First letter upper case, the rest lower case: an English 12-hour
                            // "07:00:AM" becomes "07:00:am".
                            textAlarm = textAlarm.substring(0, 1).toUpperCase() + textAlarm.substring(1).toLowerCase();
                            alarmText.setVisibility(View.VISIBLE);
                            alarmText.setText(textAlarm);

                        } else alarmText.setVisibility(View.GONE);

                    } else {
                        alarmIcon.setVisibility(View.GONE);
                        alarmText.setVisibility(View.GONE);
                    }
                } else {
                    alarmIcon.setVisibility(View.GONE);
                    alarmText.setVisibility(View.GONE);
                }
            }

            nightIcon.setOnClickListener(this::toggleNightMode);

            // The drag-to-dim listener is installed only with nightControls 1 while night mode is
            // on, and removed in every other case.
            if (prefs.getInt("nightControls", 0) != 1 || !prefs.getBoolean("nightSaver", false)) {
                screenLayout.setOnTouchListener(null);
            } else {

                screenLayout.setOnTouchListener(this::onBrightnessTouch);

            }

            // colorBack 1 uses customColorBack with its alpha byte dropped, 0 the primary colour
            // resource, and 2 the manualColorBack hex text, with "#" added when it is missing.
            // Other values leave the background as it was.
            if (prefs.getInt("colorBack", 0) == 1) {
                bigContainer.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & prefs.getInt("customColorBack", Color.BLACK))));
            } else {
                if (prefs.getInt("colorBack", 0) == 0) {
                    bigContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    if (prefs.getInt("colorBack", 0) == 2) {

                        if (Objects.requireNonNull(prefs.getString("manualColorBack", "000000")).contains("#")) {
                            bigContainer.setBackgroundColor(Color.parseColor(prefs.getString("manualColorBack", "000000")));
                        } else {
                            bigContainer.setBackgroundColor(Color.parseColor("#" + prefs.getString("manualColorBack", "000000")));
                        }

                    }
                }
            }

            if (prefs.getBoolean("day", true)) {
                if (prefs.getBoolean("dayEsteso", false)) {
                    dayString = longDayFormat.format(currentDate);
                } else {
                    dayString = shortDayFormat.format(currentDate);
                }
                // Only the first letter is upper-cased, so locales that write day names in lower
                // case still start with a capital.
                dayString = dayString.substring(0, 1).toUpperCase() + dayString.substring(1).toLowerCase();
                dayText.setText(dayString);
                dayText.setVisibility(View.VISIBLE);
            } else {
                dayText.setVisibility(View.GONE);
            }


            // Only one digit set is visible at a time: the flip views or the text views with their
            // backgrounds. Seconds follow the "second" preference in both.
            if (prefs.getBoolean("flipClock", false)) {


                minuteLayout.setVisibility(View.GONE);
                hourText.setVisibility(View.GONE);
                dotText.setVisibility(View.GONE);
                minuteText.setVisibility(View.GONE);
                secondText.setVisibility(View.GONE);
                minuteBackLayout.setVisibility(View.GONE);
                hourBg.setVisibility(View.GONE);
                dotBg.setVisibility(View.GONE);
                minuteBg.setVisibility(View.GONE);
                secondBg.setVisibility(View.GONE);


                flipHour.setVisibility(View.VISIBLE);
                flipMinute.setVisibility(View.VISIBLE);

                if (prefs.getBoolean("second", false)) {
                    flipSecond.setVisibility(View.VISIBLE);
                } else {
                    flipSecond.setVisibility(View.GONE);
                }

            } else {

                minuteLayout.setVisibility(View.VISIBLE);
                hourText.setVisibility(View.VISIBLE);
                dotText.setVisibility(View.VISIBLE);
                minuteText.setVisibility(View.VISIBLE);
                secondText.setVisibility(View.VISIBLE);
                minuteBackLayout.setVisibility(View.VISIBLE);
                hourBg.setVisibility(View.VISIBLE);
                dotBg.setVisibility(View.VISIBLE);
                minuteBg.setVisibility(View.VISIBLE);
                secondBg.setVisibility(View.VISIBLE);

                flipHour.setVisibility(View.GONE);
                flipMinute.setVisibility(View.GONE);
                flipSecond.setVisibility(View.GONE);

                if (prefs.getBoolean("second", false)) {
                    secondText.setVisibility(View.VISIBLE);
                    secondBg.setVisibility(View.VISIBLE);
                } else {
                    secondText.setVisibility(View.GONE);
                    secondBg.setVisibility(View.GONE);
                }

            }

            // dayLabel carries a " - " suffix from its pattern, so styles 3, 4, 6 and 7 read
            // weekday, dash, then the date. Style 0 uses the locale's medium date format; styles 1
            // to 7 join day, month and year in the orders below with the separatorDate character.
            if (prefs.getBoolean("date", true)) {

                dayLabel = dayFormat.format(currentDate);
                dayLabel = dayLabel.substring(0, 1).toUpperCase() + dayLabel.substring(1).toLowerCase();
                dayNumber = dayOfMonthFormat.format(currentDate);
                monthNumber = monthNumFormat.format(currentDate);
                monthLabel = monthFormat.format(currentDate);
                monthLabel = monthLabel.substring(0, 1).toUpperCase() + monthLabel.substring(1).toLowerCase();
                yearLabel = yearFormat.format(currentDate);
                // separatorDate 0, 1 and 2 pick the slash, dot or space.
                dateSeparator = dateSeparators[prefs.getInt("separatorDate", 0)];

                switch (prefs.getInt("dateStyle", 0)) {
                    case 0:

                        break;

                    case 1:

                        dateLine = dayNumber + dateSeparator + monthNumber + dateSeparator + yearLabel;
                        break;

                    case 2:

                        dateLine = monthNumber + dateSeparator + dayNumber + dateSeparator + yearLabel;
                        break;

                    case 3:

                        dateLine = dayLabel + dayNumber + dateSeparator + monthNumber + dateSeparator + yearLabel;
                        break;

                    case 4:

                        dateLine = dayLabel + monthNumber + dateSeparator + dayNumber + dateSeparator + yearLabel;
                        break;

                    case 5:
                        dateLine = yearLabel + dateSeparator + monthNumber + dateSeparator + dayNumber;
                        break;

                    case 6:

                        dateLine = dayLabel + dayNumber + dateSeparator + monthLabel + dateSeparator + yearLabel;
                        break;

                    case 7:

                        dateLine = dayLabel + monthLabel + dateSeparator + dayNumber + dateSeparator + yearLabel;
                        break;
                }

                if (prefs.getInt("dateStyle", 0) == 0) {
                    dateString = fullDateFormat.format(currentDate);
                } else {
                    dateString = dateLine;
                }
                dateText.setVisibility(View.VISIBLE);
            } else {
                dateText.setVisibility(View.GONE);
            }

            // Only hour and minute get the zone: every entry in gmtZones is a whole-hour offset,
            // so seconds read the same in any of them.
            if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true)) {
                hourFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                minuteFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
            } else {
                hourFormat.setTimeZone(TimeZone.getDefault());
                minuteFormat.setTimeZone(TimeZone.getDefault());
            }

            hourValue = hourFormat.format(currentDate);
            colonValue = colonFormat.format(currentDate);
            minuteValue = minuteFormat.format(currentDate);
            secondValue = secondFormat.format(currentDate);


            // When the date is turned off, dateString keeps its last value, but dateText is
            // hidden.
            dateText.setText(dateString);

            if (prefs.getBoolean("flipClock", false)) {

                // Each flip view gets its previous value first and then the new one, and the new
                // value becomes the previous value for the next tick.
                flipHour.setOldTime(oldHourValue);
                flipHour.setTextTime(hourValue);
                oldHourValue = hourValue;
                flipMinute.setOldTime(oldMinuteValue);
                flipMinute.setTextTime(minuteValue);
                oldMinuteValue = minuteValue;
                flipSecond.setOldTime(oldSecondValue);
                flipSecond.setTextTime(secondValue);
                oldSecondValue = secondValue;
            } else {
                hourText.setText(hourValue);
                dotText.setText(colonValue);
                dotBg.setText(colonValue);
                minuteText.setText(minuteValue);
                secondText.setText(secondValue);

            }

            // Layout runs after the text is set, because the landscape hour slot width depends on
            // the hour just formatted.
            applyLayout();

            // WeatherFetcher sets partiMeteo from its thread after storing actualWeather. Reading
            // it here brings the result onto the main thread, and clearing it means each result is
            // drawn once.
            if (prefs.getBoolean("partiMeteo", false)) {

                showWeather(prefs.getString("actualWeather", ""));
                prefs.edit().putBoolean("partiMeteo", false).apply();

            }

            if (prefs.getBoolean("showMeteo", false)) {

                // A refetch starts on the tick that reads minute 00 and second 00, at most once an
                // hour. Whether a request is actually sent also depends on isTimeToUpdateSaver,
                // which this class sets true at attach and on an orientation change.
                if (minuteValue.equals("00") && secondValue.equals("00")) {
                    fetchWeather();
                }

            } else {
                tempText.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
            }

            // xShift and yShift are 30 and 20 units on a wide screen and the other way round on a
            // tall one, with padding of the same size on each side. minute % 9 picks one of nine
            // offsets on a 3 x 3 grid, one step per minute: minute 23 gives step 5.
            if (prefs.getBoolean("burn", false)) {

                float xShift;
                float yShift;

                if (screenWidth > screenHeight) {

                    xShift = density * 30;
                    yShift = density * 20;

                } else {

                    xShift = density * 20;
                    yShift = density * 30;

                }

                screenLayout.setPadding((int) (xShift), (int) (yShift), (int) (xShift), (int) (yShift));
                int minute = Integer.parseInt(minuteValue);
                int shiftType = minute % 9;

                // On a wide screen the steps run row by row from top-left to bottom-right, so step
                // 5 is right of centre on the middle row.
                if (screenWidth > screenHeight) {

                    if (shiftType == 0) {
                        screenLayout.setTranslationX(-xShift);
                        screenLayout.setTranslationY(-yShift);
                    } else {
                        if (shiftType == 1) {
                            screenLayout.setTranslationX(0);
                            screenLayout.setTranslationY(-yShift);
                        } else {
                            if (shiftType == 2) {
                                screenLayout.setTranslationX(+xShift);
                                screenLayout.setTranslationY(-yShift);
                            } else {
                                if (shiftType == 3) {
                                    screenLayout.setTranslationX(-xShift);
                                    screenLayout.setTranslationY(0);
                                } else {
                                    if (shiftType == 4) {
                                        screenLayout.setTranslationX(0);
                                        screenLayout.setTranslationY(0);
                                    } else {
                                        if (shiftType == 5) {
                                            screenLayout.setTranslationX(+xShift);
                                            screenLayout.setTranslationY(0);
                                        } else {
                                            if (shiftType == 6) {
                                                screenLayout.setTranslationX(-xShift);
                                                screenLayout.setTranslationY(+yShift);
                                            } else {
                                                if (shiftType == 7) {
                                                    screenLayout.setTranslationX(0);
                                                    screenLayout.setTranslationY(+yShift);
                                                } else {
                                                    if (shiftType == 8) {
                                                        screenLayout.setTranslationX(+xShift);
                                                        screenLayout.setTranslationY(+yShift);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // On a tall screen they run column by column, so step 5 is below centre in the
                    // middle column.
                    if (shiftType == 0) {
                        screenLayout.setTranslationX(-xShift);
                        screenLayout.setTranslationY(-yShift);
                    } else {
                        if (shiftType == 1) {
                            screenLayout.setTranslationX(-xShift);
                            screenLayout.setTranslationY(0);
                        } else {
                            if (shiftType == 2) {
                                screenLayout.setTranslationX(-xShift);
                                screenLayout.setTranslationY(+yShift);
                            } else {
                                if (shiftType == 3) {
                                    screenLayout.setTranslationX(0);
                                    screenLayout.setTranslationY(-yShift);
                                } else {
                                    if (shiftType == 4) {
                                        screenLayout.setTranslationX(0);
                                        screenLayout.setTranslationY(0);
                                    } else {
                                        if (shiftType == 5) {
                                            screenLayout.setTranslationX(0);
                                            screenLayout.setTranslationY(+yShift);
                                        } else {
                                            if (shiftType == 6) {
                                                screenLayout.setTranslationX(+xShift);
                                                screenLayout.setTranslationY(-yShift);
                                            } else {
                                                if (shiftType == 7) {
                                                    screenLayout.setTranslationX(+xShift);
                                                    screenLayout.setTranslationY(0);
                                                } else {
                                                    if (shiftType == 8) {
                                                        screenLayout.setTranslationX(+xShift);
                                                        screenLayout.setTranslationY(+yShift);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // With burn-in shifting off, the layout returns to its place with 8 px side
                // padding.
                screenLayout.setTranslationX(0);
                screenLayout.setTranslationY(0);
                screenLayout.setPadding(8, 0, 8, 0);
            }

            // shrinkFonts runs 400 ms later, once the new sizes have been laid out and line counts
            // are known.
            new Handler().postDelayed(this::shrinkFonts, 400);

            if (prefs.getBoolean("talkback", false)) {
                // Speech is due on ticks at second "00" whose minute is in talkMinutes. A new
                // TextToSpeech is built for each announcement, the last one shut down, and speaks
                // from its init callback.
                if (talkMinutes.contains(minuteValue) && secondValue.equals("00")) {

                    // Spoken text is the time without seconds, "H:mm" or "h:mm a" in appLocale,
                    // with the same zone rule as the clock.
                    SimpleDateFormat timeFormat;

                    if (formatHour24) {
                        timeFormat = new SimpleDateFormat("H:mm", appLocale);
                    } else {
                        timeFormat = new SimpleDateFormat("h:mm a", appLocale);
                    }


                    if (prefs.getBoolean("GMTAuto", true) || !prefs.getBoolean("GMTtoClock", true)) {
                        timeFormat.setTimeZone(TimeZone.getDefault());
                    } else {
                        timeFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                    }
                    String ttsTime = timeFormat.format(currentDate);

                    AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The previous engine is shut down before the new one takes its place in tts.
                    if (tts != null) tts.shutdown();
                    tts = new TextToSpeech(this, status -> speak(ttsTime, status), "com.google.android.tts");

                }
            }

            // With nightControls 2 and night mode on, a fresh LightSensorListener replaces the old
            // one on every tick; with night mode off the listener is removed.
            if (prefs.getInt("nightControls", 0) == 2) {

                if (prefs.getBoolean("nightSaver", false)) {

                    sensorManager.unregisterListener(lightListener);
                    lightListener = new LightSensorListener(this);
                    sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);

                } else {
                    sensorManager.unregisterListener(lightListener);
                }
            }


        } catch (Exception ignored) {
        }

    }

    /**
     * Tap on the rotate icon. It swaps between the two saver layouts, flips orientazioneSaver and
     * moves giroTel on through 0, 1, 2, 3, 0. Starting from (true, 0), taps step through (false,
     * 1), (true, 2) and (false, 3): landscape, portrait, then both turned by 180 degrees. Fields
     * holding views from the old layout stay stale until the next tick looks them up again.
     */
    private void toggleOrientation(View view) {


        if (prefs.getBoolean("orientazioneSaver", true)) {
            setContentView(R.layout.activity_saver);
            prefs.edit().putBoolean("orientazioneSaver", false).apply();
        } else {
            setContentView(R.layout.activity_saver_land);
            prefs.edit().putBoolean("orientazioneSaver", true).apply();
        }

        if (prefs.getInt("giroTel", 0) < 3) {
            prefs.edit().putInt("giroTel", prefs.getInt("giroTel", 0) + 1).apply();
        } else {
            prefs.edit().putInt("giroTel", 0).apply();
        }

        // The label is taken from the new layout and faded in; hideOrientationText hides it 5 s
        // later.
        orientationText = findViewById(R.id.saver_orientation);
        orientationText.startAnimation(AnimationUtils.loadAnimation(ClockSaver.this, R.anim.fade_in));
        orientationText.setVisibility(View.VISIBLE);


        // Font corrections restart at 1 because the new layout may fit the digits at another size;
        // shrinkFonts lowers them again when the digits wrap.
        prefs.edit().putFloat("fixFont0", 1).apply();
        prefs.edit().putFloat("fixFont1", 1).apply();
        prefs.edit().putFloat("fixFont2", 1).apply();
        prefs.edit().putFloat("fixFont3", 1).apply();
        prefs.edit().putFloat("fixFont4", 1).apply();
        prefs.edit().putFloat("fixFont5", 1).apply();
        prefs.edit().putFloat("fixFont6", 1).apply();
        prefs.edit().putFloat("fixFont7", 1).apply();
        prefs.edit().putFloat("fixFont8", 1).apply();
        prefs.edit().putFloat("fixFont9", 1).apply();

        new Handler().postDelayed(this::hideOrientationText, 5000);

        if (prefs.getBoolean("showMeteo", false)) {

            tempText = findViewById(R.id.tempSaver);
            weatherIcon = findViewById(R.id.statusWeatherIconSaver);

            // Setting this lets the next WeatherFetcher send a request, so the new layout gets
            // fresh weather.
            prefs.edit().putBoolean("isTimeToUpdateSaver", true).apply();

            fetchWeather();

        } else {
            tempText.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
        }

        // The battery receiver is unregistered and registered again so its sticky broadcast fills
        // the new layout's battery views at once.
        if (!prefs.getBoolean("battery", false)) {
            try {
                unregisterReceiver(batteryReceiver);
                registerReceiver(batteryReceiver, batteryFilter);
            } catch (Exception ignored) {
            }

        } else {
            batteryText.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the navigation and status bars in sticky immersive mode; posted 5 s after
     * showSystemUi.
     */
    private void hideSystemUi() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    // Hide the nav bar and status bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception ignored) {
        }
    }


    /**
     * Tap on the background. It clears the hide flags so the bars show, then posts hideSystemUi
     * for 5 s later. On Android O and later the second setSystemUiVisibility replaces all flags
     * with LIGHT_NAVIGATION_BAR alone.
     */
    private void showSystemUi(View view) {

        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        }

        new Handler().postDelayed(this::hideSystemUi, 5000);

    }

    /**
     * Flips the talkback setting; the icon and speech follow it from the next applySettings tick.
     */
    private void toggleTalkback(View view) {

        if (prefs.getBoolean("talkback", false)) {
            prefs.edit().putBoolean("talkback", false).apply();
        } else {
            prefs.edit().putBoolean("talkback", true).apply();
        }

    }

    /**
     * Tap on the night icon. A manual switch turns scheduleNightMode off first, because
     * applySettings otherwise recomputes nightSaver from the schedule on every tick and would undo
     * the tap within a second. refreshClock then redraws at once instead of waiting for the
     * ticker.
     */
    private void toggleNightMode(View view) {

        if (prefs.getBoolean("scheduleNightMode", false)) {
            prefs.edit().putBoolean("scheduleNightMode", false).apply();
        }
        if (prefs.getBoolean("nightSaver", false)) {
            textAlpha = 1;
            // These alphas last only until applySettings runs and recomputes bgAlpha from numeri
            // and the font.
            bgAlpha = 0.05f;
            nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.sun2));
            prefs.edit().putBoolean("nightSaver", false).apply();
            refreshClock();
        } else {
            textAlpha = prefs.getInt("notteLum", 35) / 100.0f;
            bgAlpha = 0;
            nightIcon.setImageDrawable(getResources().getDrawable(R.drawable.moon2));
            prefs.edit().putBoolean("nightSaver", true).apply();
            refreshClock();
        }

    }

    /**
     * A vertical drag changes notteLum while this listener is installed (nightControls 1 in night
     * mode). The change is 100 times the drag distance over the shorter screen side: on a 1080 px
     * side, a 540 px drag upwards adds 50, so a start of 35 becomes 85. Results are held between
     * 15 and 100, and the floor is lifted when allow_below_15 is set.
     */
    private boolean onBrightnessTouch(View view, MotionEvent event) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int minDimension = Math.min(width, height);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                startBrightness = prefs.getInt("notteLum", 35);
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                float deltaY = dragStartY - currentY; // positive when moving up
                int deltaBrightness = (int) (100f * deltaY / minDimension);

                if (startBrightness + deltaBrightness < 15 && !prefs.getBoolean("allow_below_15", false)) {
                    prefs.edit().putInt("notteLum", 15).apply();
                } else if (startBrightness + deltaBrightness > 100) {
                    prefs.edit().putInt("notteLum", 100).apply();
                } else {
                    prefs.edit().putInt("notteLum", startBrightness + deltaBrightness).apply();
                }

                // The new brightness is applied at once through a redraw rather than at the next
                // tick.
                textAlpha = prefs.getInt("notteLum", 35) / 100.0f;
                refreshClock();

                break;
        }
        // Returning false leaves the event to the view, so the background's click listener still
        // fires.
        return false;
    }

    /**
     * Called 400 ms after each applySettings. If any digit view has wrapped onto a second line,
     * the stored fixFontN for the current font and the live sizeScale are both cut to 90%, and
     * applyLayout applies the sizes again. The stored factor compounds over ticks, 1 then 0.9 then
     * 0.81, while the text still wraps; onDreamingStarted and toggleOrientation reset it to 1.
     */
    private void shrinkFonts() {

        try {
            if (hourText.getLineCount() > 1 || minuteText.getLineCount() > 1 || secondText.getLineCount() > 1) {
                switch (prefs.getInt("font", 5)) {

                    case 0:
                        prefs.edit().putFloat("fixFont0", prefs.getFloat("fixFont0", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 1:
                        prefs.edit().putFloat("fixFont1", prefs.getFloat("fixFont1", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 2:
                        prefs.edit().putFloat("fixFont2", prefs.getFloat("fixFont2", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 3:
                        prefs.edit().putFloat("fixFont3", prefs.getFloat("fixFont3", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 4:
                        prefs.edit().putFloat("fixFont4", prefs.getFloat("fixFont4", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 5:
                        prefs.edit().putFloat("fixFont5", prefs.getFloat("fixFont5", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 6:
                        prefs.edit().putFloat("fixFont6", prefs.getFloat("fixFont6", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 7:
                        prefs.edit().putFloat("fixFont7", prefs.getFloat("fixFont7", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 8:
                        prefs.edit().putFloat("fixFont8", prefs.getFloat("fixFont8", 1) * 9.0f / 10.0f).apply();
                        break;
                    case 9:
                        prefs.edit().putFloat("fixFont9", prefs.getFloat("fixFont9", 1) * 9.0f / 10.0f).apply();
                        break;
                }
                // The live scale is cut as well, so this pass shrinks at once rather than waiting
                // for applySettings to recompute fontScale from the stored value.
                sizeScale = sizeScale * 9.0f / 10.0f;
                applyLayout();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void resetTalk() {
        canTalk = true;
    }

    /**
     * Init callback of the TextToSpeech created in onAttachedToWindow. It stores talkAvailable,
     * which applySettings uses to show or hide the talk icon: false when init fails or the
     * device's default language has missing data or no support, true otherwise.
     */
    private void onTtsInit(int status){
        if(status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                prefs.edit().putBoolean("talkAvailable", false).apply();

            } else {
                tts.setPitch(prefs.getInt("pitchTalk", 100) / 100.0f);
                tts.setSpeechRate(prefs.getInt("speedTalk", 100) / 100.0f);
                tts.setLanguage(appLocale);
                prefs.edit().putBoolean("talkAvailable", true).apply();


            }
        } else {
            prefs.edit().putBoolean("talkAvailable", false).apply();

        }
    }

    /**
     * Starts a weather update without waiting for it. It shows a notice when location permission
     * is missing, or when GPS is off and no coordinates are stored, asks the fused location client
     * for one high-accuracy fix, and with a network up starts a WeatherFetcher thread. Results
     * arrive later through prefs and partiMeteo; with no network the stored weather is shown.
     * Exceptions are printed and end the call.
     */
    private void fetchWeather(){

        checkLocationPermission();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {

          // GPS off with no stored coordinates is reported in the weather text, and the call goes
          // on anyway.
          if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              if (prefs.getFloat("lastLatitude", 0) == 0 && prefs.getFloat("lastLongitude", 0) == 0) {
                  tempText.setVisibility(View.VISIBLE);
                  tempText.setText(getResources().getString(R.string.noGPS));
                  weatherIcon.setVisibility(View.GONE);
              }
            }

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setNumUpdates(1);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);

           LocationSettingsRequest locationSettingsRequest = builder.build();


            LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);

           FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            LocationCallback locationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult){
                    List<Location> locations = locationResult.getLocations();
                    if(locations.size() !=0) {
                        Location location = locations.get(0);
                    }
                }
            };

            try {
                fusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,null);
            } catch (SecurityException ignored){

            }

            if (isNetworkAvailable()) {

                new WeatherFetcher(fusedLocationProviderClient, prefs, appLocale, handler).start();
                tempText.setVisibility(View.VISIBLE);
                weatherIcon.setVisibility(View.VISIBLE);

            } else {
                tempText.setVisibility(View.VISIBLE);
                tempText.setText(getResources().getString(R.string.noData));
                weatherIcon.setVisibility(View.GONE);
                // showWeather replaces the noData text when a stored result exists, and leaves it
                // when the stored string is empty.
                showWeather(prefs.getString("actualWeather", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Without fine location permission the weather area reads noData; fetchWeather carries on
     * after this check.
     */
    private void checkLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            tempText.setVisibility(View.VISIBLE);
            tempText.setText(getResources().getString(R.string.noData));
            weatherIcon.setVisibility(View.GONE);
       }

    }

    /**
     * Draws weather from a stored JSON string: the first entry of "weather" gives the icon code
     * and "main.temp" the temperature. Codes map to an index 0 to 17 and then to a drawable. From
     * 4 upwards each day/night pair shares one drawable, except 10 and 11. An unknown code leaves
     * the index at -1 and the icon unchanged, and an empty string shows noData.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showWeather(String jsonWeatherResult) {


        if (!jsonWeatherResult.equals("")) {

            try {

                tempText.setVisibility(View.VISIBLE);
                weatherIcon.setVisibility(View.VISIBLE);

                int weatherCodeSaver = -1;

                JSONObject jsonRootObject = new JSONObject(jsonWeatherResult);
                JSONObject jsonObjectMain = jsonRootObject.getJSONObject("main");
                JSONArray jsonArrayWeather = jsonRootObject.getJSONArray("weather");
                JSONObject jsonObjectWeather = jsonArrayWeather.getJSONObject(0);
                String iconCode = jsonObjectWeather.getString("icon");

                // MeteoDesign picks the ic_ set, tinted with the clock colour at 40 or 50 units;
                // otherwise the w set on a transparent background at 50 or 70 units. The smaller
                // size is used while orientazioneSaver is true.
                if (prefs.getBoolean("MeteoDesign", false)) {
                    switch (iconCode) {

                        case "01d":
                            weatherCodeSaver = 0;
                            break;
                        case "01n":
                            weatherCodeSaver = 1;
                            break;
                        case "02d":
                            weatherCodeSaver = 2;
                            break;
                        case "02n":
                            weatherCodeSaver = 3;
                            break;
                        case "03d":
                            weatherCodeSaver = 4;
                            break;
                        case "03n":
                            weatherCodeSaver = 5;
                            break;
                        case "04d":
                            weatherCodeSaver = 6;
                            break;
                        case "04n":
                            weatherCodeSaver = 7;
                            break;
                        case "09d":
                            weatherCodeSaver = 8;
                            break;
                        case "09n":
                            weatherCodeSaver = 9;
                            break;
                        case "10d":
                            weatherCodeSaver = 10;
                            break;
                        case "10n":
                            weatherCodeSaver = 11;
                            break;
                        case "11d":
                            weatherCodeSaver = 12;
                            break;
                        case "11n":
                            weatherCodeSaver = 13;
                            break;
                        case "13d":
                            weatherCodeSaver = 14;
                            break;
                        case "13n":
                            weatherCodeSaver = 15;
                            break;
                        case "50d":
                            weatherCodeSaver = 16;
                            break;
                        case "50n":
                            weatherCodeSaver = 17;
                            break;


                    }

                    switch (weatherCodeSaver) {


                        case 0:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_01d));

                            break;
                        case 1:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_01n));

                            break;
                        case 2:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_02d));

                            break;
                        case 3:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_02n));

                            break;
                        case 4:
                        case 5:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_03d));

                            break;

                        case 6:
                        case 7:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_04d));

                            break;

                        case 8:
                        case 9:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_09d));

                            break;

                        case 10:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_10d));

                            break;

                        case 11:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_10n));

                            break;

                        case 12:
                        case 13:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_11d));

                            break;

                        case 14:
                        case 15:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_13d));

                            break;

                        case 16:
                        case 17:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_50d));


                    }

                    weatherIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));

                    if (prefs.getBoolean("orientazioneSaver", true)) {

                        weatherIcon.getLayoutParams().height = (int) (density * 40);
                        weatherIcon.getLayoutParams().width = (int) (density * 40);

                    } else {
                        weatherIcon.getLayoutParams().height = (int) (density * 50);
                        weatherIcon.getLayoutParams().width = (int) (density * 50);
                    }
                } else {
                    switch (iconCode) {

                        case "01d":
                            weatherCodeSaver = 0;
                            break;
                        case "01n":
                            weatherCodeSaver = 1;
                            break;
                        case "02d":
                            weatherCodeSaver = 2;
                            break;
                        case "02n":
                            weatherCodeSaver = 3;
                            break;
                        case "03d":
                            weatherCodeSaver = 4;
                            break;
                        case "03n":
                            weatherCodeSaver = 5;
                            break;
                        case "04d":
                            weatherCodeSaver = 6;
                            break;
                        case "04n":
                            weatherCodeSaver = 7;
                            break;
                        case "09d":
                            weatherCodeSaver = 8;
                            break;
                        case "09n":
                            weatherCodeSaver = 9;
                            break;
                        case "10d":
                            weatherCodeSaver = 10;
                            break;
                        case "10n":
                            weatherCodeSaver = 11;
                            break;
                        case "11d":
                            weatherCodeSaver = 12;
                            break;
                        case "11n":
                            weatherCodeSaver = 13;
                            break;
                        case "13d":
                            weatherCodeSaver = 14;
                            break;
                        case "13n":
                            weatherCodeSaver = 15;
                            break;
                        case "50d":
                            weatherCodeSaver = 16;
                            break;
                        case "50n":
                            weatherCodeSaver = 17;
                            break;


                    }


                    switch (weatherCodeSaver) {


                        case 0:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w01d));

                            break;
                        case 1:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w01n));

                            break;
                        case 2:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w02d));

                            break;
                        case 3:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w02n));

                            break;
                        case 4:
                        case 5:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w03d));

                            break;

                        case 6:
                        case 7:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w04d));

                            break;

                        case 8:
                        case 9:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w09d));

                            break;

                        case 10:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w10d));

                            break;

                        case 11:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w10n));

                            break;

                        case 12:
                        case 13:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w11d));

                            break;

                        case 14:
                        case 15:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w13d));

                            break;

                        case 16:
                        case 17:

                            weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.w50d));

                            break;


                    }

                    weatherIcon.setBackgroundColor(Color.TRANSPARENT);

                    if (prefs.getBoolean("orientazioneSaver", true)) {

                        weatherIcon.getLayoutParams().height = (int) (density * 50);
                        weatherIcon.getLayoutParams().width = (int) (density * 50);

                    } else {
                        weatherIcon.getLayoutParams().height = (int) (density * 70);
                        weatherIcon.getLayoutParams().width = (int) (density * 70);
                    }
                }


                // The request asks for metric units, so temp is in Celsius; Fahrenheit is c * 1.8
                // + 32, so 20 gives 68.
                String currentTemp = jsonObjectMain.getString("temp");

                tempText.setVisibility(View.VISIBLE);
                if (prefs.getBoolean("Celsius", true)) {
                    tempText.setText(String.format(getResources().getString(R.string.Ce), (Double.parseDouble(currentTemp))));
                } else {
                    tempText.setText(String.format(getResources().getString(R.string.Fa), (((Double.parseDouble(currentTemp)) * 1.8) + 32)));
                }


            } catch (JSONException e) {
                // Malformed JSON leaves the icon and text as they were, apart from the visibility
                // already set above.
                e.printStackTrace();
            }

        } else {
            tempText.setVisibility(View.VISIBLE);
            tempText.setText(getResources().getString(R.string.noData));
        }

    }

    /**
     * Posts applySettings to the main looper, because the ticker thread calls this and views may
     * only be changed on the main thread.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    private void refreshClock() {

        mainHandler.post(this::applySettings);

    }


    /**
     * One-time set-up when the dream's window appears: locale and resources, date formats, the
     * layout chosen by orientazioneSaver, full-screen flags, receivers, speech minutes and the
     * first TextToSpeech. DreamService calls it before onDreamingStarted, which uses prefs and
     * starts the ticker that reads these fields.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());


        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        // Index 0 uses the device's language and the others set a fixed language code; appLocale
        // then drives the date formats, speech and the weather request language.
        switch (prefs.getInt("language", 0)) {
            case 0: // default
                conf.setLocale(new Locale(Locale.getDefault().getLanguage()));
                appLocale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1: // English
                conf.setLocale(new Locale("en"));
                appLocale = new Locale("en");
                break;
            case 2: // German
                conf.setLocale(new Locale("de"));
                appLocale = new Locale("de");
                break;
            case 3: // Spanish
                conf.setLocale(new Locale("es"));
                appLocale = new Locale("es");
                break;
            case 4: // French
                conf.setLocale(new Locale("fr"));
                appLocale = new Locale("fr");
                break;
            case 5: // Italian
                conf.setLocale(new Locale("it"));
                appLocale = new Locale("it");
                break;
            case 6: // Portuguese
                conf.setLocale(new Locale("pt"));
                appLocale = new Locale("pt");
                break;
            case 7: // Russian
                conf.setLocale(new Locale("ru"));
                appLocale = new Locale("ru");
                break;
            case 8: // Turkish
                conf.setLocale(new Locale("tr"));
                appLocale = new Locale("tr");
                break;

            case 9: // Japanese
                conf.setLocale(new Locale("ja"));
                appLocale = new Locale("ja");
                break;
            case 10: // Dutch
                conf.setLocale(new Locale("nl"));
                appLocale = new Locale("nl");
                break;
            case 11: // Polish
                conf.setLocale(new Locale("pl"));
                appLocale = new Locale("pl");
                break;
            case 12: // Indonesian
                conf.setLocale(new Locale("in"));
                appLocale = new Locale("in");
                break;
            case 13: // Persian
                conf.setLocale(new Locale("fa"));
                appLocale = new Locale("fa");
                break;

            case 14: // Arabic
                conf.setLocale(new Locale("ar"));
                appLocale = new Locale("ar");
                break;

        }
        // Updating the configuration makes getString and the layouts return the chosen language's
        // resources from here on.
        getResources().updateConfiguration(conf, dm);
        setContentView(R.layout.activity_main);
        fullDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, appLocale);
        // dayExtendedDate and monthExtendedDate pick full or short names, and zeroDate two-digit
        // or plain day and month numbers.
        if (prefs.getBoolean("dayExtendedDate", false)) {
            dayFormat = new SimpleDateFormat("EEEE - ", appLocale);
        } else {
            dayFormat = new SimpleDateFormat("EEE - ", appLocale);
        }
        if (prefs.getBoolean("zeroDate", true)) {
            dayOfMonthFormat = new SimpleDateFormat("dd", appLocale);
            monthNumFormat = new SimpleDateFormat("MM", appLocale);
        } else {
            dayOfMonthFormat = new SimpleDateFormat("d", appLocale);
            monthNumFormat = new SimpleDateFormat("M", appLocale);
        }


        if (prefs.getBoolean("monthExtendedDate", false)) {
            monthFormat = new SimpleDateFormat("MMMM", appLocale);
        } else {
            monthFormat = new SimpleDateFormat("MMM", appLocale);
        }
        yearFormat = new SimpleDateFormat("yyyy", appLocale);
        shortDayFormat = new SimpleDateFormat("EEE", appLocale);
        longDayFormat = new SimpleDateFormat("EEEE", appLocale);
        amPmFormat = new SimpleDateFormat("a", appLocale);

        rotateLayout = findViewById(R.id.SaverLayout);
        bigContainer = findViewById(R.id.bigContainer);

        // The saver layout replaces activity_main; applySettings looks up every view again in
        // whichever layout is current.
        if (prefs.getBoolean("orientazioneSaver", true)) {
            setContentView(R.layout.activity_saver_land);
        } else {
            setContentView(R.layout.activity_saver);
        }
        // An interactive dream passes touches to the views instead of ending, which the icon taps
        // and drag-to-dim need.
        setInteractive(true);
        setFullscreen(true);


        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // Hide the nav bar and status bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        // Keeps the display on for as long as the dream window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        orientationText = findViewById(R.id.saver_orientation);
        orientationText.setVisibility(View.INVISIBLE);
        tempText = findViewById(R.id.tempSaver);

        weatherIcon = findViewById(R.id.statusWeatherIconSaver);

        // Task success listeners from the location client run on the main thread, which hands
        // onLocation and its HTTP request to a new thread. This policy lifts StrictMode's checks
        // on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Check network change
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers are created here but registered only when their feature is enabled:
        // network for showMeteo and battery unless "battery" hides it.
        networkReceiver = new NetworkReceiver();

        batteryReceiver = new BatteryReceiver();
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        if (prefs.getBoolean("showMeteo", false)) {
            // Lets the first WeatherFetcher of this session send a request.
            prefs.edit().putBoolean("isTimeToUpdateSaver", true).apply();

            try {
                registerReceiver(networkReceiver, filter);
            } catch (Exception ignored) {

            }

        } else {
            tempText.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
        }

        // minTalk 30 gives "00", "30" and "60"; minTalk 15 gives "00", "15", "30", "45" and "60".
        // The loop stops once i reaches 60 or more, so the last entry matches no minute.
        talkMinutes = new ArrayList<>();
        talkMinutes.add("00");
        for (int i = 0; i < 60; ) {
            i += prefs.getInt("minTalk", 30);
            talkMinutes.add(String.format(appLocale, "%02d", i));
        }

        batteryText = findViewById(R.id.batteryPercentage);
        batteryIcon = findViewById(R.id.battery);


        if (prefs.getBoolean("battery", false)) {
            batteryText.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
        } else {
            batteryText.setVisibility(View.VISIBLE);
            batteryIcon.setVisibility(View.VISIBLE);

            try {
                registerReceiver(batteryReceiver, batteryFilter);
            } catch (Exception ignored) {

            }
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // First engine, used only so onTtsInit can record whether speech is available;
        // announcements create their own engines.
        tts = new TextToSpeech(this, this::onTtsInit, "com.google.android.tts");


    }

    /**
     * Runs once dreaming begins. It resets the font corrections, loads the colour and density,
     * then starts the ticker. mainHandler is created before ticker.start() because the first
     * refreshClock posts through it.
     */
    @Override
    public void onDreamingStarted() {

        super.onDreamingStarted();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        prefs.edit().putFloat("fixFont0", 1).apply();
        prefs.edit().putFloat("fixFont1", 1).apply();
        prefs.edit().putFloat("fixFont2", 1).apply();
        prefs.edit().putFloat("fixFont3", 1).apply();
        prefs.edit().putFloat("fixFont4", 1).apply();
        prefs.edit().putFloat("fixFont5", 1).apply();
        prefs.edit().putFloat("fixFont6", 1).apply();
        prefs.edit().putFloat("fixFont7", 1).apply();
        prefs.edit().putFloat("fixFont8", 1).apply();
        prefs.edit().putFloat("fixFont9", 1).apply();

        colorIndex = prefs.getInt("color", 0);
        if (colorIndex == 7) {
            // Only the RGB bits are kept, so a stored 0xFF123456 becomes "#123456"; manualColor
            // gets a "#" added when it is missing.
            colorHexes[7] = String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED));
        }
        if (colorIndex == 8) {
            if (Objects.requireNonNull(prefs.getString("manualColor", "000000")).contains("#")) {
                colorHexes[8] = prefs.getString("manualColor", "000000");
            } else {
                colorHexes[8] = "#" + prefs.getString("manualColor", "000000");
            }
        }

        density = Resources.getSystem().getDisplayMetrics().density;

        ticker = new Thread(new ClockTicker());
        mainHandler = new Handler(Looper.getMainLooper());
        ticker.start();

    }

    /**
     * Loop run by the ticker thread: one refreshClock, then a 1 s sleep, until interrupted.
     * Thread.sleep clears the interrupted flag when it throws, so the catch sets it again to make
     * the while test end the loop. Each pass takes 1 s plus the posting time, so ticks are not
     * aligned to clock seconds.
     */
    private class ClockTicker implements Runnable {

        @Override
        public void run() {
            while (!ticker.isInterrupted()) {
                refreshClock();
                try {
                    Thread.sleep(1000);
                } catch (
                        InterruptedException e) {
                    ticker.interrupt();
                }
            }
        }
    }

    /**
     * Stops speech, ends the ticker, lets go of the light sensor and unregisters both receivers.
     * Each unregister has its own try because either receiver may never have been registered
     * (battery hidden or weather off), and unregistering such a receiver throws.
     */
    @Override
    public void onDreamingStopped() {
        if (tts != null){
            tts.stop();
            tts.shutdown();
        }
        // Clears anything still queued on the handler shared with WeatherFetcher; mainHandler and
        // the other new Handler() posts are separate queues.
        handler.removeCallbacksAndMessages(null);
        // Ends the ClockTicker loop; a tick already posted to the main thread can still run after
        // this.
        ticker.interrupt();
        sensorManager.unregisterListener(lightListener);
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }

    }

    /**
     * Gets a position and the current weather without touching any view. Results go only to prefs
     * (actualWeather, partiMeteo and the last coordinates), which applySettings reads on the main
     * thread. A new instance is made for each fetch, so weatherJson starts as null and stays null
     * unless this instance made a request. The service's address is the "weatherServer" setting.
     */
    static class WeatherFetcher {
        private final Handler handler;
        private final SharedPreferences prefs;
        private final FusedLocationProviderClient locationClient;
        private final Locale appLocale;
        /**
         * Last fix taken by onLocation; weatherJson is the JSON from this instance's request, or
         * null when none was sent.
         */
        private double latitude;
        private double longitude;
        private String weatherJson;

        WeatherFetcher(FusedLocationProviderClient locationClient, SharedPreferences prefs, Locale appLocale, Handler handler) {

            this.locationClient = locationClient;
            this.prefs = prefs;
            this.appLocale = appLocale;
            this.handler = handler;

        }

        /**
         * With autoPosition on, the last known location is fetched and onLocation runs on another
         * new thread once the task succeeds. Otherwise stored non-zero coordinates are used, and a
         * request is sent only when isConnected and isTimeToUpdateSaver are both true; the flag is
         * cleared afterwards, so later calls reuse actualWeather. With no coordinates,
         * actualWeather is emptied so the next tick shows noData.
         */
        @SuppressLint("MissingPermission")
        private void loadWeather() {

            if (prefs.getBoolean("autoPosition", true)) {

                Task<Location> locationTask = locationClient.getLastLocation();
                // Only a success listener is attached, so a failed location task stores nothing.
                locationTask.addOnSuccessListener(location -> new Thread(() -> onLocation(location)).start());

            } else {

                if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {

                    if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdateSaver", true)) {
                        // Coordinates are the stored floats, units=metric gives Celsius, and lang
                        // is the app's language code.
                        weatherJson = requestWeather(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                                prefs.getFloat("lastLatitude", 0) + "&lon=" + prefs.getFloat("lastLongitude", 0) + "&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID&lang=" + appLocale.getLanguage());

                        prefs.edit().putBoolean("isTimeToUpdateSaver", false).apply();
                    }

                    // With no request sent, weatherJson is still null and nothing is stored or
                    // flagged.
                    if (weatherJson != null) {
                        prefs.edit().putString("actualWeather", weatherJson).apply();
                        prefs.edit().putBoolean("partiMeteo", true).apply();

                    }

                } else {
                    prefs.edit().putString("actualWeather", "").apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }
            }
        }

        private void requestWeatherAsync(String requestUrl) {
            requestWeather(requestUrl);
        }

        /**
         * Blocking GET of the given URL on the calling thread, with 2 s limits for connecting and
         * for reading. Lines are joined with their line breaks dropped, which JSON parsing does
         * not need. On any IOException, including the one getInputStream throws for HTTP error
         * codes, the stored actualWeather is returned, so a failure keeps the last result instead
         * of giving null.
         */
        private String requestWeather(String requestUrl) {

            Runnable taskWeather = () -> requestWeatherAsync(requestUrl);
            HttpURLConnection httpURLConnection = null;
            try {

                // Empties the shared handler's queue before each request.
                handler.removeCallbacksAndMessages(null);

                URL url = new URL(requestUrl);

                // Attempt to establish a connection
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(2000); // Connection timeout in milliseconds
                httpURLConnection.setReadTimeout(2000);    // Read timeout in milliseconds

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((inputStream)));
                StringBuilder stringBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputLine);
                bufferedReader.close();
                httpURLConnection.disconnect();

                return stringBuilder.toString();

            } catch (IOException e) {
                if (httpURLConnection != null) httpURLConnection.disconnect();
                // Retrieve previously saved value if the connection fails
                return prefs.getString("actualWeather", "");
            }
        }

        /**
         * Runs on its own thread with the result of getLastLocation, which can be null. A real fix
         * is saved as lastLatitude and lastLongitude floats before any request, so later calls
         * with autoPosition off or a null fix can reuse it.
         */
        private void onLocation(Location location) {

            if (location != null) {

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                prefs.edit().putFloat("lastLatitude", (float) latitude).apply();
                prefs.edit().putFloat("lastLongitude", (float) longitude).apply();

                // Same gate as the manual path: connected and due, and the flag is cleared after
                // one request.
                if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdateSaver", true)) {

                    weatherJson = requestWeather(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                            latitude + "&lon=" + longitude + "&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID&lang=" + appLocale.getLanguage());
                    prefs.edit().putBoolean("isTimeToUpdateSaver", false).apply();
                }

                // A fix at exactly 0 latitude or 0 longitude is not stored as weather, in line
                // with the rule that 0 means no saved coordinate.
                if (weatherJson != null && latitude != 0 && longitude != 0) {
                    prefs.edit().putString("actualWeather", weatherJson).apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }

            } else {


                // With no fix, the saved coordinates are used in the same way as in loadWeather's
                // manual path.
                if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {

                    if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdateSaver", true)) {
                        weatherJson = requestWeather(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                                prefs.getFloat("lastLatitude", 0) + "&lon=" + prefs.getFloat("lastLongitude", 0) + "&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID&lang=" + appLocale.getLanguage());
                        prefs.edit().putBoolean("isTimeToUpdateSaver", false).apply();
                    }

                    if (weatherJson != null) {
                        prefs.edit().putString("actualWeather", weatherJson).apply();
                        prefs.edit().putBoolean("partiMeteo", true).apply();

                    } else if (!Objects.equals(prefs.getString("actualWeather", ""), "")) {
                        prefs.edit().putBoolean("partiMeteo", true).apply();
                    }

                } else {
                    // No fix and nothing stored: empty weather makes the next tick show noData.
                    prefs.edit().putString("actualWeather", "").apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }
            }
        }

        /**
         * Runs loadWeather on a new thread, so the blocking request in the manual-position path
         * stays off the caller's thread.
         */
        public void start() {

            Thread thread = new Thread() {
                @Override
                public void run() {
                    loadWeather();
                }
            };
            thread.start();
        }
    }
}
