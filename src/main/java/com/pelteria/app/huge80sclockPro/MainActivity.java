package com.pelteria.app.huge80sclockPro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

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

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsLogger;

/**
 * Plain framework Activity; the dialogs use the androidx AlertDialog with the preferences theme.
 * Almost every setting is read from prefs again on each tick, so changes written elsewhere into
 * the same preferences show up within a second without a restart.
 */
public class MainActivity extends Activity {

    /**
     * Default shared preferences, used both for user settings and as a mailbox between the UI
     * thread and the weather threads; the background code writes with apply(), which returns
     * before the write reaches disk.
     */
    SharedPreferences prefs; //Shared Preferences

    private TextView batteryText, dateText, dayText, amPmText, alarmText, minuteTextView, secondTextView, tempText, shadowHourText, shadowSeparatorText, shadowMinuteText, shadowSecondText, hourTextView, separatorTextView;
    private FlipClock flipHour, flipMinute, flipSecond;
    private ImageView batteryIcon, alarmIcon, prefButton, floatingButton, nightButton, calendarButton, lightButton, alarmButton, weatherIconView;
    private LinearLayout alarmLayout, minuteLayout, minuteBackLayout, weatherLayout;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private SensorEventListener lightListener;
    private RelativeLayout rootLayout, backgroundLayout;
    private ProgressBar progressBar;

    /**
     * Static, so there is one ticker for all instances of this activity; onResume starts a new
     * thread only when this is null or the previous thread has died, and onStop and openSettings
     * end it by interrupting it.
     */
    private static Thread tickThread;

