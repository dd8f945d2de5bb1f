/*
 * Keeps a draggable clock floating over other apps. onCreate applies the chosen language, adds a
 * hidden remove target and the clock window to the WindowManager, then attaches a
 * FloatingTouchListener. A background ticker thread posts refreshClock to the main thread every
 * second. Each refresh rereads the shared preferences to set color, font, time, date and
 * next-alarm text, so settings changes show up within a second. The screen size, touch start
 * coordinates and window positions are package fields shared with FloatingTouchListener and
 * DragStartRunnable, and onDestroy interrupts the ticker and removes both windows.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class FloatingClockService extends Service {

    private TextView timeView;
    private TextView dateView;
    private TextView alarmView;
    private ImageView alarmIcon;
    /**
     * Ticker thread; FloatingTouchListener also interrupts it when the clock is dropped on the
     * remove target.
     */
    Thread clockThread;
    private SharedPreferences prefs;
    private Locale locale;
    private Typeface typeface;
    private float fontScale;
    /**
     * These formats and text pieces are recreated on every refreshClock call from the current
     * preferences and locale.
     */
    private SimpleDateFormat weekdayFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat monthNameFormat;
    private SimpleDateFormat yearFormat;
    private DateFormat dateFormat;
    private String weekdayName;
    private String dayNumber;
    private String monthNumber;
    private String monthName;
    private String yearText;
    private String dateSeparator;
    private String dateText;
    private String dateDisplay;
    WindowManager windowManager;
    View floatingView;
    View removeView;
    /**
     * Pointer and window coordinates captured by FloatingTouchListener on ACTION_DOWN; each move
     * places the window at its start position plus the pointer's offset from its start.
     */
    int windowStartY, windowStartX, touchStartY, touchStartX;
    ImageView removeImage;
    /**
     * Display size in pixels, filled by updateScreenSize in onCreate and on every configuration
     * change; used to place the remove target and to clamp the clock.
     */
    final Point screenSize = new Point();
    /**
     * Toggled on each refresh while blinking is on, so the time separator alternates between a
     * colon and a space every second.
     */
    private boolean blinkState = true;

    /**
     * Indexed by the "color" preference; slots 7 and 8 are overwritten in refreshClock from the
     * custom and manual color preferences before use, and since the array is static those writes
     * are shared by every instance.
     */
    private static final String[] colorHexes = {
            "#FF0000",
            "#00FF00",
            "#FFFF00",
            "#0000FF",
            "#FF00FF",
            "#FFFFFF",
            "#00BCD4",
            "#FF0000",
            "#FF0000"
    };
    /**
     * Indexed by the "separatorDate" preference.
     */
    private final String[] separators = new String[]{"/", ".", " "};

    /**
     * Index 12 is GMT+0:00 and refreshClock reads index 12 plus the "GMT" preference, so only
     * values from -12 to 12 stay inside the array; a stored 3 gives index 15, GMT-3:00, and -3
     * gives index 9, GMT+3:00.
     */
    private final String[] gmtZones = new String[]{"GMT+12:00","GMT+11:00","GMT+10:00","GMT+9:00","GMT+8:00","GMT+7:00","GMT+6:00","GMT+5:00","GMT+4:00","GMT+3:00","GMT+2:00",
            "GMT+1:00","GMT+0:00","GMT-1:00","GMT-2:00","GMT-3:00","GMT-4:00","GMT-5:00","GMT-6:00","GMT-7:00","GMT-8:00",
            "GMT-9:00","GMT-10:00","GMT-11:00","GMT-12:00"};
    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private LinearLayout rootContainer;

    /**
     * Runs on clockThread and requests one refresh per second until the thread is interrupted.
     */
    class ClockTicker implements Runnable {
        @Override
        public void run() {
            while (!clockThread.isInterrupted()) {
                scheduleUpdate();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again here; without it isInterrupted() would return false and the loop would
                    // keep running.
                    clockThread.interrupt();
                }
            }
        }
    }

    /**
     * Inflates the clock layout and adds it as an overlay window. It then caches the child views
     * that refreshClock writes to and starts the ticker unless one is already running.
     */
    private void showFloatingView(LayoutInflater layoutInflater) {
        // Create the layout params for the floating widget
        floatingView = layoutInflater.inflate(R.layout.floating_widget_layout, null);
        WindowManager.LayoutParams params;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY, while older releases
        // use TYPE_PHONE; FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // TOP|START gravity makes params.x and params.y offsets from the top-left corner, which
        // the drag and clamping code relies on; the clock starts 100 px down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;
        // Add the view to the window
        windowManager.addView(floatingView, params);
        // Set up widget views
        timeView = floatingView.findViewById(R.id.floatingTimeBig);
        dateView = floatingView.findViewById(R.id.floatingDate);
        alarmView = floatingView.findViewById(R.id.floatingAlarm);
        alarmIcon = floatingView.findViewById(R.id.alarmImageFloating);
        rootContainer = floatingView.findViewById(R.id.root_container);

        // A new ticker is started only when none exists or the previous one has ended, so this
        // method never creates a second live thread.
        if (clockThread == null) {
            clockThread = new Thread(new ClockTicker());
            clockThread.start();
        } else if (!clockThread.isAlive()) {
            clockThread = new Thread(new ClockTicker());
            clockThread.start();
        }
    }

    /**
     * Adds the drop target that closes the clock as a second overlay window, hidden until a long
     * press. FLAG_LAYOUT_NO_LIMITS lets positionRemoveView place it without the window being held
     * inside the screen bounds.
     */
    private void addRemoveView(LayoutInflater layoutInflater) {
        removeView = layoutInflater.inflate(R.layout.remove_floating_widget_layout, null);
        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );
        } else params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        removeView.setVisibility(View.GONE);
        // FloatingTouchListener reads and resizes this image's layout size to enlarge the target
        // while the clock hovers over it.
        removeImage = removeView.findViewById(R.id.remove_img);
        windowManager.addView(removeView, params);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void scheduleUpdate() {
        new Handler(Looper.getMainLooper()).post(this::refreshClock);
    }

    /**
     * Converts 25 dp to pixels, rounding up; at density 2.625 that is ceil(65.625) = 66 px. Used
     * as the bottom margin for the remove target and for the clamped clock.
     */
    final int getOffsetPx() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the default display size into screenSize, which FloatingTouchListener and
     * positionRemoveView use.
     */
    private void updateScreenSize() {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    /**
     * Must run after showFloatingView, since it looks up root_container inside floatingView; the
     * whole container becomes the drag handle.
     */
    private void setupDragListener() {
        View dragHandle = floatingView.findViewById(R.id.root_container);
        dragHandle.setOnTouchListener(new FloatingTouchListener(this));
    }


    /**
     * Runs on the main thread once per tick and reapplies every display preference, which is how
     * setting changes take effect. It depends on the views cached by showFloatingView and on the
     * locale set in onCreate.
     */
    private void refreshClock() {
        // Index into colorHexes; values 7 and 8 select the custom and manual slots filled below.
        int selectedColor = prefs.getInt("color", 0);
        // Set color
        if (selectedColor == 7) {
            int customColor = prefs.getInt("customColor", Color.RED);
            // Keeps only the RGB bits and formats them as six hex digits; for example 0xFF123456
            // becomes "#123456".
            colorHexes[7] = String.format("#%06X", (0xFFFFFF & customColor));
        }
        if (selectedColor == 8) {
            // A manual value is accepted with or without a leading "#", so "12AB34" becomes
            // "#12AB34"; a string Color.parseColor cannot read makes the lines below throw
            // IllegalArgumentException.
            if (Objects.requireNonNull(prefs.getString("manualColor", "000000")).contains("#"))
                colorHexes[8] = prefs.getString("manualColor", "000000");
            else colorHexes[8] = ("#") + prefs.getString("manualColor", "000000");
        }
        timeView.setTextColor(Color.parseColor(colorHexes[selectedColor]));
        dateView.setTextColor(Color.parseColor(colorHexes[selectedColor]));
        alarmView.setTextColor(Color.parseColor(colorHexes[selectedColor]));
        alarmIcon.setColorFilter(Color.parseColor(colorHexes[selectedColor]));
        // The background drawable is reloaded on every tick and drawn with alpha 175 out of 255.
        Drawable background = getResources().getDrawable(R.drawable.dialog_back);
        background.setAlpha(175);
        rootContainer.setBackground(background);

        // Set font
        int fontPos = prefs.getInt("font", 5);
        switch (fontPos) {
            case 0:
                typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                fontScale = prefs.getFloat("fixFont0", 1.0f) * .85f;
                break;
            case 1:
                typeface = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont1", 1.0f) * .65f;
                break;
            case 2:
                typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                fontScale = prefs.getFloat("fixFont2", 1.0f) * .65f;
                break;
            case 3:
                typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                fontScale = prefs.getFloat("fixFont3", 1.0f) * .6f;
                break;
            case 4:
                typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont4", 1.0f) * .65f;
                break;
            case 5:
                typeface = Typeface.DEFAULT;
                fontScale = prefs.getFloat("fixFont5", 1.0f) * .6f;
                break;
            case 6:
                typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                fontScale = prefs.getFloat("fixFont6", 1.0f) * .52f;
                break;
            case 7:
                typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                fontScale = prefs.getFloat("fixFont7", 1.0f) * .6f;
                break;
            case 8:
                typeface = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                fontScale = prefs.getFloat("fixFont8", 1.0f) * .65f;
                break;
            case 9:
                typeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                fontScale = prefs.getFloat("fixFont9", 1.0f) * .6f;
                break;
        }
        fontScale = (float) (fontScale * 1.7);
        // With "fontToClock" set, the date and alarm lines keep the default typeface at a fixed 40
        // px; otherwise they follow the clock font at 40 px times the same scale.
        if (prefs.getBoolean("fontToClock", false)){
            dateView.setTypeface(Typeface.DEFAULT);
            alarmView.setTypeface(Typeface.DEFAULT);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            alarmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        }else {
            dateView.setTypeface(typeface);
            alarmView.setTypeface(typeface);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * fontScale);
            alarmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * fontScale);
        }
        timeView.setTypeface(typeface);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100 * fontScale);

        //timeFormat
        String timeHourFormat;
        String timeSecondFormat;
        String timeAMPMFormat;
        String timeSeparator;
        SimpleDateFormat timeFormat;
        // Builds the time pattern from parts: "format" selects 24-hour H/HH, and otherwise 12-hour
        // h/hh with an optional " a" marker. With 12-hour, zero padding, AM/PM, no seconds and no
        // blink, the pattern is "hh:mm a", which shows as "07:05 PM" in Locale.US.
        if (prefs.getBoolean("format", false)){
            if (prefs.getBoolean("zeroH", true))
                timeHourFormat = "HH";
            else timeHourFormat = "H";
            timeAMPMFormat = "";
        }else{
            if (prefs.getBoolean("zeroH", true))
                timeHourFormat = "hh";
            else timeHourFormat = "h";
            if(prefs.getBoolean("showAMPM", true))
                timeAMPMFormat = " a";
            else timeAMPMFormat = "";
        }
        if (prefs.getBoolean("second", false)){
            timeSecondFormat = ":ss";
        }else{
            timeSecondFormat = "";
        }
        // With blink on, the separator alternates each tick, giving "hh:mm" one second and "hh mm"
        // the next.
        if (prefs.getBoolean("blink", false)){
            if (blinkState){
                timeSeparator = ":";
                blinkState = false;
            }else {
                timeSeparator = " ";
                blinkState = true;
            }
        }else timeSeparator =  ":";

        // "numeri" formats with Locale.US whatever language is chosen, so digits and the AM/PM
        // marker follow US formatting.
        if (prefs.getBoolean("numeri", false)){
            timeFormat = new SimpleDateFormat(timeHourFormat + timeSeparator + "mm" + timeSecondFormat + timeAMPMFormat, Locale.US);
        }else {
            timeFormat = new SimpleDateFormat(timeHourFormat + timeSeparator + "mm" + timeSecondFormat + timeAMPMFormat, locale);
        }

        //GMT
        if(!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoClock", true))
            timeFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[12 + prefs.getInt("GMT", 0)]));
        else timeFormat.setTimeZone(TimeZone.getDefault());
        // This one instant feeds the time, the date and the alarm distance, so all lines agree
        // within a tick.
        Date now = new Date();
        timeView.setText(timeFormat.format(now));

        // Every date piece is formatted from now in the chosen locale; dateStyle 0 uses the
        // locale's medium date instead of these pieces.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        if(prefs.getBoolean("dayExtendedDate", false))
            weekdayFormat = new SimpleDateFormat("EEEE - ",locale);
        else weekdayFormat = new SimpleDateFormat("EEE - ",locale);
        if (prefs.getBoolean("zeroDate", true))
        {
            dayFormat = new SimpleDateFormat("dd",locale);
            monthFormat = new SimpleDateFormat("MM",locale);
        }else {
            dayFormat = new SimpleDateFormat("d",locale);
            monthFormat = new SimpleDateFormat("M",locale);
        }
        if (prefs.getBoolean("monthExtendedDate", false))
            monthNameFormat = new SimpleDateFormat("MMMM",locale);
        else monthNameFormat = new SimpleDateFormat("MMM",locale);
        yearFormat = new SimpleDateFormat("yyyy", locale);
        weekdayName = weekdayFormat.format(now);
        // Capitalizes the first letter and lowercases the rest, so "mon - " becomes "Mon - "; the
        // literal " - " in the pattern keeps the result non-empty for substring(0, 1).
        weekdayName = weekdayName.substring(0, 1).toUpperCase() + weekdayName.substring(1).toLowerCase();
        dayNumber = dayFormat.format(now);
        monthNumber = monthFormat.format(now);
        monthName = monthNameFormat.format(now);
        monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1).toLowerCase();
        yearText = yearFormat.format(now);
        // Index into separators; a stored value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        dateSeparator = separators[prefs.getInt("separatorDate", 0)];

        // Style 1 is day-month-year, 2 is month-day-year, 3 and 4 are the same with the weekday
        // prefix, 5 is year-month-day, and 6 and 7 use the month name instead of its number.
        switch (prefs.getInt("dateStyle", 0)){
            case 1:
                dateText = dayNumber + dateSeparator + monthNumber + dateSeparator + yearText;
                break;
            case 2:
                dateText = monthNumber + dateSeparator + dayNumber + dateSeparator + yearText;
                break;
            case 3:
                dateText = weekdayName + dayNumber + dateSeparator + monthNumber + dateSeparator + yearText;
                break;
            case 4:
                dateText = weekdayName + monthNumber + dateSeparator + dayNumber + dateSeparator + yearText;
                break;
            case 5:
                dateText = yearText + dateSeparator + monthNumber + dateSeparator + dayNumber;
                break;
            case 6:
                dateText = weekdayName + dayNumber + dateSeparator + monthName + dateSeparator + yearText;
                break;
            case 7:
                dateText = weekdayName + monthName + dateSeparator + dayNumber + dateSeparator + yearText;
                break;
        }
        // Style 0, the default, shows the locale's medium date; any other value shows the text
        // built above.
        if (prefs.getInt("dateStyle", 0) == 0) dateDisplay = dateFormat.format(now);
        else dateDisplay = dateText;
        dateView.setText(dateDisplay);

        //alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo nextAlarmInfo = alarmManager.getNextAlarmClock();
            // A "show_alarm" value of 2 hides both the icon and the text, 1 shows only the icon,
            // and any other value shows both.
            if (nextAlarmInfo != null && prefs.getInt("show_alarm", 0) != 2){
                alarmIcon.setVisibility(View.VISIBLE);
                if(prefs.getInt("show_alarm", 0) != 1) {
                    Date date = new Date(nextAlarmInfo.getTriggerTime());
                    // With "five" set, the displayed alarm is moved later by "alarmOffset"
                    // minutes, but only if the alarm is at least that far away. With offset 5, an
                    // alarm 20 minutes off is shown 5 minutes later than it triggers, while one 3
                    // minutes off is shown unchanged.
                    if (prefs.getBoolean("five", false) && date.getTime() - now.getTime() >= prefs.getInt("alarmOffset", 5) * 60000L) {
                        date = new Date(nextAlarmInfo.getTriggerTime() + prefs.getInt("alarmOffset", 5) * 60000L);
                    }
                    String hAlarmFormat;
                    String hAlarmAMPM;
                    // The alarm pattern follows the clock's 24/12-hour and padding choices,
                    // without seconds or blinking.
                    if (prefs.getBoolean("format", false)) {
                        if (prefs.getBoolean("zeroH", true))
                            hAlarmFormat = "HH:";
                        else hAlarmFormat = "H:";
                        hAlarmAMPM = "";
                    } else {
                        if (prefs.getBoolean("zeroH", true))
                            hAlarmFormat = "hh:";
                        else hAlarmFormat = "h:";
                        if (prefs.getBoolean("showAMPM", true))
                            hAlarmAMPM = ":a";
                        else hAlarmAMPM = "";
                    }
                    String weekDay = "";
                    // Alarms more than a day ahead get a short weekday prefix; an alarm 30 hours
                    // away gives 1.25 days and adds "EEE ".
                    if ((date.getTime() - now.getTime()) / 1000.0 / 60.0 / 60.0 / 24.0 > 1.0)
                        weekDay = "EEE ";

                    SimpleDateFormat alarmFormat = new SimpleDateFormat(weekDay + hAlarmFormat + "mm" + hAlarmAMPM, locale);
                    if (!prefs.getBoolean("GMTAuto", true) && prefs.getBoolean("GMTtoAlarm", true))
                        alarmFormat.setTimeZone(TimeZone.getTimeZone(gmtZones[12 + prefs.getInt("GMT", 0)]));
                    else alarmFormat.setTimeZone(TimeZone.getDefault());
                    String nextAlarmFormatted = alarmFormat.format(date);
                    // Uses the same capitalization as the weekday, so a prefix such as "mon "
                    // becomes "Mon "; the rest of the text, including any AM/PM marker, is
                    // lowercased.
                    nextAlarmFormatted = nextAlarmFormatted.substring(0, 1).toUpperCase() + nextAlarmFormatted.substring(1).toLowerCase();
                    alarmView.setText(nextAlarmFormatted);
                    alarmView.setVisibility(View.VISIBLE);
                }else alarmView.setVisibility(View.GONE);
            }else{
                alarmIcon.setVisibility(View.GONE);
                alarmView.setVisibility(View.GONE);
            }
        }else{
            String nextAlarmFormatted = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
            // A null or empty string means no alarm is set, so both alarm views are hidden.
            if (nextAlarmFormatted == null || nextAlarmFormatted.equals("")){
                alarmView.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.GONE);
            }else{
                alarmIcon.setVisibility(View.VISIBLE);
                alarmView.setVisibility(View.VISIBLE);
                alarmView.setText(nextAlarmFormatted);
            }
        }
    }

    /**
     * Centers the remove target horizontally and puts its bottom getOffsetPx above the screen
     * bottom. On a 1080×1920 screen with a 200×200 view and a 66 px offset, it lands at x 440, y
     * 1654.
     */
    final void positionRemoveView(){
        WindowManager.LayoutParams removeParams = ((WindowManager.LayoutParams) removeView.getLayoutParams());
        int x = (screenSize.x-removeView.getWidth())/2;
        int y = screenSize.y-(removeView.getHeight()+getOffsetPx());
        removeParams.x = x;
        removeParams.y = y;
        windowManager.updateViewLayout(removeView, removeParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        WindowManager.LayoutParams params = ((WindowManager.LayoutParams) floatingView.getLayoutParams());

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (params.y + (floatingView.getHeight() + getOffsetPx()) > screenSize.y) {
                params.y = screenSize.y - (floatingView.getHeight() + getOffsetPx());
                windowManager.updateViewLayout(floatingView, params);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Language 0 follows the device language and 1 to 14 force one language; any other value
        // changes neither the configuration nor locale.
        switch (prefs.getInt("language", 0)){
            case 0:
                configuration.setLocale(new Locale(Locale.getDefault().getLanguage()));
                locale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1:
                configuration.setLocale(new Locale("en"));
                locale = new Locale("en");
                break;
            case 2:
                configuration.setLocale(new Locale("de"));
                locale = new Locale("de");
                break;
            case 3:
                configuration.setLocale(new Locale("es"));
                locale = new Locale("es");
                break;
            case 4:
                configuration.setLocale(new Locale("fr"));
                locale = new Locale("fr");
                break;
            case 5:
                configuration.setLocale(new Locale("it"));
                locale = new Locale("it");
                break;
            case 6:
                configuration.setLocale(new Locale("pt"));
                locale = new Locale("pt");
                break;
            case 7:
                configuration.setLocale(new Locale("ru"));
                locale = new Locale("ru");
                break;
            case 8:
                configuration.setLocale(new Locale("tr"));
                locale = new Locale("tr");
                break;
            case 9:
                configuration.setLocale(new Locale("ja"));
                locale = new Locale("ja");
                break;
            case 10:
                configuration.setLocale(new Locale("nl"));
                locale = new Locale("nl");
                break;
            case 11:
                configuration.setLocale(new Locale("pl"));
                locale = new Locale("pl");
                break;
            case 12:
                configuration.setLocale(new Locale("in"));
                locale = new Locale("in");
                break;
            case 13:
                configuration.setLocale(new Locale("fa"));
                locale = new Locale("fa");
                break;
            case 14:
                configuration.setLocale(new Locale("ar"));
                locale = new Locale("ar");
                break;
            default:
                break;
        }
        // Applies the chosen locale to this service's resources; the locale field is used
        // separately for the date and time formats.
        getResources().updateConfiguration(configuration, displayMetrics);
        //Get the window manager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        updateScreenSize();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both windows are added before the listener is attached, because the listener uses
        // removeView, removeImage and floatingView on touch.
        addRemoveView(layoutInflater);
        showFloatingView(layoutInflater);
        setupDragListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the ticker however the service is stopped.
        if (clockThread != null) clockThread.interrupt();
        // Each overlay is removed from the WindowManager only if it was created.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
        if (removeView != null) {
            windowManager.removeView(removeView);
        }
    }
}