    private boolean hasFlash;
    /**
     * Alpha applied to every clock view and icon: 1 by day, notteLum/100 in night mode (35 gives
     * 0.35), or one of the light-sensor levels set by BrightnessSensorListener.
     */
    float nightAlpha;
    /**
     * Alpha of the dim "88" ghost digits behind the real ones; onResume sets 0.1, 0.05 for a black
     * custom color, or 0 to hide them.
     */
    private float shadowAlpha;
    /**
     * Time in milliseconds of the latest ACTION_DOWN; it is compared with the previous tap stored
     * under "time_tap" to detect a double tap.
     */
    private long lastTapTime;
    /**
     * statusBarHeight comes from the system dimension and is forced to 0 on screens with a display
     * cutout; brightnessAtTouch holds notteLum at the start of a drag so the drag offset is added
     * to a fixed base.
     */
    private int statusBarHeight = 0, screenWidth, screenHeight, brightnessAtTouch;
    private float touchStartY, density;
    private Handler handler;
    private Locale appLocale;
    private String weekdayText, dayOfMonthText, monthNumberText, monthNameText, yearText, dateSeparator, dateStyleText, fullDateText;
    /**
     * Blink state of the separator; applyClockLayout flips it on each call, so with one layout per
     * tick the separator is shown on one second and hidden on the next.
     */
    private boolean separatorVisible = true;
    /**
     * Previous hour, minute and second strings handed to the flip views as their old value before
     * the new one is set; they start at "00".
     */
    private String lastSecond = "00", lastMinute = "00", lastHour = "00";
    private String hourText, separatorText, minuteText, secondText;
    /**
     * fullscreenLayout is true when the real display is larger than the app area, meaning system
     * bars take space; ttsReady blocks a second announcement for 1.5 seconds after one is spoken.
     */
    private boolean fullscreenLayout = true, ttsReady = true;
    private Date now;
    private String dayNameText;
    private String amPmString;
    private float fontScale, sizeScale, otherSizeScale, secondsSizeScale;
    private Typeface digitTypeface;
    private int colorIndex;
    private Configuration configuration;
    Intent settingsIntent;
    private AlarmManager alarmManager;
    private TextToSpeech tts;
    private float clockSize;
    private static Camera flashCamera = null;
    private CameraManager cameraManager;
    private String cameraId;
    private boolean floatingButtonsShown;
    boolean settingsOpening;
    private IntentFilter connectivityFilter;
    private ConnectivityReceiver connectivityReceiver;
    private AlertDialog autoKillDialog;
    private AlarmManager.AlarmClockInfo nextAlarmInfo;
    /**
     * Indexed by the "separatorDate" setting, so the stored value must be 0, 1 or 2.
     */
    private final String[] dateSeparators = {"/", ".", " "};
    /**
     * Picked with index GMT + 12, where the "GMT" setting runs from -12 to 12; the list runs from
     * +12 down to -12, so a stored 3 selects index 15, "GMT-3:00", and a stored 0 selects
     * "GMT+0:00". All offsets are whole hours.
     */
    private final String[] gmtZones = {"GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00", "GMT+8:00", "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00", "GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT+0:00", "GMT-1:00", "GMT-2:00", "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00", "GMT-7:00", "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00", "GMT-12:00"};
    /**
     * A US number format, so eightyEight and eight hold ASCII digits whatever the app language is.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Text of the ghost digits; the first-run code compares it with "88" to decide the "numeri"
     * setting.
     */
    private final String eightyEight = numberFormat.format(88); //88;
    private final String eight = numberFormat.format(8); //8;
    /**
     * Layout weights for the landscape hour view: weight 3 for a single-digit hour shown without a
     * leading zero, weight 5 for two digits, each against the row's other children.
     */
    private final LinearLayout.LayoutParams narrowHourParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f);
    private final LinearLayout.LayoutParams hourParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f);
    /**
     * One shared params object: setMarginStart and setMargins in applyClockLayout change the
     * margins of every view that holds this same instance.
     */
    private final LinearLayout.LayoutParams wrapLinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Params for the flip seconds view in horizontal portrait; the rules are added again on each
     * layout call to this same object.
     */
    private final RelativeLayout.LayoutParams flipParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Params of the root layout whose top margin is switched between 0 and statusBarHeight as the
     * status bar is hidden or shown.
     */
    private final RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * locationProviderEnabled records whether the device lists a GPS provider at all;
     * ConnectivityReceiver sets it and refreshLocationWeather reads it.
     */
    private boolean locationProviderEnabled = true, use24Hour, blinkSeparator;
    /**
     * The hour, separator, minute and second formats are rebuilt on each tick in updateClock; the
     * date part formats are built in onResume from the date settings.
     */
    private SimpleDateFormat hourFormat, separatorFormat, minuteFormat, secondFormat, weekdayLongFormat, dayOfMonthFormat, monthNumberFormat, monthNameFormat, yearFormat, weekdayShortFormat, weekdayFullFormat, amPmFormat;
    /**
     * Fixed 24-hour US formats used by the night schedule: hourMinuteFormat24 parses stored values
     * such as "7:00" or "23:00", and the others pull the hour, minute or second back out as two
     * digits for comparison.
     */
    private final SimpleDateFormat hourFormat24 = new SimpleDateFormat("HH", Locale.US);
    private final SimpleDateFormat minuteFormat24 = new SimpleDateFormat("mm", Locale.US);
    private final SimpleDateFormat secondFormat24 = new SimpleDateFormat("ss", Locale.US);
    private final SimpleDateFormat hourMinuteFormat24 = new SimpleDateFormat("HH:mm", Locale.US);
    private DateFormat defaultDateFormat;

    /**
     * Minute strings at which the time is spoken, built in onResume from the "minTalk" step.
     */
    private ArrayList<String> talkbackMinutes;

    /**
     * Objects from the last current-weather JSON; parseCurrentWeather fills them on the UI thread
     * and its runnable reads them later on the same thread.
     */
    private JSONObject currentWeatherJson, mainWeatherJson, sysJson, windJson;

    /**
     * Static so the values outlive this instance; they are filled from the current-weather JSON by
     * parseCurrentWeather and its runnable.
     */
    static long sunriseTime, sunsetTime;
    static String currentTemp, feelsLikeTemp, currentPressure, currentHumidity, cloudCover, currentVisibility, windSpeed, windDegrees, rainLastHour, locationName, weatherIcon = "", weatherDescription;
    /**
     * 100 slots per field for the hourly view, filled by parseHourlyForecast in order: the older
     * history rows, the newer history rows minus their last one, then 48 forecast rows.
     */
    static final long[] hourlyTimes = new long[100];
    static final String[] hourlyTemps = new String[100], hourlyFeelsLike = new String[100], hourlyPressures = new String[100], hourlyHumidities = new String[100], hourlyClouds = new String[100], hourlyVisibilities = new String[100], hourlyDescriptions = new String[100], hourlyIcons = new String[100], hourlyWindSpeeds = new String[100], hourlyWindDegrees = new String[100], hourlyPops = new String[100], hourlyUvIndexes = new String[100], hourlyRains = new String[100];

    /**
     * Clock colors indexed by the "color" setting; slots 7 and 8 are overwritten in onResume with
     * the custom picker color and the manually typed hex color.
     */
    private static final String[] colorHexes = {"#FF0000", "#00FF00", "#FFFF00", "#0000FF", "#FF00FF", "#FFFFFF", "#00BCD4", "#FF0000", "#FF0000"};
    /**
     * Body of the ticker thread: it posts one clock update to the UI thread and sleeps one second,
     * until the thread is interrupted.
     */
    class ClockTickRunnable implements Runnable {

        @Override
        public void run() {
            while (!tickThread.isInterrupted()) {
                updateClockOnUiThread();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupted status when it throws, so the flag is
                    // set again here; without it the while test would stay true and the loop would
                    // keep ticking after onStop.
                    tickThread.interrupt();
                }
            }
        }
    }

    /**
     * Reacts to connectivity changes: it records "isConnected" in prefs and, when weather is
     * shown, either refreshes weather from GPS or stored coordinates, or re-renders the cached
     * JSON when offline.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The flag is written first because the branches below and CurrentWeatherLoader read
            // it back from prefs rather than from this test.
            if (isNetworkConnected()) {
                prefs.edit().putBoolean("isConnected", true).apply();
            } else {
                prefs.edit().putBoolean("isConnected", false).apply();
            }
            if (prefs.getBoolean("showMeteo", false)) {
                if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (prefs.getBoolean("isConnected", false)) {
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = lm.getAllProviders();
                        // True when the device has a GPS provider, enabled or not; the enabled
                        // state is checked just below.
                        locationProviderEnabled = providers.contains(LocationManager.GPS_PROVIDER);
                        if (locationProviderEnabled) {
                            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                prefs.edit().putBoolean("noGPS", false).apply();
                                refreshLocationWeather();
                            } else {
                                prefs.edit().putBoolean("noGPS", true).apply();
                                // A stored coordinate of 0 is the default of getFloat, so either
                                // being 0 counts as no known position and the "no GPS" message is
                                // shown instead.
                                if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {
                                    refreshLocationWeather();
                                } else {
                                    tempText.setVisibility(View.VISIBLE);
                                    tempText.setText(getResources().getString(R.string.noGPS));
                                    weatherIconView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Devices without a GPS provider still refresh, and
                            // refreshLocationWeather falls back to the stored coordinates there.
                            refreshLocationWeather();
                        }

                    } else {
                        // Offline: the last stored response, if any, is rendered again so the
                        // temperature stays on screen.
                        if (!Objects.equals(prefs.getString("actualWeather", ""), "")) {
                            parseCurrentWeather(Objects.requireNonNull(prefs.getString("actualWeather", "")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Animation listener that starts settingsIntent when the animation ends; it reads the outer
     * field at that moment, so settingsIntent must be set before the animation finishes.
     */
    public class DelayedLaunchListener implements Animation.AnimationListener {

        Activity act;

        public DelayedLaunchListener(Activity activity) {
            this.act = activity;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            act.startActivity(settingsIntent);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Updates the battery percentage and icon and enforces the auto-close setting; onResume
     * registers this one receiver for battery-changed, power-connected and power-disconnected
     * broadcasts.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onReceive(Context c, Intent intent) {
            // Level comes from the broadcast itself, with 0 when the extra is absent.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryText.setText(String.format(getResources().getString(R.string.perc), level));
            // Registering with a null receiver returns the current sticky battery intent, which
            // supplies the plug state whatever broadcast arrived.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            // Icon thresholds: level 20 picks the 20 icon, 60 the 80 icon, 90 the full icon;
            // charging selects the charging variants of the same four steps.
            if (isCharging) {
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
            // Only intents carrying a battery scale extra reach the auto-close logic; intents
            // without it read -1 and skip it.
            if (scale > 0) {
                // Auto-close: autoKill is a percentage threshold, 0 meaning off. With autoKill 15
                // and the level at 14 while unplugged, the first pass closes the app and sets
                // justClosedAutoKill; on the next pass that flag makes it show the dialog instead
                // of closing again.
                if (prefs.getInt("autoKill", 0) > 0 && level <= prefs.getInt("autoKill", 0) && !isCharging) {
                    if (!prefs.getBoolean("justClosedAutoKill", false) && !prefs.getBoolean("autoKillDialogIsShowing", false)) {
                        prefs.edit().putBoolean("justClosedAutoKill", true).apply();
                        finishAffinity();
                    } else {
                        // autoKillDialogIsShowing keeps repeated broadcasts from stacking dialogs;
                        // onCreate clears it so a dialog can appear after a restart.
                        if (!prefs.getBoolean("autoKillDialogIsShowing", false)) {
                            autoKillDialog = new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme).create();
                            autoKillDialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                            autoKillDialog.setMessage(String.format(getResources().getString(R.string.just_killed), prefs.getInt("autoKill", 0)));
                            // "Kill app" records that a close happened and closes every activity
                            // of the task.
                            autoKillDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.kill_app), (dialog, which) -> {
                                prefs.edit().putBoolean("autoKillDialogIsShowing", false).apply();
                                prefs.edit().putBoolean("justClosedAutoKill", true).apply();
                                dialog.dismiss();
                                finishAffinity();
                            });
                            // The negative button turns the feature off by setting the threshold
                            // to 0, which makes later broadcasts take the reset branch below.
                            autoKillDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.turn_off_auto_kill), (dialog2, which) -> prefs.edit().putInt("autoKill", 0).apply());
                            autoKillDialog.setCancelable(false);
                            // The dialog is shown only on an activity that is not finishing.
                            if (!isFinishing()) {
                                if (!prefs.getBoolean("autoKillDialogIsShowing", false)) {
                                    prefs.edit().putBoolean("autoKillDialogIsShowing", true).apply();
                                    prefs.edit().putBoolean("justClosedAutoKill", false).apply();
                                    autoKillDialog.show();
                                }
                            }
                        }
                    }
                } else {
                    // Charging or above the threshold: any open dialog is closed and both flags
                    // cleared, so the next drop below the threshold closes the app directly again.
                    if (autoKillDialog != null) {
                        autoKillDialog.dismiss();
                    }
                    prefs.edit().putBoolean("justClosedAutoKill", false).apply();
                    prefs.edit().putBoolean("autoKillDialogIsShowing", false).apply();
                }
            }
        }
    };

    /**
     * Runs once the window is attached, which is when the root window insets are available; it
     * measures the status bar and applies the same system-bar mode and margin as onResume.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looks up the platform's status_bar_height dimension by name; it stays 0 when the
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Screens with a display cutout get statusBarHeight 0, which turns off the top-margin
            // adjustments below and elsewhere.
            DisplayCutout dc = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (dc != null && dc.getBoundingRects().size() > 0) {
                if (dc.getBoundingRects().get(0).height() > 0) {
                    statusBarHeight = 0;
                }
            }
        }
        // In landscape the minute rows move up by half the status bar, with integer division: 63
        // px gives 31 px.
        if (screenWidth > screenHeight) {
            minuteLayout.setTranslationY(-(statusBarHeight / 2));
            minuteBackLayout.setTranslationY(-(statusBarHeight / 2));
        }
        // "status" keeps the status bar visible, so the content is not shifted; otherwise the bar
        // is hidden and a top margin equal to its height keeps the content at the same place.
        if (prefs.getBoolean("status", false)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (statusBarHeight > 0) {
                fullParams.setMargins(0, 0, 0, 0);
                rootLayout.setLayoutParams(fullParams);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (statusBarHeight > 0) {
                fullParams.setMargins(0, statusBarHeight, 0, 0);
                rootLayout.setLayoutParams(fullParams);
            }
        }
    }


    /**
     * Closes every activity in the task instead of going back to an earlier one.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * Sets the language, the content view and the screen measurements, applies first-run defaults
     * and the scheduled night state, and binds the views; settings that can change while running
     * are applied later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        configuration = getResources().getConfiguration();
        // "language" 0 keeps the device language and 1 to 14 force one language; appLocale is kept
        // for every date, time and speech format built later.
        switch (prefs.getInt("language", 0)) {
            case 0:
                configuration.setLocale(new Locale(Locale.getDefault().getLanguage()));
                appLocale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1:
                configuration.setLocale(new Locale("en"));
                appLocale = new Locale("en");
                break;
            case 2:
                configuration.setLocale(new Locale("de"));
                appLocale = new Locale("de");
                break;
            case 3:
                configuration.setLocale(new Locale("es"));
                appLocale = new Locale("es");
                break;
            case 4:
                configuration.setLocale(new Locale("fr"));
                appLocale = new Locale("fr");
                break;
            case 5:
                configuration.setLocale(new Locale("it"));
                appLocale = new Locale("it");
                break;
            case 6:
                configuration.setLocale(new Locale("pt"));
                appLocale = new Locale("pt");
                break;
            case 7:
                configuration.setLocale(new Locale("ru"));
                appLocale = new Locale("ru");
                break;
            case 8:
                configuration.setLocale(new Locale("tr"));
                appLocale = new Locale("tr");
                break;
            case 9:
                configuration.setLocale(new Locale("ja"));
                appLocale = new Locale("ja");
                break;
            case 10:
                configuration.setLocale(new Locale("nl"));
                appLocale = new Locale("nl");
                break;
            case 11:
                configuration.setLocale(new Locale("pl"));
                appLocale = new Locale("pl");
                break;
            case 12:
                // Java's Locale uses the code "in" for Indonesian.
                configuration.setLocale(new Locale("in"));
                appLocale = new Locale("in");
                break;
            case 13:
                configuration.setLocale(new Locale("fa"));
                appLocale = new Locale("fa");
                break;
            case 14:
                configuration.setLocale(new Locale("ar"));
                appLocale = new Locale("ar");
                break;
        }
        // Must run before setContentView so the layout is inflated with strings of the chosen
        // language.
        getResources().updateConfiguration(configuration, dm);

        setContentView(R.layout.activity_main);

        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        // Size of the app area, without bars that the system reserves; the "Auto" orientation
        // layout compares these two values, measured once here.
        screenWidth = outSize.x;
        screenHeight = outSize.y;
        prefs.edit().putInt("minScreen", Math.min(screenWidth, screenHeight)).apply();
        density = Resources.getSystem().getDisplayMetrics().density;

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dmRealSize = new DisplayMetrics();
        d.getRealMetrics(dmRealSize);
        int realHeight = dmRealSize.heightPixels;
        int realWidth = dmRealSize.widthPixels;
        DisplayMetrics dmDisplaySize = new DisplayMetrics();
        d.getMetrics(dmDisplaySize);
        int displayHeight = dmDisplaySize.heightPixels;
        int displayWidth = dmDisplaySize.widthPixels;
        // Compares the full physical size with the app area; for example a real 1080x2400 screen
        // with a 1080x2280 app area gives true.
        fullscreenLayout = realWidth > displayWidth || realHeight > displayHeight;

        // Each start resets the per-font shrink factors to 1; adjustFontSizeForLines lowers them
        // while running, so a shrink lasts only until the activity is created again.
        prefs.edit().putFloat("fixFont0", 1f).apply();
        prefs.edit().putFloat("fixFont1", 1f).apply();
        prefs.edit().putFloat("fixFont2", 1f).apply();
        prefs.edit().putFloat("fixFont3", 1f).apply();
        prefs.edit().putFloat("fixFont4", 1f).apply();
        prefs.edit().putFloat("fixFont5", 1f).apply();
        prefs.edit().putFloat("fixFont6", 1f).apply();
        prefs.edit().putFloat("fixFont7", 1f).apply();
        prefs.edit().putFloat("fixFont8", 1f).apply();
        prefs.edit().putFloat("fixFont9", 1f).apply();

        // Cleared so the battery dialog can appear again after a restart even if it was open when
        // the app was closed.
        prefs.edit().putBoolean("autoKillDialogIsShowing", false).apply();

        // Arms the scheduled night switch in updateClock for the next matching minute.
        prefs.edit().putBoolean("oneShot", true).apply();

        // Works out whether night mode should be on right now from today's switch times, as
        // seconds of the day; an unparsable time leaves its value at 0.
        if (prefs.getBoolean("scheduleNightMode", false)) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_WEEK);
            int nowTime = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND); //"Second of the day"
            int valueOffNow = 0, valueOnNow = 0;
            String time = prefs.getString("deactivation_" + day, "7:00");
            try {
                // The hour is parsed from the "H:mm" string and formatted back as two digits:
                // "7:00" gives 7 * 3600 = 25200 seconds, and the minutes add 0.
                int valueOff = Integer.parseInt(hourFormat24.format(hourMinuteFormat24.parse(time))) * 3600; //Hours
                valueOffNow = valueOff + (Integer.parseInt(minuteFormat24.format(hourMinuteFormat24.parse(time)))) * 60; //Minutes
            } catch (ParseException e) {
                e.printStackTrace();
            }
            time = prefs.getString("activation_" + day, "23:00");
            try {
                int valueOn = Integer.parseInt(hourFormat24.format(hourMinuteFormat24.parse(time))) * 3600; //Hours
                valueOnNow = valueOn + (Integer.parseInt(minuteFormat24.format(hourMinuteFormat24.parse(time)))) * 60; //Minutes
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Past both switch times, whichever came later wins: with off at 7:00 and on at 23:00,
            // 23:30 is past both and on is later, so night is on. Past only the off time means
            // day, past only the on time means night.
            if (nowTime > valueOffNow && nowTime > valueOnNow) {
                if (valueOffNow > valueOnNow) {
                    prefs.edit().putBoolean("night", false).apply();
                } else {
                    prefs.edit().putBoolean("night", true).apply();
                }
            } else if (nowTime > valueOffNow) {
                prefs.edit().putBoolean("night", false).apply();
            } else if (nowTime > valueOnNow) {
                prefs.edit().putBoolean("night", true).apply();
            } else {
                // Previous day of the week, wrapping from Sunday back to Saturday
                if (day > Calendar.SUNDAY) day = day - 1;
                else day = Calendar.SATURDAY;
                time = prefs.getString("deactivation_" + day, "7:00");
                try {
                    int valueOff = Integer.parseInt(hourFormat24.format(hourMinuteFormat24.parse(time))) * 3600; //Hours
                    valueOffNow = valueOff + (Integer.parseInt(minuteFormat24.format(hourMinuteFormat24.parse(time)))) * 60; //Minutes
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                time = prefs.getString("activation_" + day, "23:00");
                try {
                    int valueOn = Integer.parseInt(hourFormat24.format(hourMinuteFormat24.parse(time))) * 3600; //Hours
                    valueOnNow = valueOn + (Integer.parseInt(minuteFormat24.format(hourMinuteFormat24.parse(time)))) * 60; //Minutes
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Before both of today's times, yesterday's times decide: at 03:00 with
                // yesterday's off 7:00 and on 23:00, on came later, so night stays on.
                if (valueOffNow > valueOnNow) {
                    prefs.edit().putBoolean("night", false).apply();
                } else {
                    prefs.edit().putBoolean("night", true).apply();
                }
            }
        }

        // First-run defaults from the device country and clock: only "US" starts in Fahrenheit,
        // "US" and "GB" start without km/h, and the 12/24-hour choice and leading hour zero follow
        // the system setting.
        if (prefs.getBoolean("firstrun", true)) {
            String countryCode = Locale.getDefault().getCountry();
            if (countryCode.equals("US")) {
                prefs.edit().putBoolean("Celsius", false).apply();
            } else {
                prefs.edit().putBoolean("Celsius", true).apply();
            }
            if (countryCode.equals("US") || countryCode.equals("GB")) {
                prefs.edit().putBoolean("kmh", false).apply();
            } else {
                prefs.edit().putBoolean("kmh", true).apply();
            }

            if (android.text.format.DateFormat.is24HourFormat(this)) {
                prefs.edit().putBoolean("format", true).apply();
                prefs.edit().putBoolean("zeroH", true).apply();
            } else {
                prefs.edit().putBoolean("format", false).apply();
                prefs.edit().putBoolean("zeroH", false).apply();
            }

            // "numeri" makes the clock format digits in the US locale instead of the app language.
            if (eightyEight.equals("88")) {
                prefs.edit().putBoolean("numeri", true).apply();
            }
            prefs.edit().putBoolean("firstrun", false).apply();
        }

        // One-time migration of the km/h flag into the "units" setting: 0 for km/h, 1 otherwise.
        if (prefs.getBoolean("firstRunBis", true)) {
            if (prefs.getBoolean("kmh", true)) {
                prefs.edit().putInt("units", 0).apply();
            } else {
                prefs.edit().putInt("units", 1).apply();
            }
            prefs.edit().putBoolean("firstRunBis", false).apply();
        }

        // The rating dialog appears only when the stored "closeSettings" count is exactly 10 and
        // it has not been shown before; it is marked as shown at once.
        if (prefs.getBoolean("hasToShowRating", true) && prefs.getInt("closeSettings", 0) == 10) {
            AlertDialog.Builder ratingBuilder = new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme);
            ratingBuilder.setTitle(getResources().getString(R.string.rateTitle));
            ratingBuilder.setMessage(getResources().getString(R.string.rateMessage));
            ratingBuilder.setNegativeButton(getResources().getString(R.string.writeMe), this::sendFeedbackEmail);
            ratingBuilder.setPositiveButton(getResources().getString(R.string.rateMe), this::openRatingPage);
            ratingBuilder.show();
            prefs.edit().putBoolean("hasToShowRating", false).apply();
        }


        weatherIconView = findViewById(R.id.statusWeatherIcon);
        tempText = findViewById(R.id.temp);
        weatherLayout = findViewById(R.id.layout_weather);
        batteryText = findViewById(R.id.batteryPercentage);
        dateText = findViewById(R.id.date);
        dayText = findViewById(R.id.day);
        amPmText = findViewById(R.id.ampmView);
        alarmText = findViewById(R.id.alarmSetShow);
        alarmIcon = findViewById(R.id.alarmImage);
        alarmLayout = findViewById(R.id.alarmLayout);
        rootLayout = findViewById(R.id.allScreen);
        rootLayout.setClickable(true);
        backgroundLayout = findViewById(R.id.bigContainer);
        floatingButton = findViewById(R.id.floatingButton);
        nightButton = findViewById(R.id.nightTorta);
        calendarButton = findViewById(R.id.calendarTorta);
        lightButton = findViewById(R.id.lightTorta);
        alarmButton = findViewById(R.id.alarmTorta);
        minuteLayout = findViewById(R.id.minuteLayout);
        minuteBackLayout = findViewById(R.id.minuteBackLayout);
        progressBar = findViewById(R.id.progress);

        hourTextView = findViewById(R.id.timeH);
        separatorTextView = findViewById(R.id.timeDot);
        minuteTextView = findViewById(R.id.timeM);
        secondTextView = findViewById(R.id.timeS);
        shadowHourText = findViewById(R.id.backgroundH);
        shadowSeparatorText = findViewById(R.id.backgroundDot);
        shadowMinuteText = findViewById(R.id.backgroundM);
        shadowSecondText = findViewById(R.id.backgroundS);

        // Ghost digits "88" sit behind the real digits and show dimly through shadowAlpha.
        shadowHourText.setText(eightyEight);
        shadowMinuteText.setText(eightyEight);
        shadowSecondText.setText(eightyEight);

        flipHour = findViewById(R.id.timeFlipH);
        flipMinute = findViewById(R.id.timeFlipM);
        flipSecond = findViewById(R.id.timeFlipS);

        // Built once here; onResume registers the receiver when weather is on and onPause
        // unregisters it.
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();

        prefButton = findViewById(R.id.pref2);
        // The gear button opens settings through a short rotation.
        prefButton.setOnClickListener(this::openSettings);

        // Records that the clock screen was opened.
        AnalyticsLogger.logEvent(this, "clock_screen_viewed");

    }

    /**
     * The battery receiver is registered only under some settings, so unregistering may throw when
     * it was never registered; the error is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * The connectivity receiver is only registered when weather is shown, so a failed unregister
     * is ignored; the light listener is removed so the sensor stops while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        sensorManager.unregisterListener(lightListener);
    }

    /**
     * Any denied or cancelled location permission turns weather off; the request code is not
     * checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("showMeteo", false).apply();
        }
    }

    /**
     * Applies all display settings each time the screen comes back: system bars, formats, colors,
     * night alpha, orientation, receivers, fonts and sizes, then starts the ticker. Settings
     * changes made in the settings screen take effect through this pass.
     */
    @SuppressLint({"ClickableViewAccessibility", "SourceLockedOrientationActivity", "UseCompatLoadingForDrawables"})
    @Override
    public void onResume() {
        super.onResume();

        // A pending restart request recreates the activity; recreate() only schedules it, so the
        // rest of this method still runs first.
        if (prefs.getBoolean("restartActivity", false)) {
            prefs.edit().putBoolean("restartActivity", false).apply();
            this.recreate();
        }

        if (screenWidth > screenHeight) {
            minuteLayout.setTranslationY(-(statusBarHeight / 2));
            minuteBackLayout.setTranslationY(-(statusBarHeight / 2));
        }

        if (prefs.getBoolean("status", false)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (statusBarHeight > 0) {
                fullParams.setMargins(0, 0, 0, 0);
                rootLayout.setLayoutParams(fullParams);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (statusBarHeight > 0) {
                fullParams.setMargins(0, statusBarHeight, 0, 0);
                rootLayout.setLayoutParams(fullParams);
            }
        }

        // Sets the navigation bar to the color resource "alpha".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.alpha));
        }

        // The quick-action buttons start hidden; a double tap in onScreenTouch shows them.
        floatingButton.setVisibility(View.GONE);
        nightButton.setVisibility(View.GONE);
        calendarButton.setVisibility(View.GONE);
        lightButton.setVisibility(View.GONE);
        alarmButton.setVisibility(View.GONE);
        floatingButtonsShown = false;
        progressBar.setVisibility(View.GONE);

        // Lifts all StrictMode thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Checked once here; the torch button is offered only when the device reports a flash.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Created on the UI thread; onStop clears its queue, and both weather loaders clear it
        // from their request code.
        handler = new Handler();

        // With "pref" on, the gear starts hidden and only appears after a touch.
        if (prefs.getBoolean("pref", false)) {
            prefButton.setVisibility(View.INVISIBLE);
        } else {
            prefButton.setVisibility(View.VISIBLE);
        }

        rootLayout.setOnTouchListener(this::onScreenTouch);

        // Date formats are built here so date settings apply on return from settings; style 0 uses
        // the locale's medium date.
        defaultDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, appLocale);
        if (prefs.getBoolean("dayExtendedDate", false)) {
            weekdayLongFormat = new SimpleDateFormat("EEEE - ", appLocale);
        } else {
            weekdayLongFormat = new SimpleDateFormat("EEE - ", appLocale);
        }
        if (prefs.getBoolean("zeroDate", true)) {
            dayOfMonthFormat = new SimpleDateFormat("dd", appLocale);
            monthNumberFormat = new SimpleDateFormat("MM", appLocale);
        } else {
            dayOfMonthFormat = new SimpleDateFormat("d", appLocale);
            monthNumberFormat = new SimpleDateFormat("M", appLocale);
        }
        if (prefs.getBoolean("monthExtendedDate", false)) {
            monthNameFormat = new SimpleDateFormat("MMMM", appLocale);
        } else {
            monthNameFormat = new SimpleDateFormat("MMM", appLocale);
        }
        yearFormat = new SimpleDateFormat("yyyy", appLocale);
        weekdayShortFormat = new SimpleDateFormat("EEE", appLocale);
        weekdayFullFormat = new SimpleDateFormat("EEEE", appLocale);
        amPmFormat = new SimpleDateFormat("a", appLocale);

        // colorBack 1 uses the picker color with alpha masked off, so 0xFF123456 becomes
        // "#123456"; 0 uses the theme color; 2 uses the typed hex string, with "#" added when
        // missing.
        if (prefs.getInt("colorBack", 0) == 1) {
            backgroundLayout.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & prefs.getInt("customColorBack", Color.BLACK))));
        } else if (prefs.getInt("colorBack", 0) == 0) {
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else if (prefs.getInt("colorBack", 0) == 2) {
            if (Objects.requireNonNull(prefs.getString("manualColorBack", "000000")).contains("#")) {
                backgroundLayout.setBackgroundColor(Color.parseColor(prefs.getString("manualColorBack", "000000")));
            } else {
                backgroundLayout.setBackgroundColor(Color.parseColor("#" + prefs.getString("manualColorBack", "000000")));
            }
        }

        // Night mode with manual (0) or drag (1) control: the alpha is notteLum percent and the
        // ghost digits are hidden. For control 2 the light sensor sets the alpha instead.
        if (prefs.getBoolean("night", false) && prefs.getInt("nightControls", 0) == 0) {
            nightAlpha = (float) prefs.getInt("notteLum", 35) / 100;
            shadowAlpha = 0f;
        }
        if (prefs.getBoolean("night", false) && prefs.getInt("nightControls", 0) == 1) {
            nightAlpha = (float) prefs.getInt("notteLum", 35) / 100;
            shadowAlpha = 0f;
        }
        // By day the ghost digits show only with US digits and font 0 or 8; a black custom color
        // gets the fainter 0.05.
        if (!prefs.getBoolean("night", false)) {
            nightAlpha = 1;
            if (prefs.getBoolean("numeri", false) && (prefs.getInt("font", 5) == 0 || prefs.getInt("font", 5) == 8)) {
                if (prefs.getInt("color", 0) >= 7) {
                    if (String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED)).equals("#000000")) {
                        shadowAlpha = 0.05f;
                    } else {
                        shadowAlpha = 0.1f;
                    }
                } else {
                    shadowAlpha = 0.1f;
                }
            } else {
                shadowAlpha = 0f;
            }
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        colorIndex = prefs.getInt("color", 0);
        // Slots 7 and 8 are rewritten on each resume from the stored custom colors.
        if (colorIndex == 7) {
            colorHexes[7] = String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED));
        }
        if (colorIndex == 8) {
            if (Objects.requireNonNull(prefs.getString("manualColor", "000000")).contains("#")) {
                colorHexes[8] = prefs.getString("manualColor", "000000");
            } else {
                colorHexes[8] = "#" + prefs.getString("manualColor", "000000");
            }
        }
        use24Hour = prefs.getBoolean("format", true);
        blinkSeparator = prefs.getBoolean("blink", false);
        // "orPref" 0 locks portrait, 1 locks landscape, 2 follows the sensor; applyClockLayout
        // uses the same value.
        switch (prefs.getInt("orPref", 2)) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        batteryIcon = findViewById(R.id.battery);

        // Battery display is hidden when it is turned off or the status bar is shown, but the
        // receiver is still registered when auto-close is set so the threshold keeps working.
        if ((prefs.getBoolean("battery", false) || prefs.getBoolean("status", false))) {
            batteryText.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
            if (prefs.getInt("autoKill", 0) != 0) {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            }
        } else {
            batteryText.setVisibility(View.VISIBLE);
            batteryIcon.setVisibility(View.VISIBLE);
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }

        // Builds the speaking minutes from the step "minTalk": 15 gives "00", "15", "30", "45",
        // "60"; 20 gives "00", "20", "40", "60". "60" never matches a minute.
        if (prefs.getBoolean("talkback", false)) {
            talkbackMinutes = new ArrayList<>();
            talkbackMinutes.add("00");
            int t = 0;
            while (t < 60) {
                t = t + prefs.getInt("minTalk", 30);
                talkbackMinutes.add(String.format(appLocale, "%02d", t));
            }
        }

        // "partiMeteo" makes the first tick render the cached weather.
        if (prefs.getBoolean("showMeteo", false)) {
            prefs.edit().putBoolean("partiMeteo", true).apply();
            // updatedAt is the response's timestamp in seconds, so it is scaled to milliseconds; a
            // response older than 30 minutes asks for a new download.
            if (System.currentTimeMillis() > prefs.getLong("updatedAt", 0) * 1000 + 30 * 60 * 1000) {
                prefs.edit().putBoolean("isTimeToUpdate", true).apply();
            } else {
                prefs.edit().putBoolean("isTimeToUpdate", false).apply();
            }
            try {
                registerReceiver(connectivityReceiver, connectivityFilter);
            } catch (Exception ignored) {
            }
        } else {
            tempText.setVisibility(View.GONE);
            weatherIconView.setVisibility(View.GONE);
        }

        if (prefs.getBoolean("date", true)) {
            dateText.setVisibility(View.VISIBLE);
        } else dateText.setVisibility(View.GONE);
        if (prefs.getBoolean("day", true)) {
            dayText.setVisibility(View.VISIBLE);
        } else dayText.setVisibility(View.GONE);

        // Plain digit views and flip views are alternatives: one set is made visible and the other
        // hidden, and the seconds views follow the "second" setting.
        if (!prefs.getBoolean("flipClock", false)) {
            minuteLayout.setVisibility(View.VISIBLE);
            hourTextView.setVisibility(View.VISIBLE);
            separatorTextView.setVisibility(View.VISIBLE);
            minuteTextView.setVisibility(View.VISIBLE);
            secondTextView.setVisibility(View.VISIBLE);
            minuteBackLayout.setVisibility(View.VISIBLE);
            shadowHourText.setVisibility(View.VISIBLE);
            shadowSeparatorText.setVisibility(View.VISIBLE);
            shadowMinuteText.setVisibility(View.VISIBLE);
            shadowSecondText.setVisibility(View.VISIBLE);
            flipHour.setVisibility(View.GONE);
            flipMinute.setVisibility(View.GONE);
            flipSecond.setVisibility(View.GONE);
            if (prefs.getBoolean("second", false)) {
                secondTextView.setVisibility(View.VISIBLE);
                shadowSecondText.setVisibility(View.VISIBLE);
            } else {
                secondTextView.setVisibility(View.GONE);
                shadowSecondText.setVisibility(View.GONE);
            }
        } else {
            flipHour.setVisibility(View.VISIBLE);
            flipMinute.setVisibility(View.VISIBLE);
            if (prefs.getBoolean("second", false)) {
                flipSecond.setVisibility(View.VISIBLE);
            } else {
                flipSecond.setVisibility(View.GONE);
            }
            minuteLayout.setVisibility(View.GONE);
            hourTextView.setVisibility(View.GONE);
            separatorTextView.setVisibility(View.GONE);
            minuteTextView.setVisibility(View.GONE);
            secondTextView.setVisibility(View.GONE);
            minuteBackLayout.setVisibility(View.GONE);
            shadowHourText.setVisibility(View.GONE);
            shadowSeparatorText.setVisibility(View.GONE);
            shadowMinuteText.setVisibility(View.GONE);
            shadowSecondText.setVisibility(View.GONE);
        }

        // Runs before the font switch below, so in this pass it uses the typeface and scale set by
        // the previous pass; applyClockLayout calls it again on every tick with the current
        // values.
        applyColorsAndFonts();

        // Picks the digit typeface from the assets and its base scale: fontScale is the stored
        // shrink factor times a per-font constant, so font 0 with factor 1 gives 0.85.
        switch (prefs.getInt("font", 5)) {
            case 0:
                digitTypeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                fontScale = prefs.getFloat("fixFont0", 1) * 0.85f;
                break;
            case 1:
                digitTypeface = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont1", 1) * 0.65f;
                break;
            case 2:
                digitTypeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                fontScale = prefs.getFloat("fixFont2", 1) * 0.65f;
                break;
            case 3:
                digitTypeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                fontScale = prefs.getFloat("fixFont3", 1) * 0.60f;
                break;
            case 4:
                digitTypeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont4", 1) * 0.65f;
                break;
            case 5:
                digitTypeface = Typeface.DEFAULT;
                fontScale = prefs.getFloat("fixFont5", 1) * 0.60f;
                break;
            case 6:
                digitTypeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont6", 1) * 0.55f;
                break;
            case 7:
                digitTypeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                fontScale = prefs.getFloat("fixFont7", 1) * 0.60f;
                break;
            case 8:
                digitTypeface = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                fontScale = prefs.getFloat("fixFont8", 1) * 0.65f;
                break;
            case 9:
                digitTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                fontScale = prefs.getFloat("fixFont9", 1) * 0.60f;
                break;
        }
        // Digit scale from the size setting in percent times fontScale: 120 with fontScale 0.6
        // gives 0.72. The other two are plain percentages.
        sizeScale = (float) prefs.getInt("OrarioSize", 100) / 100 * fontScale;
        otherSizeScale = (float) prefs.getInt("AltroSize", 100) / 100;
        secondsSizeScale = (float) prefs.getInt("secondiSize", 100) / 100;

        // Software layers for all digit views and their ghosts.
        hourTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        minuteTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        secondTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        shadowHourText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        shadowMinuteText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        shadowSecondText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        separatorTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        shadowSeparatorText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        // Starts a text-to-speech engine with the named engine package; onTtsInit records whether
        // speech is available.
        tts = new TextToSpeech(this, this::onTtsInit, "com.google.android.tts");

        // Renders the stored weather at once instead of waiting for the first tick.
        if (prefs.getBoolean("showMeteo", false)) {
            parseCurrentWeather(Objects.requireNonNull(prefs.getString("actualWeather", "")));
        }

        // A thread can only be started once, so a new ticker is made when there is none or the
        // last one has ended; a still-running ticker is reused.
        if (tickThread == null) {
            tickThread = new Thread(new MainActivity.ClockTickRunnable());
            tickThread.start();
        } else if (!tickThread.isAlive()) {
            tickThread = new Thread(new MainActivity.ClockTickRunnable());
            tickThread.start();
        }
    }

    /**
     * Shuts down speech, drops queued messages of the handler field, and interrupts the ticker;
     * delayed tasks posted through other handlers stay queued.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (null != tts) {
            tts.stop();
            tts.shutdown();
        }
        handler.removeCallbacksAndMessages(null);
        tickThread.interrupt();
    }

    /**
     * Applies the clock color, typeface and nightAlpha to whichever clock views are in use, and
     * the same color and alpha to the icons and labels; ghost digits take shadowAlpha instead.
     */
    private void applyColorsAndFonts() {
        if (prefs.getBoolean("flipClock", false)) {
            flipHour.setColor(Color.parseColor(colorHexes[colorIndex]));
            flipMinute.setColor(Color.parseColor(colorHexes[colorIndex]));
            flipSecond.setColor(Color.parseColor(colorHexes[colorIndex]));
            flipHour.setTypeface(digitTypeface);
            flipMinute.setTypeface(digitTypeface);
            flipSecond.setTypeface(digitTypeface);
            flipHour.setAlpha(nightAlpha);
            flipMinute.setAlpha(nightAlpha);
            flipSecond.setAlpha(nightAlpha);
        } else {
            hourTextView.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            hourTextView.setTypeface(digitTypeface);
            hourTextView.setAlpha(nightAlpha);
            separatorTextView.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            separatorTextView.setTypeface(digitTypeface);
            separatorTextView.setAlpha(nightAlpha);
            minuteTextView.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            minuteTextView.setTypeface(digitTypeface);
            minuteTextView.setAlpha(nightAlpha);
            secondTextView.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            secondTextView.setTypeface(digitTypeface);
            secondTextView.setAlpha(nightAlpha);
            shadowHourText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            shadowHourText.setTypeface(digitTypeface);
            shadowHourText.setAlpha(shadowAlpha);
            shadowSeparatorText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            shadowSeparatorText.setTypeface(digitTypeface);
            shadowSeparatorText.setAlpha(shadowAlpha);
            shadowMinuteText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            shadowMinuteText.setTypeface(digitTypeface);
            shadowMinuteText.setAlpha(shadowAlpha);
            shadowSecondText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
            shadowSecondText.setTypeface(digitTypeface);
            shadowSecondText.setAlpha(shadowAlpha);
        }

        prefButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
        prefButton.setAlpha(nightAlpha);
        // Fixed 40 dp gear button, independent of the size settings.
        prefButton.getLayoutParams().height = (int) (40 * density);
        prefButton.getLayoutParams().width = (int) (40 * density);

        batteryIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
        batteryIcon.setAlpha(nightAlpha);
        // The battery icon also scales with fontScale, unlike the alarm icon: density 3 with both
        // scales 1 and fontScale 0.6 gives 30 * 3 * 0.6 = 54 px.
        batteryIcon.getLayoutParams().height = (int) (30 * density * otherSizeScale * fontScale);
        batteryIcon.getLayoutParams().width = (int) (30 * density * otherSizeScale * fontScale);
        batteryText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        batteryText.setAlpha(nightAlpha);

        alarmIcon.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
        alarmIcon.setAlpha(nightAlpha);
        alarmIcon.getLayoutParams().height = (int) (30 * density * otherSizeScale);
        alarmIcon.getLayoutParams().width = (int) (30 * density * otherSizeScale);
        alarmText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        alarmText.setAlpha(nightAlpha);

        amPmText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        amPmText.setAlpha(nightAlpha);
        dateText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        dateText.setAlpha(nightAlpha);
        dayText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        dayText.setAlpha(nightAlpha);
        tempText.setTextColor(Color.parseColor(colorHexes[colorIndex]));
        tempText.setAlpha(nightAlpha);
        weatherIconView.setAlpha(nightAlpha);
        // "fontToClock" uses the default typeface at 24 dp equivalents for the labels; otherwise
        // they use the clock typeface at 40 dp times fontScale, with 25 and 15 for the battery
        // text.
        if (prefs.getBoolean("fontToClock", false)) {
            alarmText.setTypeface(Typeface.DEFAULT);
            dateText.setTypeface(Typeface.DEFAULT);
            dayText.setTypeface(Typeface.DEFAULT);
            amPmText.setTypeface(Typeface.DEFAULT);
            batteryText.setTypeface(Typeface.DEFAULT);
            tempText.setTypeface(Typeface.DEFAULT);

            alarmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * density * otherSizeScale);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * density * otherSizeScale);
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * density * otherSizeScale);
            amPmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * density * otherSizeScale);
            batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * density * otherSizeScale);
            tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * density * otherSizeScale);
        } else {
            alarmText.setTypeface(digitTypeface);
            dateText.setTypeface(digitTypeface);
            dayText.setTypeface(digitTypeface);
            amPmText.setTypeface(digitTypeface);
            batteryText.setTypeface(digitTypeface);
            tempText.setTypeface(digitTypeface);

            alarmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale * otherSizeScale);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale * otherSizeScale);
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale * otherSizeScale);
            amPmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale * otherSizeScale);
            batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * density * fontScale * otherSizeScale);
            tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale * otherSizeScale);
        }
    }

    /**
     * Opens a mail app with the recipient in EXTRA_EMAIL and the app name as subject.
     */
    private void sendFeedbackEmail(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@clockapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Opens the app's store page from the rating dialog.
     */
    private void openRatingPage(DialogInterface dialog, int whichButton) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelteria.app.huge80sclock")));
    }

    /**
     * Stops the ticker, then rotates the gear 60 degrees over 300 ms and starts the settings
     * screen through the listener when the rotation ends.
     */
    private void openSettings(View v) {
        tickThread.interrupt();
        settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        RotateAnimation rotate = new RotateAnimation(0.0f, 60.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setInterpolator(new LinearInterpolator());
        settingsOpening = true;
        prefButton.startAnimation(rotate);
        // The listener is attached right after starting the animation; animations begin on a later
        // frame, so the end event still reaches it.
        rotate.setAnimationListener(new com.pelteria.app.huge80sclockPro.DelayedLaunchListener(this));
    }

    /**
     * Fetches current weather off the UI thread. It holds no reference to the activity: it only
     * stores the response in "actualWeather" and raises "partiMeteo". updateClock checks that flag
     * on its next tick and renders the stored JSON. The service's address is the "weatherServer"
     * setting, by default the real service's.
     */
    static class CurrentWeatherLoader {
        /**
         * Everything this loader needs is handed in, so it reads and writes only the preferences
         * and never touches views.
         */
        private final FusedLocationProviderClient locationClient;
        private final SharedPreferences prefs;
        private final Locale locale;
        private final Handler handler;
        private double latitude, longitude;
        private String weatherJson;

        CurrentWeatherLoader(FusedLocationProviderClient locationClientReceived, SharedPreferences prefsReceived, Locale locale, Handler handler) {
            this.locationClient = locationClientReceived;
            this.prefs = prefsReceived;
            this.locale = locale;
            this.handler = handler;
        }

        /**
         * Downloads the body and joins its lines without separators; on an I/O error it sets
         * "internetScarso" and returns the cached "actualWeather", so the caller stores the old
         * JSON again.
         */
        private String fetchUrl(String requestUrl) {
            HttpURLConnection urlConnection = null;
            try {
                // Clears every pending message of the passed handler before each request.
                handler.removeCallbacksAndMessages(null);
                URL url = new URL(requestUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // 10-second limits for connecting and for each read.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                InputStream is = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                urlConnection.disconnect();
                prefs.edit().putBoolean("internetScarso", false).apply();
                return builder.toString();
            } catch (IOException e) {
                if (urlConnection != null) urlConnection.disconnect();
                prefs.edit().putBoolean("internetScarso", true).apply();
                return prefs.getString("actualWeather", "");
            }
        }

        /**
         * With "autoPosition" the fused client's last known location is used, and the request runs
         * on a new thread because the success callback arrives on the main thread; otherwise the
         * stored coordinates are used.
         */
        @SuppressLint("MissingPermission")
        private void fetchWeatherForLastLocation() {
            if (prefs.getBoolean("autoPosition", true)) {
                locationClient.getLastLocation().addOnSuccessListener(location -> new Thread(() -> onLocationReceived(location)).start());
            } else if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {
                // Downloads only when connected and the data is stale, then clears the stale flag;
                // when no download happens weatherJson stays null and nothing is stored.
                if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdate", true)) {
                    weatherJson =
                            fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                                    prefs.getFloat("lastLatitude", 0) + "&lon=" +
                                    prefs.getFloat("lastLongitude", 0) + "&units=metric&appid=OPENWEATHERMAP_API_KEY&lang=" +
                                    locale.getLanguage());
                    prefs.edit().putBoolean("isTimeToUpdate", false).apply();
                }
                // Storing the JSON and raising "partiMeteo" is what makes the next tick render it.
                if (weatherJson != null) {
                    prefs.edit().putString("actualWeather", weatherJson).apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }
            } else {
                // No position at all: an empty JSON plus the flag makes the next tick show the
                // position error text.
                prefs.edit().putString("actualWeather", "").apply();
                prefs.edit().putBoolean("partiMeteo", true).apply();
            }
        }

        /**
         * Play services delivers the success callback on the main thread, which hands the location
         * to a new thread that runs this, request included.
         */
        private void onLocationReceived(Location location) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // The fix is saved as floats so later refreshes and the hourly forecast can use it
                // without location access.
                prefs.edit().putFloat("lastLatitude", (float) latitude).apply();
                prefs.edit().putFloat("lastLongitude", (float) longitude).apply();

                if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdate", true)) {
                    weatherJson =
                            fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                                    latitude + "&lon=" +
                                    longitude + "&units=metric&appid=OPENWEATHERMAP_API_KEY&lang=" +
                                    locale.getLanguage());
                    prefs.edit().putBoolean("isTimeToUpdate", false).apply();
                }
                // A coordinate of exactly 0 counts as unknown here too, so such a response is not
                // stored.
                if (weatherJson != null && latitude != 0 && longitude != 0) {
                    prefs.edit().putString("actualWeather", weatherJson).apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }
            } else if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {
                if (prefs.getBoolean("isConnected", false) && prefs.getBoolean("isTimeToUpdate", true)) {
                    weatherJson =
                            fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" +
                                    prefs.getFloat("lastLatitude", 0) + "&lon=" +
                                    prefs.getFloat("lastLongitude", 0) + "&units=metric&appid=OPENWEATHERMAP_API_KEY&lang=" +
                                    locale.getLanguage());
                    prefs.edit().putBoolean("isTimeToUpdate", false).apply();
                }
                if (weatherJson != null) {
                    prefs.edit().putString("actualWeather", weatherJson).apply();
                    prefs.edit().putBoolean("partiMeteo", true).apply();
                }
            } else {
                prefs.edit().putString("actualWeather", "").apply();
                prefs.edit().putBoolean("partiMeteo", true).apply();
            }
        }

        /**
         * Runs the lookup on its own thread so the network request stays off the UI thread.
         */
        public void start() {
            new Thread() {
                @Override
                public void run() {
                    fetchWeatherForLastLocation();
                }
            }.start();
        }
    }

    /**
     * Reads the current-weather JSON, sets the icon and stores its timestamp, then resolves a
     * place name on a background thread and posts the text update to the main thread. An empty
     * string shows the position error instead.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void parseCurrentWeather(String content) {
        if (!content.equals("")) {
            try {
                currentWeatherJson = new JSONObject(content);
                mainWeatherJson = currentWeatherJson.getJSONObject("main");
                sysJson = currentWeatherJson.getJSONObject("sys");
                windJson = currentWeatherJson.getJSONObject("wind");
                JSONObject firstWeatherObject = currentWeatherJson.getJSONArray("weather").getJSONObject(0);
                weatherIcon = firstWeatherObject.getString("icon");
                weatherDescription = firstWeatherObject.getString("description");
                // "MeteoDesign" off uses the colored icon set at 50 dp in landscape and 70 dp in
                // portrait; on uses the outline set tinted with the clock color at 40 and 50 dp.
                if (!prefs.getBoolean("MeteoDesign", false)) {
                    // Day and night codes share a drawable except for clear sky, few clouds and
                    // rain; an unknown code keeps the previous image.
                    switch (weatherIcon) {
                        case "01d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w01d));
                            break;
                        case "01n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w01n));
                            break;
                        case "02d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w02d));
                            break;
                        case "02n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w02n));
                            break;
                        case "03d":
                        case "03n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w03d));
                            break;
                        case "04d":
                        case "04n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w04d));
                            break;
                        case "09d":
                        case "09n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w09d));
                            break;
                        case "10d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w10d));
                            break;
                        case "10n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w10n));
                            break;
                        case "11d":
                        case "11n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w11d));
                            break;
                        case "13d":
                        case "13n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w13d));
                            break;
                        case "50d":
                        case "50n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.w50d));
                            break;
                    }
                    weatherIconView.setBackgroundColor(Color.TRANSPARENT);
                    if (screenWidth > screenHeight) {
                        weatherIconView.getLayoutParams().height = (int) (50 * density);
                        weatherIconView.getLayoutParams().width = (int) (50 * density);
                    } else {
                        weatherIconView.getLayoutParams().height = (int) (70 * density);
                        weatherIconView.getLayoutParams().width = (int) (70 * density);
                    }
                } else {
                    switch (weatherIcon) {
                        case "01d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_01d));
                            break;
                        case "01n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_01n));
                            break;
                        case "02d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_02d));
                            break;
                        case "02n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_02n));
                            break;
                        case "03d":
                        case "03n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_03d));
                            break;
                        case "04d":
                        case "04n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_04d));
                            break;
                        case "09d":
                        case "09n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_09d));
                            break;
                        case "10d":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_10d));
                            break;
                        case "10n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_10n));
                            break;
                        case "11d":
                        case "11n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_11d));
                            break;
                        case "13d":
                        case "13n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_13d));
                            break;
                        case "50d":
                        case "50n":
                            weatherIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_50d));
                            break;
                    }
                    weatherIconView.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    if (screenWidth > screenHeight) {
                        weatherIconView.getLayoutParams().height = (int) (40 * density);
                        weatherIconView.getLayoutParams().width = (int) (40 * density);
                    } else {
                        weatherIconView.getLayoutParams().height = (int) (50 * density);
                        weatherIconView.getLayoutParams().width = (int) (50 * density);
                    }
                }
                // The response time in seconds becomes "updatedAt", the base of the 30-minute
                // staleness test in onResume.
                long current = currentWeatherJson.getLong("dt");
                prefs.edit().putLong("updatedAt", current).apply();
            } catch (JSONException ignored) {
            }
            // Separate try so sunrise and sunset are read even when an earlier key was missing;
            // sysJson then still holds the object from the previous parse.
            try {
                sunriseTime = sysJson.getLong("sunrise");
                sunsetTime = sysJson.getLong("sunset");
            } catch (JSONException ignored) {
            }

            final Handler mainHandler = new Handler(Looper.getMainLooper());

            final Runnable weatherUpdate = new Runnable() {

                // Click handler for the weather row: shows the spinner and starts a new hourly
                // loader for each tap.
                public void loadHourly(View v) {
                    progressBar.setVisibility(View.VISIBLE);
                    HourlyWeatherLoader clockMeteo = new HourlyWeatherLoader();
                    clockMeteo.start();
                }

                @Override
                public void run() {
                    try {
                        // The temperature arrives in Celsius because the request asks for metric
                        // units; 20 becomes 20 * 1.8 + 32 = 68 in Fahrenheit.
                        currentTemp = mainWeatherJson.getString("temp");
                        if (prefs.getBoolean("Celsius", true)) {
                            tempText.setText(String.format(getResources().getString(R.string.Ce), Double.parseDouble(currentTemp)));
                        } else {
                            tempText.setText(String.format(getResources().getString(R.string.Fa), (Double.parseDouble(currentTemp) * 1.8) + 32));
                        }
                    } catch (JSONException ignored) {
                    }
                    try {
                        feelsLikeTemp = mainWeatherJson.getString("feels_like");
                    } catch (JSONException ignored) {
                    }
                    try {
                        currentHumidity = mainWeatherJson.getString("humidity");
                    } catch (JSONException ignored) {
                    }
                    try {
                        currentPressure = mainWeatherJson.getString("pressure");
                    } catch (JSONException ignored) {
                    }
                    // Each field has its own try so one missing key does not lose the others;
                    // "rain" is often absent and then rainLastHour keeps its previous value.
                    try {
                        cloudCover = currentWeatherJson.getJSONObject("clouds").getString("all");
                    } catch (JSONException ignored) {
                    }
                    try {
                        currentVisibility = currentWeatherJson.getString("visibility");
                    } catch (JSONException ignored) {
                    }
                    try {
                        windSpeed = windJson.getString("speed");
                    } catch (JSONException ignored) {
                    }
                    try {
                        windDegrees = windJson.getString("deg");
                    } catch (JSONException ignored) {
                    }
                    try {
                        rainLastHour = currentWeatherJson.getJSONObject("rain").getString("1h");
                    } catch (JSONException ignored) {
                    }
                    // The weather row becomes clickable only once this runnable has run.
                    weatherLayout.setOnClickListener(this::loadHourly);
                }
            };
            MainActivity activity = this;
            new Thread() {
                @Override
                public void run() {
                    // Geocoder lookups can block, which is why this runs on its own thread; the
                    // lookup uses the saved coordinates rather than those in the JSON.
                    if (Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(activity);
                        try {
                            List<Address> addresses = geocoder.getFromLocation(prefs.getFloat("lastLatitude", 0), prefs.getFloat("lastLongitude", 0), 1);
                            // No address found: the name comes from the JSON as "city, country
                            // code" and the saved address is cleared.
                            if (addresses.size() == 0) {
                                prefs.edit().putString("address", "").apply();
                                locationName = currentWeatherJson.getString("name") + ", " + sysJson.getString("country");
                            } else {
                                // Locality is preferred; when it is missing, the sub-admin area is
                                // used with the country name.
                                if (addresses.get(0).getLocality() != null) {
                                    locationName = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                                } else {
                                    locationName = addresses.get(0).getSubAdminArea() + ", " + addresses.get(0).getCountryName();
                                }
                                prefs.edit().putString("address", locationName).apply();
                            }
                        } catch (IOException | JSONException ignored) {
                            try {
                                locationName = currentWeatherJson.getString("name") + ", " + sysJson.getString("country");
                            } catch (JSONException ignored1) {
                            }
                        }
                    } else {
                        try {
                            locationName = currentWeatherJson.getString("name") + ", " + sysJson.getString("country");
                        } catch (JSONException ignored) {
                        }
                    }
                    // The views are only updated on the main thread, after locationName is set.
                    mainHandler.post(weatherUpdate);
                }
            }.start();
        } else {  // Positioning failure
            // "noGPS" shows a plain message; other position failures show a message that opens the
            // help dialog when tapped.
            tempText.setVisibility(View.VISIBLE);
            if (prefs.getBoolean("noGPS", false)) {
                tempText.setText(getResources().getString(R.string.noGPS));
                tempText.setOnClickListener(null);
            } else {
                tempText.setText(getResources().getString(R.string.errorPosition));
                tempText.setOnClickListener(this::showLocationHelp);
            }
        }
    }

    /**
     * Called from the ticker thread, the drag handler and the light sensor; all view work happens
     * on the UI thread.
     */
    private void updateClockOnUiThread() {
        runOnUiThread(this::updateClock);
    }

    /**
     * Explains the position error in a dialog with a single OK button.
     */
    private void showLocationHelp(View v) {
        new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                .setTitle(getResources().getString(R.string.errorPosition))
                .setMessage(getResources().getString(R.string.errorPositionExplanation))
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Loads the hourly forecast on a background thread and shows it on the main thread. A Thread
     * can be started only once, so each tap builds a new loader. The service's address is the
     * "weatherServer" setting.
     */
    class HourlyWeatherLoader {
        /**
         * Posts the display step back to the main thread after the downloads on fetchThread
         * finish.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showForecast();
            }
        };
        Thread fetchThread = new Thread() {
            @Override
            public void run() {
                fetchForecasts();
                handler.post(showRunnable);
            }
        };

        /**
         * Same download as CurrentWeatherLoader's, but a failure returns "" so showForecast sees
         * the data as missing.
         */
        private String fetchUrl(String requestUrl) {
            HttpURLConnection urlConnection = null;
            try {
                // Clears pending messages on the activity's handler before each request.
                MainActivity.this.handler.removeCallbacksAndMessages(null);
                URL url = new URL(requestUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                InputStream is = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                urlConnection.disconnect();
                prefs.edit().putBoolean("internetScarso", false).apply();
                return builder.toString();
            } catch (IOException e) {
                if (urlConnection != null) urlConnection.disconnect();
                prefs.edit().putBoolean("internetScarso", true).apply();
                return "";
            }
        }

        /**
         * Downloads the hourly data at most once per calendar day: the history for 24 hours ago,
         * the history for now, and the forecast, stored as three JSON strings.
         */
        @SuppressLint("MissingPermission")
        private void fetchForecasts() {
            Calendar cal = Calendar.getInstance();
            // "hourlyForecast" holds the day of the year of the last parsed forecast; while it
            // equals today's, nothing is downloaded and the stored data is reused.
            if (prefs.getInt("hourlyForecast", 0) != cal.get(Calendar.DAY_OF_YEAR)) {
                Date date = new Date();
                SimpleDateFormat sdfHour = new SimpleDateFormat("HH", appLocale);
                int hourOfDay = Integer.parseInt(sdfHour.format(date));
                // hourOfDay / 8 gives 0 for 0-7, 1 for 8-15 and 2 for 16-23. The test below holds
                // whenever "onlyHourTrigger" is not 0, whatever the band is.
                int nowHourBand = hourOfDay / 8;
                if (nowHourBand - prefs.getInt("onlyHourTrigger", 3) != nowHourBand) {
                    long timeInSecond = System.currentTimeMillis() / 1000;
                    // Five seconds before now, and the first request goes one day further back
                    // (86400 s).
                    timeInSecond -= 5;

                    String jsonHistory = fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/onecall/timemachine?lat=" +
                            prefs.getFloat("lastLatitude", 0) + "&lon=" +
                            prefs.getFloat("lastLongitude", 0) +
                            "&units=metric&exclude=current,minutely,alerts&dt=" + (timeInSecond - 86400) +
                            "&appid=OPENWEATHERMAP_API_KEY&lang=" + appLocale.getLanguage());
                    prefs.edit().putString("pastpastHourlyWeather", jsonHistory).apply();
                    jsonHistory = fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/onecall/timemachine?lat=" +
                            prefs.getFloat("lastLatitude", 0) + "&lon=" +
                            prefs.getFloat("lastLongitude", 0) +
                            "&units=metric&exclude=current,minutely,alerts&dt=" + timeInSecond +
                            "&appid=OPENWEATHERMAP_API_KEY&lang=" + appLocale.getLanguage());
                    prefs.edit().putString("pastHourlyWeather", jsonHistory).apply();

                    jsonHistory = fetchUrl(prefs.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/onecall?lat=" +
                            prefs.getFloat("lastLatitude", 0) + "&lon=" +
                            prefs.getFloat("lastLongitude", 0) +
                            "&units=metric&exclude=current,minutely" +
                            "&appid=OPENWEATHERMAP_API_KEY&lang=" + appLocale.getLanguage());
                    prefs.edit().putString("forecastHourlyWeather", jsonHistory).apply();

                }
            }
        }

        /**
         * Parses the stored data into the hourly arrays and opens ForecastActivity when all three
         * parts exist; otherwise it resets the day and hour gates and the stale flag so the next
         * tap downloads again, and shows an error.
         */
        private void showForecast() {
            Intent intent;
            try {
                if (!Objects.equals(prefs.getString("forecastHourlyWeather", ""), "") && !Objects.equals(prefs.getString("pastHourlyWeather", ""), "") && !Objects.equals(prefs.getString("pastpastHourlyWeather", ""), "")) {
                    parseHourlyForecast(Objects.requireNonNull(prefs.getString("forecastHourlyWeather", "")), prefs.getString("pastHourlyWeather", ""), prefs.getString("pastpastHourlyWeather", ""));
                    intent = new Intent(MainActivity.this, ForecastActivity.class);
                    startActivity(intent);
                } else {
                    prefs.edit().putInt("hourlyForecast", 0).apply();
                    prefs.edit().putBoolean("isTimeToUpdate", true).apply();
                    prefs.edit().putInt("onlyHourTrigger", 3).apply();
                    new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                            .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                            .setMessage(getResources().getString(R.string.noForecast))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                // The spinner is hidden on every path, including an exception.
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
            }
        }

        public void start() {
            fetchThread.start();
        }
    }

    /**
     * Lays the three JSON sources end to end in the static hourly arrays. With 24 older rows and
     * 15 newer rows, the older rows take slots 0-23, 14 newer rows take 24-37 and the 48 forecast
     * rows take 38-85. It then stores the index of today and the day and hour gates.
     */
    private void parseHourlyForecast(String contentForecast, String contentPast, String contentPastPast) {
        SimpleDateFormat sdDay = new SimpleDateFormat("d", appLocale);
        // With any part empty the arrays keep their previous contents.
        if (contentForecast.equals("") || contentPast.equals("") || contentPastPast.equals("")) {
            return;
        }
        JSONObject pastPastHourly = null;
        int limitPastPast = 0;
        try {
            pastPastHourly = new JSONObject(contentPastPast);
            limitPastPast = pastPastHourly.getJSONArray("hourly").length();
        } catch (JSONException ignored) {
        }
        // The arrays are static and not cleared, so a field missing in a row keeps the value of
        // the last parse at that slot.
        for (int i = 0; i < limitPastPast; i++) {
            JSONObject row = null;
            JSONObject weatherObject = null;
            try {
                row = pastPastHourly.getJSONArray("hourly").getJSONObject(i);
                weatherObject = row.getJSONArray("weather").getJSONObject(0);
            } catch (JSONException ignored) {
            }
            try {
                hourlyTimes[i] = row.getLong("dt");
            } catch (JSONException ignored) {
            }
            try {
                hourlyTemps[i] = row.getString("temp");
            } catch (JSONException ignored) {
            }
            try {
                hourlyFeelsLike[i] = row.getString("feels_like");
            } catch (JSONException ignored) {
            }
            try {
                hourlyPressures[i] = row.getString("pressure");
            } catch (JSONException ignored) {
            }
            try {
                hourlyHumidities[i] = row.getString("humidity");
            } catch (JSONException ignored) {
            }
            try {
                hourlyClouds[i] = row.getString("clouds");
            } catch (JSONException ignored) {
            }
            try {
                hourlyVisibilities[i] = row.getString("visibility");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindSpeeds[i] = row.getString("wind_speed");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindDegrees[i] = row.getString("wind_deg");
            } catch (JSONException ignored) {
            }
            try {
                hourlyDescriptions[i] = weatherObject.getString("description");
            } catch (JSONException ignored) {
            }
            try {
                hourlyIcons[i] = weatherObject.getString("icon");
            } catch (JSONException ignored) {
            }

            // History rows have no precipitation chance or UV index, so these are "0".
            hourlyPops[i] = "0";
            hourlyUvIndexes[i] = "0";

            // A row without rain gets "0"; the same rule holds in all three loops.
            try {
                JSONObject rainSubRow = row.getJSONObject("rain");
                hourlyRains[i] = rainSubRow.getString("1h");
            } catch (JSONException ignored) {
                hourlyRains[i] = "0";
            }
        }

        JSONObject pastHourly = null;
        int limitPast = 0;
        try {
            pastHourly = new JSONObject(contentPast);
            limitPast = pastHourly.getJSONArray("hourly").length();
        } catch (JSONException ignored) {
        }
        // The last newer history row is not copied, so the forecast starts right after the copied
        // ones.
        int limitPastCopied = limitPast - 1;
        for (int i = 0; i < limitPastCopied; i++) {
            JSONObject row = null;
            JSONObject weatherObject = null;
            try {
                row = pastHourly.getJSONArray("hourly").getJSONObject(i);
                weatherObject = row.getJSONArray("weather").getJSONObject(0);
            } catch (JSONException ignored) {
            }
            try {
                hourlyTimes[i + limitPastPast] = row.getLong("dt");
            } catch (JSONException ignored) {
            }
            try {
                hourlyTemps[i + limitPastPast] = row.getString("temp");
            } catch (JSONException ignored) {
            }
            try {
                hourlyFeelsLike[i + limitPastPast] = row.getString("feels_like");
            } catch (JSONException ignored) {
            }
            try {
                hourlyPressures[i + limitPastPast] = row.getString("pressure");
            } catch (JSONException ignored) {
            }
            try {
                hourlyHumidities[i + limitPastPast] = row.getString("humidity");
            } catch (JSONException ignored) {
            }
            try {
                hourlyClouds[i + limitPastPast] = row.getString("clouds");
            } catch (JSONException ignored) {
            }
            try {
                hourlyVisibilities[i + limitPastPast] = row.getString("visibility");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindSpeeds[i + limitPastPast] = row.getString("wind_speed");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindDegrees[i + limitPastPast] = row.getString("wind_deg");
            } catch (JSONException ignored) {
            }
            try {
                hourlyDescriptions[i + limitPastPast] = weatherObject.getString("description");
            } catch (JSONException ignored) {
            }
            try {
                hourlyIcons[i + limitPastPast] = weatherObject.getString("icon");
            } catch (JSONException ignored) {
            }

            hourlyPops[i + limitPastPast] = "0";
            hourlyUvIndexes[i + limitPastPast] = "0";

            try {
                JSONObject rainSubRow = row.getJSONObject("rain");
                hourlyRains[i + limitPastPast] = rainSubRow.getString("1h");
            } catch (JSONException ignored) {
                hourlyRains[i + limitPastPast] = "0";
            }
        }

        JSONObject forecastHourly = null;
        int limitHourly = 0;
        long forecastDay0 = 0;

        try {
            forecastHourly = new JSONObject(contentForecast);
            limitHourly = forecastHourly.getJSONArray("hourly").length();
            // Timestamp of the first daily forecast entry; it sets both gates at the end.
            forecastDay0 = forecastHourly.getJSONArray("daily").getJSONObject(0).getLong("dt");
        } catch (JSONException ignored) {
        }

        // Reads exactly 48 forecast rows, placed after both history blocks.
        for (int i = 0; i < 48; i++) {
            JSONObject row = null;
            JSONObject weatherObject = null;
            try {
                row = forecastHourly.getJSONArray("hourly").getJSONObject(i);
                weatherObject = row.getJSONArray("weather").getJSONObject(0);
            } catch (JSONException ignored) {
            }
            try {
                hourlyTimes[i + limitPastPast + limitPastCopied] = row.getLong("dt");
            } catch (JSONException ignored) {
            }
            try {
                hourlyTemps[i + limitPastPast + limitPastCopied] = row.getString("temp");
            } catch (JSONException ignored) {
            }
            try {
                hourlyFeelsLike[i + limitPastPast + limitPastCopied] = row.getString("feels_like");
            } catch (JSONException ignored) {
            }
            try {
                hourlyPressures[i + limitPastPast + limitPastCopied] = row.getString("pressure");
            } catch (JSONException ignored) {
            }
            try {
                hourlyHumidities[i + limitPastPast + limitPastCopied] = row.getString("humidity");
            } catch (JSONException ignored) {
            }
            try {
                hourlyClouds[i + limitPastPast + limitPastCopied] = row.getString("clouds");
            } catch (JSONException ignored) {
            }
            try {
                hourlyVisibilities[i + limitPastPast + limitPastCopied] = row.getString("visibility");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindSpeeds[i + limitPastPast + limitPastCopied] = row.getString("wind_speed");
            } catch (JSONException ignored) {
            }
            try {
                hourlyWindDegrees[i + limitPastPast + limitPastCopied] = row.getString("wind_deg");
            } catch (JSONException ignored) {
            }
            try {
                hourlyDescriptions[i + limitPastPast + limitPastCopied] = weatherObject.getString("description");
            } catch (JSONException ignored) {
            }
            try {
                hourlyIcons[i + limitPastPast + limitPastCopied] = weatherObject.getString("icon");
            } catch (JSONException ignored) {
            }
            try {
                hourlyPops[i + limitPastPast + limitPastCopied] = row.getString("pop");
            } catch (JSONException ignored) {
                hourlyPops[i + limitPastPast + limitPastCopied] = "0";
            }
            try {
                hourlyUvIndexes[i + limitPastPast + limitPastCopied] = row.getString("uvi");
            } catch (JSONException ignored) {
                hourlyUvIndexes[i + limitPastPast + limitPastCopied] = "0";
            }
            try {
                JSONObject rainSubRow = row.getJSONObject("rain");
                hourlyRains[i + limitPastPast + limitPastCopied] = rainSubRow.getString("1h");
            } catch (JSONException ignored) {
                hourlyRains[i + limitPastPast + limitPastCopied] = "0";
            }
        }
        // Last filled slot: 24 + 48 + 14 - 1 = 85 in the example above.
        prefs.edit().putInt("finalI", limitPastPast + limitHourly + limitPastCopied - 1).apply();

        // Finds the first slot whose day of month is today's; with that at 24, yesterday is 12 and
        // tomorrow 48. Nothing is stored when no slot matches.
        for (int i = 0; i < hourlyTimes.length; i++) {
            String currentDay = sdDay.format(Calendar.getInstance().getTime());
            Date date = new Date(hourlyTimes[i] * 1000L);
            if (sdDay.format(date).equals(currentDay)) {
                prefs.edit().putInt("iToday", i).apply();
                prefs.edit().putInt("iYesterday", i + -12).apply();
                prefs.edit().putInt("iTomorrow", i + 24).apply();
                break;
            }
        }

        SimpleDateFormat sdDOY = new SimpleDateFormat("D", appLocale);
        Date date = new Date(forecastDay0 * 1000L);
        // Day of the year of the first daily entry, which the next fetchForecasts compares with
        // today.
        prefs.edit().putInt("hourlyForecast", Integer.parseInt(sdDOY.format(date))).apply();

        SimpleDateFormat sdHour = new SimpleDateFormat("HH", appLocale);
        int hourOfDay = Integer.parseInt(sdHour.format(date));
        // The hour band of that timestamp, for example 13:00 gives 1; showForecast resets it to 3
        // when data is missing.
        prefs.edit().putInt("onlyHourTrigger", hourOfDay / 8).apply();
    }

    /**
     * One clock tick: rebuilds the time formats, updates the alarm label, handles the night
     * schedule, writes the time and date, shifts for burn-in, lays out, and handles weather and
     * speech. Any exception ends this tick quietly and the next tick starts over.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateClock() {

        try {
            now = new Date();

            if (use24Hour) {
                amPmText.setVisibility(View.GONE);
                // "numeri" formats digits in the US locale; otherwise the app language's digits
                // are used.
                if (prefs.getBoolean("numeri", false)) {
                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("HH", Locale.US);
                    } else {
                        hourFormat = new SimpleDateFormat("H", Locale.US);
                    }
                    separatorFormat = new SimpleDateFormat(":", Locale.US);
                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("HH", appLocale);
                    } else {
                        hourFormat = new SimpleDateFormat("H", appLocale);
                    }
                    separatorFormat = new SimpleDateFormat(":", appLocale);
                    minuteFormat = new SimpleDateFormat("mm", appLocale);
                    secondFormat = new SimpleDateFormat("ss", appLocale);
                }
            } else {
                if (prefs.getBoolean("showAMPM", true)) {
                    amPmText.setVisibility(View.VISIBLE);
                    // The AM/PM label follows the manual zone when automatic zone is off and the
                    // clock should follow it; the zone is GMT + 12 into gmtZones.
                    amPmFormat.setTimeZone(!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true) ? TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]) : TimeZone.getDefault());
                    amPmString = amPmFormat.format(now);
                    amPmText.setText(amPmString);
                } else {
                    amPmText.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("numeri", false)) {
                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("hh", Locale.US);
                    } else {
                        hourFormat = new SimpleDateFormat("h", Locale.US);
                    }
                    separatorFormat = new SimpleDateFormat(":", Locale.US);
                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                    if (prefs.getBoolean("zeroH", true)) {
                        hourFormat = new SimpleDateFormat("hh", appLocale);
                    } else {
                        hourFormat = new SimpleDateFormat("h", appLocale);
                    }
                    separatorFormat = new SimpleDateFormat(":", appLocale);
                    minuteFormat = new SimpleDateFormat("mm", appLocale);
                    secondFormat = new SimpleDateFormat("ss", appLocale);
                }
            }

            // Without a leading zero, a one-digit hour such as 7 sits over a single ghost "8"
            // instead of "88".
            if (!prefs.getBoolean("zeroH", true) && Integer.parseInt(hourFormat.format(now)) < 10) {
                shadowHourText.setText(eight);
            } else {
                shadowHourText.setText(eightyEight);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // "show_alarm" 0 shows icon and time, 1 only the icon, 2 nothing; with no alarm
                // set both are hidden.
                nextAlarmInfo = alarmManager.getNextAlarmClock();
                if (nextAlarmInfo == null || prefs.getInt("show_alarm", 0) == 2) {
                    alarmIcon.setVisibility(View.GONE);
                    alarmText.setVisibility(View.GONE);
                } else {
                    alarmIcon.setVisibility(View.VISIBLE);
                    alarmLayout.setOnClickListener(this::onAlarmClickNoLegacy);

                    if (prefs.getInt("show_alarm", 0) == 1) {
                        alarmText.setVisibility(View.GONE);
                    } else {
                        long nextAlarmTrigger = nextAlarmInfo.getTriggerTime();
                        Date nextAlarmDate = new Date(nextAlarmTrigger);
                        // "five" shows the alarm later by "alarmOffset" minutes when it is at
                        // least that far away: a 07:00 alarm seen at 06:00 with offset 5 shows
                        // 07:05.
                        if (prefs.getBoolean("five", false) && nextAlarmDate.getTime() - now.getTime() >= prefs.getInt("alarmOffset", 5) * 60000L) {
                            nextAlarmDate = new Date(nextAlarmTrigger + prefs.getInt("alarmOffset", 5) * 60000L);
                        }
                        alarmText.setVisibility(View.VISIBLE);
                        SimpleDateFormat dateFormat;
                        String showDay = "";
                        String showHour = "", showMinute = "", showAMPM = "";
                        // The label's pattern follows the clock's own 12/24-hour and zero
                        // settings; in 12-hour mode ":a" appends a colon and the AM/PM marker, as
                        // in "07:00:AM".
                        if (prefs.getBoolean("format", true)) { //24H
                            if (prefs.getBoolean("zeroH", true)) {
                                showHour = "HH:";
                            } else {
                                showHour = "H:";
                            }
                            showMinute = "mm";
                        } else {
                            if (prefs.getBoolean("zeroH", true)) {
                                showHour = "hh:";
                            } else {
                                showHour = "h:";
                            }
                            showMinute = "mm";
                            if (prefs.getBoolean("showAMPM", true)) {
                                showAMPM = ":a";
                            } else {
                                showAMPM = "";
                            }
                        }
                        // Show the weekday when the alarm is more than a day away
                        long differenceInMilliseconds = nextAlarmDate.getTime() - now.getTime();
                        // Strictly more than one day: an alarm 25 hours away gets the weekday, one
                        // 23 hours away does not.
                        double differenceInDays = differenceInMilliseconds / 1000.0 / 60.0 / 60.0 / 24.0;
                        if (differenceInDays > 1) {
                            showDay = "EEE ";
                        }
                        dateFormat = new SimpleDateFormat(showDay + showHour + showMinute + showAMPM, appLocale);
                        if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoAlarm", true)) {
                            dateFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                        } else {
                            dateFormat.setTimeZone(TimeZone.getDefault());
                        }
                        String dataString = dateFormat.format(nextAlarmDate);
                        // Only the first letter stays upper case: "MON 07:00" becomes "Mon 07:00",
                        // and a marker "AM" becomes "am".
                        dataString = dataString.substring(0, 1).toUpperCase() + dataString.substring(1).toLowerCase();

                        alarmText.setText(dataString);
                    }
                }

            } else {
                // Before Lollipop the next alarm is read as the system's formatted string from
                // Settings.System.
                if (prefs.getInt("show_alarm", 0) == 0) {
                    String nextAlarm = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                    if (nextAlarm != null && !nextAlarm.equals("")) {
                        alarmIcon.setVisibility(View.VISIBLE);
                        alarmText.setVisibility(View.VISIBLE);
                        alarmText.setText(nextAlarm);
                        alarmLayout.setOnClickListener(this::onAlarmClickOld);
                    } else {
                        alarmText.setVisibility(View.GONE);
                        alarmIcon.setVisibility(View.GONE);
                    }
                } else if (prefs.getInt("show_alarm", 0) == 1) {
                    String nextAlarm = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                    if (nextAlarm != null && !nextAlarm.equals("")) {
                        alarmIcon.setVisibility(View.VISIBLE);
                        alarmText.setVisibility(View.GONE);
                        alarmText.setText(nextAlarm);
                        alarmLayout.setOnClickListener(this::onAlarmClickLegacy);
                    } else {
                        alarmText.setVisibility(View.GONE);
                        alarmIcon.setVisibility(View.GONE);
                    }
                } else if (prefs.getInt("show_alarm", 0) == 2) {
                    alarmText.setVisibility(View.GONE);
                    alarmIcon.setVisibility(View.GONE);
                }
            }

            // Switches night mode at the exact switch time: the hour and minute must match today's
            // setting and the second must be "00"; "oneShot" then blocks a repeat within that
            // second, and the activity is recreated one second later.
            if (prefs.getBoolean("scheduleNightMode", false)) {
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_WEEK);
                String currentHour = hourFormat24.format(now);
                if (currentHour.equals(hourFormat24.format(Objects.requireNonNull(hourMinuteFormat24.parse(Objects.requireNonNull(prefs.getString("deactivation_" + day, "7:00"))))))) {
                    String currentMinute = minuteFormat24.format(now);
                    if (currentMinute.equals(minuteFormat24.format(Objects.requireNonNull(hourMinuteFormat24.parse(Objects.requireNonNull(prefs.getString("deactivation_" + day, "7:00"))))))) {
                        String currentSecond = secondFormat24.format(now);
                        if (currentSecond.equals("00")) {
                            if (prefs.getBoolean("oneShot", true)) {
                                prefs.edit().putBoolean("oneShot", false).apply();
                                prefs.edit().putBoolean("night", false).apply();
                                new Handler().postDelayed(this::recreate, 1000);
                            }
                        } else {
                            // Any other second of the switch minute re-arms "oneShot" for the next
                            // switch.
                            prefs.edit().putBoolean("oneShot", true).apply();
                        }
                    }
                }
                currentHour = hourFormat24.format(now);
                if (currentHour.equals(hourFormat24.format(Objects.requireNonNull(hourMinuteFormat24.parse(Objects.requireNonNull(prefs.getString("activation_" + day, "23:00"))))))) {
                    String currentMinute = minuteFormat24.format(now);
                    if (currentMinute.equals(minuteFormat24.format(Objects.requireNonNull(hourMinuteFormat24.parse(Objects.requireNonNull(prefs.getString("activation_" + day, "23:00"))))))) {
                        String currentSecond = secondFormat24.format(now);
                        if (currentSecond.equals("00")) {
                            if (prefs.getBoolean("oneShot", true)) {
                                prefs.edit().putBoolean("oneShot", false).apply();
                                prefs.edit().putBoolean("night", true).apply();
                                new Handler().postDelayed(this::recreate, 1000);
                            }
                        } else {
                            prefs.edit().putBoolean("oneShot", true).apply();
                        }
                    }
                }
            }

            if (prefs.getBoolean("second", false)) {
                // Landscape base size: a 1920 px width gives 1920 / 14 * 7.5 = 1028.6 px with
                // seconds shown and 1920 / 12 * 7.5 = 1200 px without.
                clockSize = screenWidth / 14f * 5 * 3 / 2;
            } else {
                clockSize = screenWidth / 12f * 5 * 3 / 2;
            }

            if (prefs.getBoolean("dayEsteso", false)) {
                dayNameText = weekdayFullFormat.format(now);
            } else {
                dayNameText = weekdayShortFormat.format(now);
            }
            dayNameText = dayNameText.substring(0, 1).toUpperCase() + dayNameText.substring(1).toLowerCase();
            dayText.setText(dayNameText);

            // The manual zone applies to hours and minutes; seconds keep the default zone, which
            // gives the same digits because every listed offset is a whole number of hours.
            if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true)) {
                hourFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                minuteFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
            } else {
                hourFormat.setTimeZone(TimeZone.getDefault());
                minuteFormat.setTimeZone(TimeZone.getDefault());
            }
            hourText = hourFormat.format(now);
            separatorText = separatorFormat.format(now);
            minuteText = minuteFormat.format(now);
            secondText = secondFormat.format(now);

            // Burn-in protection: shift the layout to one of nine positions depending on the minute
            if (prefs.getBoolean("burn", false)) {
                // dh is the horizontal step and dw the vertical one: 30 and 20 dp in landscape, 20
                // and 30 dp in portrait. The padding keeps room for the shift.
                float dh, dw;
                if (screenWidth > screenHeight) {
                    dh = density * 30;
                    dw = density * 20;
                } else {
                    dh = density * 20;
                    dw = density * 30;
                }
                rootLayout.setPadding((int) dh, (int) dw, (int) dh, (int) dw);
                // Position on a 3x3 grid from the minute: minute 13 gives 13 % 9 = 4, the center.
                // Landscape walks the grid row by row, portrait column by column.
                int mod = Integer.parseInt(minuteText) % 9;
                if (screenWidth > screenHeight) {
                    if (mod == 0) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 1) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 2) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 3) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 4) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 5) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 6) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(dw);
                    } else if (mod == 7) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(dw);
                    } else if (mod == 8) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(dw);
                    }
                } else {
                    if (mod == 0) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 1) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 2) {
                        rootLayout.setTranslationX(-dh);
                        rootLayout.setTranslationY(dw);
                    } else if (mod == 3) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 4) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 5) {
                        rootLayout.setTranslationX(0);
                        rootLayout.setTranslationY(dw);
                    } else if (mod == 6) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(-dw);
                    } else if (mod == 7) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(0);
                    } else if (mod == 8) {
                        rootLayout.setTranslationX(dh);
                        rootLayout.setTranslationY(dw);
                    }
                }
            } else { //Reset to 0
                // Without burn-in shifting the layout sits in place with a fixed 8 px side
                // padding.
                rootLayout.setTranslationX(0);
                rootLayout.setTranslationY(0);
                rootLayout.setPadding(8, 0, 8, 0);
            }

            weekdayText = weekdayLongFormat.format(now);
            // Weekday and month names are capitalized the same way as the alarm label.
            weekdayText = weekdayText.substring(0, 1).toUpperCase() + weekdayText.substring(1).toLowerCase();
            dayOfMonthText = dayOfMonthFormat.format(now);
            monthNumberText = monthNumberFormat.format(now);
            monthNameText = monthNameFormat.format(now);
            monthNameText = monthNameText.substring(0, 1).toUpperCase() + monthNameText.substring(1).toLowerCase();
            yearText = yearFormat.format(now);
            dateSeparator = dateSeparators[prefs.getInt("separatorDate", 0)];

            // The styles order day, month and year with the chosen separator: 1 is dd/MM/yyyy, 2
            // MM/dd/yyyy, 5 yyyy/MM/dd, and 3, 4, 6 and 7 add the weekday prefix, with 6 and 7
            // using the month name.
            switch (prefs.getInt("dateStyle", 0)) {
                case 1:
                    dateStyleText = dayOfMonthText + dateSeparator + monthNumberText + dateSeparator + yearText;
                    break;
                case 2:
                    dateStyleText = monthNumberText + dateSeparator + dayOfMonthText + dateSeparator + yearText;
                    break;
                case 3:
                    dateStyleText = weekdayText + dayOfMonthText + dateSeparator + monthNumberText + dateSeparator + yearText;
                    break;
                case 4:
                    dateStyleText = weekdayText + monthNumberText + dateSeparator + dayOfMonthText + dateSeparator + yearText;
                    break;
                case 5:
                    dateStyleText = yearText + dateSeparator + monthNumberText + dateSeparator + dayOfMonthText;
                    break;
                case 6:
                    dateStyleText = weekdayText + dayOfMonthText + dateSeparator + monthNameText + dateSeparator + yearText;
                    break;
                case 7:
                    dateStyleText = weekdayText + monthNameText + dateSeparator + dayOfMonthText + dateSeparator + yearText;
                    break;
            }
            // Style 0 uses the locale's medium date format built in onResume.
            if (prefs.getInt("dateStyle", 0) == 0) {
                fullDateText = defaultDateFormat.format(now);
            } else {
                fullDateText = dateStyleText;
            }
            dateText.setText(fullDateText);

            if (prefs.getBoolean("flipClock", false)) {
                // Each flip view gets the previous value before the new one; the last values are
                // then kept for the next tick.
                flipHour.setOldTime(lastHour);
                flipHour.setTextTime(hourText);
                lastHour = hourText;
                flipMinute.setOldTime(lastMinute);
                flipMinute.setTextTime(minuteText);
                lastMinute = minuteText;
                flipSecond.setOldTime(lastSecond);
                flipSecond.setTextTime(secondText);
                lastSecond = secondText;
            } else {
                hourTextView.setText(hourText);
                separatorTextView.setText(separatorText);
                // The ghost separator copies the real separator's character.
                shadowSeparatorText.setText(separatorText);
                minuteTextView.setText(minuteText);
                secondTextView.setText(secondText);
            }

            applyClockLayout();

            // Runs after 400 ms so the views have been measured at the new size and their line
            // counts are current.
            new Handler().postDelayed(this::adjustFontSizeForLines, 400);

            // Light-sensor control: the listener is replaced on each tick while night mode is on,
            // at the fastest sensor rate.
            if (prefs.getInt("nightControls", 0) == 2) {
                if (prefs.getBoolean("night", false)) {
                    sensorManager.unregisterListener(lightListener);
                    lightListener = new com.pelteria.app.huge80sclockPro.BrightnessSensorListener(this);
                    sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }

            // Consumes the flag raised by the weather loader: render the stored JSON, then clear
            // the flag.
            if (prefs.getBoolean("partiMeteo", false)) {
                parseCurrentWeather(Objects.requireNonNull(prefs.getString("actualWeather", "")));
                prefs.edit().putBoolean("partiMeteo", false).apply();
            }
            if (prefs.getBoolean("showMeteo", false)) {
                // Once per hour, at mm:ss 00:00, the data is marked stale and a refresh starts.
                if (minuteText.equals("00") && secondText.equals("00")) {
                    prefs.edit().putBoolean("isTimeToUpdate", true).apply();
                    refreshLocationWeather();
                }
            } else {
                tempText.setVisibility(View.GONE);
                weatherIconView.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("talkback", false)) {
                // Speaks only at second "00" of a listed minute; the spoken string follows the
                // same zone rule as the clock.
                if (talkbackMinutes.contains(minuteText) && secondText.equals("00")) {
                    SimpleDateFormat formatter;
                    if (use24Hour) {
                        formatter = new SimpleDateFormat("H:mm", appLocale);
                    } else {
                        formatter = new SimpleDateFormat("h:mm a", appLocale);
                    }
                    if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true)) {
                        formatter.setTimeZone(TimeZone.getTimeZone(gmtZones[prefs.getInt("GMT", 0) + 12]));
                    } else {
                        formatter.setTimeZone(TimeZone.getDefault());
                    }
                    String hours = formatter.format(now);
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // With media volume at 0 nothing is spoken and a dialog explains why.
                    if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                                .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                                .setMessage(getResources().getString(R.string.volumeZero))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    } else {
                        // A new engine is created for each announcement, the last one shut down;
                        // speakTime runs once it is ready.
                        if (tts != null) tts.shutdown();
                        tts = new TextToSpeech(MainActivity.this, status -> speakTime(hours, status), "com.google.android.tts");
                    }
                }
            }


        } catch (Exception ignored) {
        }
    }

    /**
     * When any digit view wraps to a second line, the current font's stored factor and sizeScale
     * both drop by 10 percent and the layout is redone: 1 becomes 0.9, then 0.81 on the next tick
     * if it still wraps.
     */
    private void adjustFontSizeForLines() {
        if (hourTextView.getLineCount() > 1 || minuteTextView.getLineCount() > 1 || secondTextView.getLineCount() > 1) {
            switch (prefs.getInt("font", 5)) {
                case 0:
                    prefs.edit().putFloat("fixFont0", prefs.getFloat("fixFont0", 1) * 9f / 10).apply();
                    break;
                case 1:
                    prefs.edit().putFloat("fixFont1", prefs.getFloat("fixFont1", 1) * 9f / 10).apply();
                    break;
                case 2:
                    prefs.edit().putFloat("fixFont2", prefs.getFloat("fixFont2", 1) * 9f / 10).apply();
                    break;
                case 3:
                    prefs.edit().putFloat("fixFont3", prefs.getFloat("fixFont3", 1) * 9f / 10).apply();
                    break;
                case 4:
                    prefs.edit().putFloat("fixFont4", prefs.getFloat("fixFont4", 1) * 9f / 10).apply();
                    break;
                case 5:
                    prefs.edit().putFloat("fixFont5", prefs.getFloat("fixFont5", 1) * 9f / 10).apply();
                    break;
                case 6:
                    prefs.edit().putFloat("fixFont6", prefs.getFloat("fixFont6", 1) * 9f / 10).apply();
                    break;
                case 7:
                    prefs.edit().putFloat("fixFont7", prefs.getFloat("fixFont7", 1) * 9f / 10).apply();
                    break;
                case 8:
                    prefs.edit().putFloat("fixFont8", prefs.getFloat("fixFont8", 1) * 9f / 10).apply();
                    break;
                case 9:
                    prefs.edit().putFloat("fixFont9", prefs.getFloat("fixFont9", 1) * 9f / 10).apply();
                    break;
            }
            sizeScale = sizeScale * 9f / 10;
            applyClockLayout();
        }
    }

    /**
     * Sets digit sizes, offsets, orientation and separator visibility for the chosen orientation
     * and clock style, then re-applies colors so alpha changes show. Portrait sizes come from the
     * screen width, landscape sizes from clockSize.
     */
    private void applyClockLayout() {
        switch (prefs.getInt("orPref", 2)) {
            case 0: //Portrait
                if (!prefs.getBoolean("flipClock", false)) {
                    // Portrait sizes: width 1080 and sizeScale 0.6 give hours 1080 * 0.6 * 1.2 =
                    // 777.6 px, minutes at "MinuteSize" 60 give 466.56 px, seconds 1080 / 5 * 0.6
                    // * 1.2 = 155.52 px.
                    hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10);
                    minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                    shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10);
                    shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    shadowSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                    separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);

                    secondTextView.setTranslationX(clockSize * sizeScale / 8);
                    shadowSecondText.setTranslationX(clockSize * sizeScale / 8);

                    // Stacked portrait lifts the minute row by MinuteSize / 100 * 60 dp (60 gives
                    // 36 dp) and drops the hour 10 dp; compact or side-by-side layouts reset both
                    // to 0.
                    if (prefs.getBoolean("compact", false) || !prefs.getBoolean("verticalPortrait", true)) {
                        minuteLayout.setTranslationY(0);
                        minuteBackLayout.setTranslationY(0);
                        hourTextView.setTranslationY(0);
                        shadowHourText.setTranslationY(0);
                    } else {
                        minuteLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100) * 60 * density);
                        minuteBackLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100) * 60 * density);
                        hourTextView.setTranslationY(10 * density);
                        shadowHourText.setTranslationY(10 * density);
                    }

                    LinearLayout minuteHourLinearLayout = findViewById(R.id.hourLayout);
                    LinearLayout minuteHourBackLinearLayout = findViewById(R.id.hourBackLayout);
                    // Side by side in portrait, hours, separator and minutes all take half the
                    // width times sizeScale times 1.2, and the seconds lose their offset and get a
                    // 10 dp start margin.
                    if (prefs.getBoolean("verticalPortrait", true)) {
                        minuteHourLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        minuteHourBackLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    } else {
                        minuteHourLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        minuteHourBackLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                        shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);

                        hourTextView.setLayoutParams(wrapLinearParams);
                        shadowHourText.setLayoutParams(wrapLinearParams);
                        minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                        shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                        minuteTextView.setLayoutParams(wrapLinearParams);
                        shadowMinuteText.setLayoutParams(wrapLinearParams);
                        separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                        shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                        minuteLayout.setLayoutParams(wrapLinearParams);
                        minuteBackLayout.setLayoutParams(wrapLinearParams);
                        minuteLayout.setTranslationY(0 * density);
                        hourTextView.setTranslationY(0 * density);
                        shadowHourText.setTranslationY(0 * density);

                        secondTextView.setTranslationX(0 * density);
                        shadowSecondText.setTranslationX(0 * density);
                        wrapLinearParams.setMarginStart((int) (10 * density));
                        secondTextView.setLayoutParams(wrapLinearParams);
                        shadowSecondText.setLayoutParams(wrapLinearParams);
                    }
                    // When blinking, only the real separator toggles and the ghost keeps its last
                    // visibility; when not blinking the ghost is shown.
                    if (prefs.getBoolean("separatorPortrait", true)) {
                        separatorTextView.setVisibility(View.VISIBLE);
                        if (blinkSeparator) {
                            if (separatorVisible) {
                                separatorTextView.setVisibility(View.VISIBLE);
                                separatorVisible = false;
                            } else {
                                separatorTextView.setVisibility(View.INVISIBLE);
                                separatorVisible = true;
                            }
                        } else {
                            shadowSeparatorText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        separatorTextView.setVisibility(View.GONE);
                        shadowSeparatorText.setVisibility(View.GONE);
                    }
                } else {
                    // Flip portrait uses the same size formulas as the digit views, applied
                    // through the flip views' own setTextSize.
                    flipHour.setTextSize(screenWidth * sizeScale * 12f / 10);
                    flipMinute.setTextSize(screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                    flipSecond.setTextSize(screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                    flipSecond.setTranslationX(clockSize * sizeScale / 8);
                    RelativeLayout minuteFlipRelativeLayout = findViewById(R.id.minuteFlipLayout);
                    if (prefs.getBoolean("compact", false) || !prefs.getBoolean("verticalPortrait", true)) {
                        minuteFlipRelativeLayout.setTranslationY(0);
                        flipHour.setTranslationY(0);
                    } else {
                        minuteFlipRelativeLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100) * 60 * density);
                        flipHour.setTranslationY(10 * density);
                    }

                    LinearLayout hourFlipLinearLayout = findViewById(R.id.hourFlipLayout);
                    if (prefs.getBoolean("verticalPortrait", true)) {
                        hourFlipLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    } else {
                        hourFlipLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        flipHour.setTextSize(screenWidth / 2f * sizeScale * 12f / 10);
                        wrapLinearParams.setMargins(8, 0, 8, 0);
                        flipHour.setLayoutParams(wrapLinearParams);
                        flipMinute.setTextSize(screenWidth / 2f * sizeScale * 12f / 10);
                        minuteFlipRelativeLayout.setLayoutParams(wrapLinearParams);
                        minuteFlipRelativeLayout.setTranslationY(0 * density);
                        flipHour.setTranslationY(0 * density);

                        flipSecond.setTranslationX(0 * density);
                        // In side-by-side flip mode the seconds line up with the bottom of the
                        // minute flip and follow it.
                        flipParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.timeFlipM);
                        flipParams.addRule(RelativeLayout.END_OF, R.id.timeFlipM);
                        flipParams.setMargins(16, 0, 8, 0);
                        flipSecond.setLayoutParams(flipParams);
                    }
                }
                break;
            case 1: //Landscape
                if (!prefs.getBoolean("flipClock", false)) {
                    // Landscape: hours, separator and minutes share clockSize times sizeScale,
                    // seconds a quarter of that, and the separator is raised by a sixteenth.
                    hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale * secondsSizeScale / 4);
                    shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    shadowSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale * secondsSizeScale / 4);
                    separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                    separatorTextView.setTranslationY(-clockSize * sizeScale / 16);
                    shadowSeparatorText.setTranslationY(-clockSize * sizeScale / 16);
                    // The narrow hour weight is used only for a one-digit hour without a leading
                    // zero.
                    if (prefs.getBoolean("zeroH", true) || Integer.parseInt(hourFormat.format(now)) >= 10) {
                        hourTextView.setLayoutParams(hourParams);
                        shadowHourText.setLayoutParams(hourParams);
                    } else {
                        hourTextView.setLayoutParams(narrowHourParams);
                        shadowHourText.setLayoutParams(narrowHourParams);
                    }

                    // The normal layout pushes hours and minutes toward the separator; compact
                    // centers them. The seconds stay at the start in both.
                    if (!prefs.getBoolean("compact", false)) {
                        hourTextView.setGravity(Gravity.END);
                        separatorTextView.setGravity(Gravity.CENTER);
                        minuteTextView.setGravity(Gravity.START);
                        secondTextView.setGravity(Gravity.START);
                        shadowHourText.setGravity(Gravity.END);
                        shadowSeparatorText.setGravity(Gravity.CENTER);
                        shadowMinuteText.setGravity(Gravity.START);
                    } else {
                        hourTextView.setGravity(Gravity.CENTER);
                        separatorTextView.setGravity(Gravity.CENTER);
                        minuteTextView.setGravity(Gravity.CENTER);
                        secondTextView.setGravity(Gravity.START);
                        shadowHourText.setGravity(Gravity.CENTER);
                        shadowSeparatorText.setGravity(Gravity.CENTER);
                        shadowMinuteText.setGravity(Gravity.CENTER);
                    }
                    shadowSecondText.setGravity(Gravity.START);
                    if (prefs.getBoolean("separatorLand", true)) {
                        separatorTextView.setVisibility(View.VISIBLE);
                        if (blinkSeparator) {
                            if (separatorVisible) {
                                separatorTextView.setVisibility(View.VISIBLE);
                                separatorVisible = false;
                            } else {
                                separatorTextView.setVisibility(View.INVISIBLE);
                                separatorVisible = true;
                            }
                        } else {
                            shadowSeparatorText.setVisibility(View.VISIBLE);
                        }

                        // Font 6 moves the separator right by clockSize * fontScale / 8.
                        if (prefs.getInt("font", 5) == 6) {
                            separatorTextView.setTranslationX(clockSize * fontScale / 8);
                        }
                        if (prefs.getInt("font", 5) == 8) {
                            separatorTextView.setTranslationY(separatorTextView.getY() + 10 * density);
                            shadowSeparatorText.setTranslationY(separatorTextView.getY() + 10 * density);
                        }
                    } else {
                        separatorTextView.setVisibility(View.INVISIBLE);
                        shadowSeparatorText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    flipHour.setTextSize(clockSize * sizeScale);
                    flipMinute.setTextSize(clockSize * sizeScale);
                    flipSecond.setTextSize(clockSize * sizeScale * secondsSizeScale / 4);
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
                break;
            case 2: //Auto
                // "Auto" chooses portrait or landscape formulas by comparing the width and height
                // measured in onCreate.
                if (screenWidth < screenHeight) {
                    if (!prefs.getBoolean("flipClock", false)) {
                        hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10);
                        minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                        secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                        shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10);
                        shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                        shadowSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                        separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                        shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);

                        secondTextView.setTranslationX(clockSize * sizeScale / 8);
                        shadowSecondText.setTranslationX(clockSize * sizeScale / 8);

                        if (prefs.getBoolean("compact", false) || !prefs.getBoolean("verticalPortrait", true)) {
                            minuteLayout.setTranslationY(0);
                            minuteBackLayout.setTranslationY(0);
                            hourTextView.setTranslationY(0);
                            shadowHourText.setTranslationY(0);
                        } else {
                            minuteLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100 * 60 * density));
                            minuteBackLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100 * 60 * density));
                            hourTextView.setTranslationY(10 * density);
                            shadowHourText.setTranslationY(10 * density);
                        }

                        LinearLayout minuteHourLinearLayout = findViewById(R.id.hourLayout);
                        LinearLayout minuteHourBackLinearLayout = findViewById(R.id.hourBackLayout);
                        if (prefs.getBoolean("verticalPortrait", true)) {
                            minuteHourLinearLayout.setOrientation(LinearLayout.VERTICAL);
                            minuteHourBackLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        } else {
                            minuteHourLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            minuteHourBackLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                            shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);

                            hourTextView.setLayoutParams(wrapLinearParams);
                            shadowHourText.setLayoutParams(wrapLinearParams);
                            minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                            shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                            minuteTextView.setLayoutParams(wrapLinearParams);
                            shadowMinuteText.setLayoutParams(wrapLinearParams);
                            separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                            shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 2f * sizeScale * 12f / 10);
                            minuteLayout.setLayoutParams(wrapLinearParams);
                            minuteBackLayout.setLayoutParams(wrapLinearParams);
                            minuteLayout.setTranslationY(0 * density);
                            hourTextView.setTranslationY(0 * density);
                            shadowHourText.setTranslationY(0 * density);

                            secondTextView.setTranslationX(0 * density);
                            shadowSecondText.setTranslationX(0 * density);
                            wrapLinearParams.setMarginStart((int) (10 * density));
                            secondTextView.setLayoutParams(wrapLinearParams);
                            shadowSecondText.setLayoutParams(wrapLinearParams);
                        }
                        if (prefs.getBoolean("separatorPortrait", true)) {
                            separatorTextView.setVisibility(View.VISIBLE);
                            if (blinkSeparator) {
                                if (separatorVisible) {
                                    separatorTextView.setVisibility(View.VISIBLE);
                                    separatorVisible = false;
                                } else {
                                    separatorTextView.setVisibility(View.INVISIBLE);
                                    separatorVisible = true;
                                }
                            } else {
                                shadowSeparatorText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            separatorTextView.setVisibility(View.GONE);
                            shadowSeparatorText.setVisibility(View.GONE);
                        }
                    } else {
                        flipHour.setTextSize(screenWidth * sizeScale * 12f / 10);
                        flipMinute.setTextSize(screenWidth * sizeScale * 12f / 10 * prefs.getInt("MinuteSize", 60) / 100);
                        flipSecond.setTextSize(screenWidth / 5f * sizeScale * secondsSizeScale * 12f / 10);
                        flipSecond.setTranslationX(clockSize * sizeScale / 8);
                        RelativeLayout minuteFlipRelativeLayout = findViewById(R.id.minuteFlipLayout);
                        if (prefs.getBoolean("compact", false) || !prefs.getBoolean("verticalPortrait", true)) {
                            minuteFlipRelativeLayout.setTranslationY(0);
                            flipHour.setTranslationY(0);
                        } else {
                            minuteFlipRelativeLayout.setTranslationY(-((float) prefs.getInt("MinuteSize", 60) / 100 * 60 * density));
                            flipHour.setTranslationY(10 * density);
                        }

                        LinearLayout hourFlipLinearLayout = findViewById(R.id.hourFlipLayout);
                        if (prefs.getBoolean("verticalPortrait", true)) {
                            hourFlipLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        } else {
                            hourFlipLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            flipHour.setTextSize(screenWidth / 2f * sizeScale * 12f / 10);
                            wrapLinearParams.setMargins(8, 0, 8, 0);
                            flipHour.setLayoutParams(wrapLinearParams);
                            flipMinute.setTextSize(screenWidth / 2f * sizeScale * 12f / 10);
                            minuteFlipRelativeLayout.setLayoutParams(wrapLinearParams);
                            minuteFlipRelativeLayout.setTranslationY(0 * density);
                            flipHour.setTranslationY(0 * density);

                            flipSecond.setTranslationX(0 * density);
                            flipParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.timeFlipM);
                            flipParams.addRule(RelativeLayout.END_OF, R.id.timeFlipM);
                            flipParams.setMargins(16, 0, 8, 0);
                            flipSecond.setLayoutParams(flipParams);
                        }
                    }
                } else {  //Landscape
                    if (!prefs.getBoolean("flipClock", false)) {
                        hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        minuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale * secondsSizeScale / 4);
                        shadowHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        shadowMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        shadowSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale * secondsSizeScale / 4);
                        separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        shadowSeparatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize * sizeScale);
                        separatorTextView.setTranslationY(-clockSize * sizeScale / 16);
                        shadowSeparatorText.setTranslationY(-clockSize * sizeScale / 16);
                        if (prefs.getBoolean("zeroH", true) || Integer.parseInt(hourFormat.format(now)) >= 10) {
                            hourTextView.setLayoutParams(hourParams);
                            shadowHourText.setLayoutParams(hourParams);
                        } else {
                            hourTextView.setLayoutParams(narrowHourParams);
                            shadowHourText.setLayoutParams(narrowHourParams);
                        }

                        if (!prefs.getBoolean("compact", false)) {
                            hourTextView.setGravity(Gravity.END);
                            separatorTextView.setGravity(Gravity.CENTER);
                            minuteTextView.setGravity(Gravity.START);
                            secondTextView.setGravity(Gravity.START);
                            shadowHourText.setGravity(Gravity.END);
                            shadowSeparatorText.setGravity(Gravity.CENTER);
                            shadowMinuteText.setGravity(Gravity.START);
                        } else {
                            hourTextView.setGravity(Gravity.CENTER);
                            separatorTextView.setGravity(Gravity.CENTER);
                            minuteTextView.setGravity(Gravity.CENTER);
                            secondTextView.setGravity(Gravity.START);
                            shadowHourText.setGravity(Gravity.CENTER);
                            shadowSeparatorText.setGravity(Gravity.CENTER);
                            shadowMinuteText.setGravity(Gravity.CENTER);
                        }
                        shadowSecondText.setGravity(Gravity.START);
                        if (prefs.getBoolean("separatorLand", true)) {
                            separatorTextView.setVisibility(View.VISIBLE);
                            if (blinkSeparator) {
                                if (separatorVisible) {
                                    separatorTextView.setVisibility(View.VISIBLE);
                                    separatorVisible = false;
                                } else {
                                    separatorTextView.setVisibility(View.INVISIBLE);
                                    separatorVisible = true;
                                }
                            } else {
                                shadowSeparatorText.setVisibility(View.VISIBLE);
                            }

                            if (prefs.getInt("font", 5) == 6) {
                                separatorTextView.setTranslationX(clockSize * fontScale / 8);
                            }
                            if (prefs.getInt("font", 5) == 8) {
                                separatorTextView.setTranslationY(separatorTextView.getY() + 10 * density);
                                shadowSeparatorText.setTranslationY(separatorTextView.getY() + 10 * density);
                            }
                        } else {
                            separatorTextView.setVisibility(View.INVISIBLE);
                            shadowSeparatorText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        flipHour.setTextSize(clockSize * sizeScale);
                        flipMinute.setTextSize(clockSize * sizeScale);
                        flipSecond.setTextSize(clockSize * sizeScale * secondsSizeScale / 4);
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
        }

        // A custom background dims with night mode; the theme background stays fully opaque.
        if (prefs.getInt("colorBack", 0) != 0) {
            backgroundLayout.setAlpha(nightAlpha);
        } else {
            backgroundLayout.setAlpha(1f);
        }

        applyColorsAndFonts();
    }

    /**
     * Called 1.5 seconds after speaking to allow the next announcement.
     */
    private void resetSpeechFlag() {
        ttsReady = true;
    }

    /**
     * Speaks the time with pitch and rate set from percentages (150 gives 1.5) in the app
     * language, replacing anything queued; a failed engine start shows a dialog.
     */
    private void speakTime(String hours, int status) {
        if (status == TextToSpeech.SUCCESS && ttsReady) {
            tts.setPitch(prefs.getInt("pitchTalk", 100) / 100f);
            tts.setSpeechRate(prefs.getInt("speedTalk", 100) / 100f);
            tts.setLanguage(appLocale);
            tts.speak(hours, TextToSpeech.QUEUE_FLUSH, null);
            ttsReady = false;
            new Handler().postDelayed(this::resetSpeechFlag, 1500);
        } else {
            new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                    .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                    .setMessage(getResources().getString(R.string.mTTSProblem))
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    /**
     * Reports through "talkAvailable" whether the device language is supported, then sets pitch,
     * rate and the app language for later speech.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                prefs.edit().putBoolean("talkAvailable", false).apply();
            } else {
                prefs.edit().putBoolean("talkAvailable", true).apply();
                tts.setPitch(prefs.getInt("pitchTalk", 100) / 100f);
                tts.setSpeechRate(prefs.getInt("speedTalk", 100) / 100f);
                tts.setLanguage(appLocale);
            }
        } else {
            prefs.edit().putBoolean("talkAvailable", false).apply();
        }
    }

    /**
     * Asks for location permission when missing, requests one high-accuracy location update, and
     * starts a CurrentWeatherLoader when connected or when saved coordinates exist; otherwise it
     * shows "no data".
     */
    private void refreshLocationWeather() {
        checkLocationPermission();
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setNumUpdates(1);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                List<Location> locations = result.getLocations();
                if (locations.size() != 0) {
                    Location location = locations.get(0);
                }
            }
        };
        if (locationProviderEnabled) {
            // Without permission the request throws a SecurityException, which is ignored; the
            // loader still runs and falls back to saved coordinates.
            try {
                locationClient.requestLocationUpdates(locationRequest, callback, null);
            } catch (SecurityException ignored) {
            }
            if (isNetworkConnected()) {
                MainActivity.CurrentWeatherLoader clockWeather = new MainActivity.CurrentWeatherLoader(locationClient, prefs, appLocale, handler);
                clockWeather.start();
                tempText.setVisibility(View.VISIBLE);
                weatherIconView.setVisibility(View.VISIBLE);
            } else {
                tempText.setVisibility(View.VISIBLE);
                tempText.setText(getResources().getString(R.string.noData));
                weatherIconView.setVisibility(View.GONE);
            }
        } else if (prefs.getFloat("lastLatitude", 0) != 0 && prefs.getFloat("lastLongitude", 0) != 0) {
            MainActivity.CurrentWeatherLoader clockWeather = new MainActivity.CurrentWeatherLoader(locationClient, prefs, appLocale, handler);
            clockWeather.start();
            tempText.setVisibility(View.VISIBLE);
            weatherIconView.setVisibility(View.VISIBLE);
        } else {
            tempText.setVisibility(View.VISIBLE);
            tempText.setText(getResources().getString(R.string.noData));
            weatherIconView.setVisibility(View.GONE);
        }
    }

    /**
     * True when an active network exists and is connected or connecting.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Opens the system permission prompt for fine location from the explanation dialog's OK
     * button.
     */
    private void requestLocationPermission(DialogInterface dialog, int whichButton) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 42);
    }

    /**
     * Shows an explanation first; the system prompt appears only after OK, and the caller
     * continues without waiting for the answer.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                    .setTitle(getResources().getString(R.string.meteoShow))
                    .setMessage(getResources().getString(R.string.messagePosition))
                    .setPositiveButton(android.R.string.ok, this::requestLocationPermission)
                    .create().show();
        }
    }

    /**
     * ACTION_DOWN hides any open quick buttons, shows them around the touch point on a double tap,
     * shows the system bars and the gear for 5 seconds, and records the drag start. ACTION_MOVE
     * changes night brightness when drag control is on.
     */
    private boolean onScreenTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTapTime = System.currentTimeMillis();
                if (floatingButtonsShown) {
                    floatingButton.setVisibility(View.GONE);
                    nightButton.setVisibility(View.GONE);
                    calendarButton.setVisibility(View.GONE);
                    lightButton.setVisibility(View.GONE);
                    alarmButton.setVisibility(View.GONE);
                    floatingButtonsShown = false;
                }
                // Double tap opens the floating quick-action buttons around the touch point
                if (lastTapTime - prefs.getLong("time_tap", 0) < 300) {
                    int sign;
                    // In right-to-left layouts the horizontal offsets are mirrored by this sign.
                    if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    floatingButton.setVisibility(View.VISIBLE);
                    floatingButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_torta3));
                    floatingButtonsShown = true;
                    nightButton.setVisibility(View.VISIBLE);
                    if (prefs.getBoolean("night", false)) {
                        nightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_sunny));
                    } else {
                        nightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_brightness_2_24));
                    }
                    calendarButton.setVisibility(View.VISIBLE);
                    if (hasFlash) {
                        lightButton.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                            // The first camera's id is stored here for toggleTorch, so the torch
                            // works only after the buttons have been shown.
                            try {
                                cameraId = cameraManager.getCameraIdList()[0];
                            } catch (CameraAccessException e) {
                            }
                        }
                    }
                    alarmButton.setVisibility(View.VISIBLE);
                    floatingButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    nightButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    calendarButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    lightButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    alarmButton.setColorFilter(Color.parseColor(colorHexes[colorIndex]));
                    // For left-to-right, x is the raw touch x; for right-to-left, the screen width
                    // is subtracted, so rawX 300 on a 1080 px screen gives -780.
                    int imageStartingPointX = (int) event.getRawX() - screenWidth * (-sign + 1) / 2;
                    int imageStartingPointY = (int) event.getRawY();
                    floatingButton.setTranslationX(imageStartingPointX - sign * 75 * density);
                    floatingButton.setTranslationY(imageStartingPointY - 75 * density);
                    // Buttons sit around the touch point, 40 dp apart: night to the right, alarm
                    // to the left, calendar below and torch above, each offset by 32.5 dp.
                    float distanceX = -(float) (density * 32.5);
                    float distanceY = -(float) (density * 32.5);
                    float extra = density * 40;
                    nightButton.setTranslationX(imageStartingPointX + sign * distanceX + extra);
                    nightButton.setTranslationY(imageStartingPointY + distanceY);
                    calendarButton.setTranslationX(imageStartingPointX + sign * distanceX);
                    calendarButton.setTranslationY(imageStartingPointY + distanceY + extra);
                    alarmButton.setTranslationX(imageStartingPointX + sign * distanceX - extra);
                    alarmButton.setTranslationY(imageStartingPointY + distanceY);
                    lightButton.setTranslationX(imageStartingPointX + sign * distanceX);
                    lightButton.setTranslationY(imageStartingPointY + distanceY - extra);
                    nightButton.bringToFront();
                    calendarButton.bringToFront();
                    alarmButton.bringToFront();
                    lightButton.bringToFront();
                    alarmButton.setOnClickListener(this::openAlarmListAlt);
                    calendarButton.setOnClickListener(this::openCalendar);
                    lightButton.setOnClickListener(this::toggleTorch);
                    nightButton.setOnClickListener(this::onNightToggleClick);
                }
                // Saved in prefs so the next ACTION_DOWN can measure the gap; taps less than 300
                // ms apart count as a double tap.
                prefs.edit().putLong("time_tap", lastTapTime).apply();
                touchStartY = event.getY();
                // The drag starts from the current night brightness.
                brightnessAtTouch = prefs.getInt("notteLum", 35);
                if (prefs.getBoolean("status", false)) {
                    if (fullscreenLayout) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                        if (statusBarHeight > 0) {
                            fullParams.setMargins(0, statusBarHeight, 0, 0);
                            rootLayout.setLayoutParams(fullParams);
                        }
                    }
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    if (statusBarHeight > 0) {
                        fullParams.setMargins(0, statusBarHeight, 0, 0);
                        rootLayout.setLayoutParams(fullParams);
                    }
                }
                if (prefs.getBoolean("pref", false)) {
                    if (prefButton.getVisibility() == View.INVISIBLE) {
                        prefButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                        prefButton.setVisibility(View.VISIBLE);
                    }
                }
                // Touch handling stays with this listener; hideSystemUi makes the root clickable
                // again 5 seconds later.
                rootLayout.setClickable(false);
                new Handler().postDelayed(this::hideSystemUi, 5000);
                break;
            case MotionEvent.ACTION_MOVE:
                if (prefs.getInt("nightControls", 0) == 1) {
                    if (prefs.getBoolean("night", false)) {
                        float touchLevel = event.getY();
                        // The drag is measured in percent of the screen height: 400 px up on a
                        // 2000 px screen adds 20, so 35 becomes 55. The result stops at 15 unless
                        // "allow_below_15" is set, and at 100.
                        int val = (int) ((touchStartY - touchLevel) * 100 / screenHeight);  // "(moving) up" when touchStartY - touchLevel is positive
                        if ((brightnessAtTouch + val < 15) && !prefs.getBoolean("allow_below_15", false)) {
                            prefs.edit().putInt("notteLum", 15).apply();
                        } else {
                            if (brightnessAtTouch + val > 100) {
                                prefs.edit().putInt("notteLum", 100).apply();
                            } else {
                                prefs.edit().putInt("notteLum", brightnessAtTouch + val).apply();
                            }
                        }
                        nightAlpha = (float) prefs.getInt("notteLum", 35) / 100;
                        // Redraws at once so the new alpha shows during the drag.
                        updateClockOnUiThread();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Returns true for every event so the root view keeps receiving the whole gesture.
        return true;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    class BrightnessSensorListener implements SensorEventListener {
        public BrightnessSensorListener(MainActivity context) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float val = event.values[0];
            if (val >= 50) {
                nightAlpha = 1;
            }
            if (val < 50) {
                nightAlpha = 20f / 100;
            }
            if (val < 20) {
                nightAlpha = 15f / 100;
            }
            if (val < 5) {
                nightAlpha = 10f / 100;
            }
            updateClockOnUiThread();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Ignored
        }
    }

    /**
     * Undoes the touch state 5 seconds after a tap: hides the bars again with the matching root
     * margin, fades out the gear when it is set to hide, and makes the root clickable.
     */
    private void hideSystemUi() {
        try {
            if (prefs.getBoolean("status", false)) {
                if (fullscreenLayout) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    fullParams.setMargins(0, 0, 0, 0);
                    rootLayout.setLayoutParams(fullParams);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                if (statusBarHeight > 0) {
                    fullParams.setMargins(0, statusBarHeight, 0, 0);
                    rootLayout.setLayoutParams(fullParams);
                }
            }
            if (prefs.getBoolean("pref", false)) {
                if (prefButton.getVisibility() == View.VISIBLE) {
                    prefButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    prefButton.setVisibility(View.INVISIBLE);
                }
            }
            rootLayout.setClickable(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * The three alarm-label handlers all open the alarm list.
     */
    private void onAlarmClickNoLegacy(View v) {
        openAlarmList();
    }

    private void onAlarmClickLegacy(View v) {
        openAlarmList();
    }

    private void onAlarmClickOld(View v) {
        openAlarmList();
    }

    /**
     * Toggles night mode and recreates the activity so onResume applies it; with the schedule on,
     * the user must first agree to turn the schedule off.
     */
    private void onNightToggleClick(View v) {
        if (prefs.getBoolean("scheduleNightMode", false)) {
            new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme)
                    .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                    .setMessage(getResources().getString(R.string.deactivateSchedule))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        prefs.edit().putBoolean("scheduleNightMode", false).apply();
                        if (prefs.getBoolean("night", false)) {
                            prefs.edit().putBoolean("night", false).apply();
                        } else {
                            prefs.edit().putBoolean("night", true).apply();
                        }
                        recreate();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            if (prefs.getBoolean("night", false)) {
                prefs.edit().putBoolean("night", false).apply();
            } else {
                prefs.edit().putBoolean("night", true).apply();
            }
            recreate();
        }
    }

    /**
     * Opens the system alarm list; when no app handles it, a dialog offers the clock app's store
     * page, through the store app or else the web page.
     */
    private void openAlarmListAlt(View v) {
        Intent alarmsIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        try {
            startActivity(alarmsIntent);
        } catch (Exception e) {
            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme);
            b.setTitle(getResources().getString(android.R.string.dialog_alert_title));
            b.setMessage(getResources().getString(R.string.no_alarm_system));
            b.setPositiveButton(getResources().getString(android.R.string.ok), (dialog, whichButton) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.deskclock"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
            });
            b.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, whichButton) -> dialog.dismiss());
            b.show();
        }
    }

    /**
     * Same flow as openAlarmListAlt, used by the alarm label.
     */
    private void openAlarmList() {
        Intent alarmsIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        try {
            startActivity(alarmsIntent);
        } catch (Exception e) {
            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme);
            b.setTitle(getResources().getString(android.R.string.dialog_alert_title));
            b.setMessage(getResources().getString(R.string.no_alarm_system));
            b.setPositiveButton(getResources().getString(android.R.string.ok), (dialog, whichButton) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.deskclock"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
            });
            b.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, whichButton) -> dialog.dismiss());
            b.show();
        }
    }

    /**
     * Opens the calendar app's time view through the calendar content URI; when no app handles it,
     * a framework dialog says so.
     */
    private void openCalendar(View v) {
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon();
        uri.appendPath("time");
        Intent calendarIntent = new Intent(Intent.ACTION_VIEW).setData(uri.build());
        try {
            startActivity(calendarIntent);
        } catch (Exception e) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this, R.style.PreferencesTheme);
            builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
            builder.setMessage(getResources().getString(R.string.noService));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Turns the flash on or off and records the state in "torciaOn". From Marshmallow on it uses
     * the camera id found on double tap; older devices open the legacy camera in torch mode and
     * keep it in the static field so the next tap can release it. Errors are ignored.
     */
    private void toggleTorch(View v) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!prefs.getBoolean("torciaOn", false)) {
                        cameraManager.setTorchMode(cameraId, true);
                        prefs.edit().putBoolean("torciaOn", true).apply();
                    } else {
                        cameraManager.setTorchMode(cameraId, false);
                        prefs.edit().putBoolean("torciaOn", false).apply();
                    }
                } catch (CameraAccessException e) {
                }
            } else {
                if (!prefs.getBoolean("torciaOn", false)) {
                    flashCamera = Camera.open();
                    Camera.Parameters p = flashCamera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashCamera.setParameters(p);
                    flashCamera.startPreview();
                    prefs.edit().putBoolean("torciaOn", true).apply();
                } else {
                    flashCamera.stopPreview();
                    flashCamera.release();
                    flashCamera = null;
                    prefs.edit().putBoolean("torciaOn", false).apply();
                }
            }
        } catch (Exception ignored) {
        }
    }

}
