/*
 * Builds the widget settings screen. It applies the app's chosen language, binds each settings row
 * to a dialog or toggle, and saves every choice at once to the default shared preferences under
 * keys that mostly end in "Widget". Opening the screen sets "widgetCondition" and starts
 * WidgetService. Each picker dialog checks its saved option before it attaches its change
 * listener, so just opening a dialog writes nothing. The date style dialog fills shared fields
 * (separator, day, month and year texts) that its separator, zero-padding and style handlers then
 * reuse, and the preview dialog sizes the clock from the screen width measured in onResume.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import android.app.Dialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsWidgetActivity extends AppCompatActivity {

    /**
     * Array order must match the int stored in "show_alarm_widget" (0 full, 1 icon only, 2 none),
     * as written by onAlarmShownChecked. SettingsActivity labels "show_alarm", same order, with it.
     */
    static final int[] alarmShownLabels =
            {R.string.totAlarmShown, R.string.onlyIconShown, R.string.noAlarmShown};
    /**
     * Index is the "fontWidget" value. The order must match onFontChecked, the switch in
     * showFontDialog and the typeface switch in showPreviewDialog. Index 5 is the default
     * everywhere. SettingsActivity labels "font", same order, with it.
     */
    static final int[] fontLabels = {
            R.string.font_default, R.string.font_web, R.string.font_thick, R.string.font_old,
            R.string.font_ubuntu, R.string.font_android, R.string.font_B612Mono,
            R.string.font_CourierPrime, R.string.font_segments, R.string.font_roboto
    };
    /**
     * Index is the "dateStyleWidget" value 0–5, matching the ids in onDateStyleChecked and the
     * switch in showDateStyleDialog. Style 0 uses the locale's medium date format instead of a
     * built pattern.
     */
    private static final int[] dateStyleLabels = {
            R.string.font_default, R.string.ddmmyyyy, R.string.mmddyyyy, R.string.ddmmmyyyy,
            R.string.mmmddyyyy, R.string.yyyymmdd
    };

    /**
     * Index is the "separatorDateWidget" value. onSeparatorClicked cycles it 0→1→2→0, so "/"
     * becomes ".", then a space, then "/" again.
     */
    private final String[] dateSeparators = {"/", ".", " "};
    /**
     * Index is the "colorBackWidget" value written by onBackColorChecked. onCreate and
     * onBackColorChecked read it with default 8, so an unset preference shows the semitransparent
     * label.
     */
    private final int[] backColorLabels = {
            R.string.red, R.string.green, R.string.yellow, R.string.blue, R.string.fuchsia,
            R.string.orange, R.string.lightBlue, R.string.customColor, R.string.semitransparent,
            R.string.transparent
    };
    /**
     * Index is the "colorWidget" value, written by onColorChecked (0–8) or onManualColorConfirmed
     * (9). Each position lines up with the same position in colorHexValues.
     */
    private final int[] colorLabels = {
            R.string.white, R.string.black, R.string.red, R.string.green, R.string.yellow,
            R.string.blue, R.string.fuchsia, R.string.lightBlue, R.string.customColor, R.string.manualColor
    };
    /**
     * Default shared preferences, assigned first in onCreate. CustomColorBackListener and
     * CustomColorWidgetListener also write through this field, so it has to be set before any
     * dialog opens.
     */
    SharedPreferences prefs;
    /**
     * Summary lines under each row. The dialog handlers set them again right after saving, so each
     * one shows the label of the stored index.
     */
    private TextView colorSummary, backColorSummary, fontSummary;
    private TextView alarmSummary, alarmShownSummary;
    /**
     * These checkboxes mirror boolean preferences. The toggle methods and resetWidgetSettings
     * change the stored value and the box together, so the screen matches what is saved.
     */
    private CheckBox squareCheck, dateCheck, dayCheck, dayExtendedCheck, secondsCheck, separatorCheck;
    /**
     * Working state of the date style dialog. separator holds the current separator string, and
     * the text fields hold the parts of the date captured when the dialog opened. datePattern and
     * dateText hold the assembled example. showDateStyleDialog fills these, and its handlers
     * rebuild the example from them.
     */
    private String datePattern;
    private String separator;
    private SimpleDateFormat dayFormat, monthFormat, monthNameFormat, yearFormat;
    private String dayText, monthText, monthName, yearText;
    private String dateText;
    /**
     * Screen width in pixels, measured again in every onResume. showPreviewDialog derives the
     * preview text size from it.
     */
    private int screenWidth;
    /**
     * Hex strings for the preview, parallel to colorLabels. Slots 8 and 9 start as white and are
     * overwritten by showPreviewDialog with the custom or manual color. Because the array is
     * static, an overwritten value stays for later previews in the same process.
     */
    private static final String[] colorHexValues = {
            "#FFFFFF", "#000000", "#FF0000", "#00FF00", "#FFFF00",
            "#0000FF", "#FF00FF", "#00BCD4", "#FFFFFF", "#FFFFFF"
    };
    /**
     * Locale chosen in onCreate from the "language" preference and passed to every date format on
     * this screen.
     */
    private Locale locale;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is the one openAlarmApp uses. Returning from the alarm app therefore
        // refreshes the next-alarm summary, since an alarm may have been added or removed there.
        // Other codes are ignored.
        if (requestCode == 5) {
            updateAlarmSummary();
        }
    }

    /**
     * Sets up the screen in a fixed order: preferences, then language, then layout, then each
     * row's label, current value and click handler. Rows whose enabled state depends on another
     * setting are set to match it here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before anything else, because the language switch and every row set-up below read
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Navigation bar coloring exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        setTitle(getResources().getString(R.string.title_setting_widget));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        // Maps "language" 0–14 to a locale, where 0 follows the device language. The same locale
        // goes into the field used for date formatting. Any other value leaves both the
        // configuration and the field untouched.
        switch (prefs.getInt("language", 0)) {
            case 0:
                // System language settings
                conf.setLocale(new Locale(Locale.getDefault().getLanguage()));
                locale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1:
                // English
                conf.setLocale(new Locale("en"));
                locale = new Locale("en");
                break;
            case 2:
                // German
                conf.setLocale(new Locale("de"));
                locale = new Locale("de");
                break;
            case 3:
                // Spanish
                conf.setLocale(new Locale("es"));
                locale = new Locale("es");
                break;
            case 4:
                // French
                conf.setLocale(new Locale("fr"));
                locale = new Locale("fr");
                break;
            case 5:
                // Italian
                conf.setLocale(new Locale("it"));
                locale = new Locale("it");
                break;
            case 6:
                // Portuguese
                conf.setLocale(new Locale("pt"));
                locale = new Locale("pt");
                break;
            case 7:
                // Russian
                conf.setLocale(new Locale("ru"));
                locale = new Locale("ru");
                break;
            case 8:
                // Turkish
                conf.setLocale(new Locale("tr"));
                locale = new Locale("tr");
                break;
            case 9:
                // Japanese
                conf.setLocale(new Locale("ja"));
                locale = new Locale("ja");
                break;
            case 10:
                // Dutch
                conf.setLocale(new Locale("nl"));
                locale = new Locale("nl");
                break;
            case 11:
                // Polish
                conf.setLocale(new Locale("pl"));
                locale = new Locale("pl");
                break;
            case 12:
                // Indonesian
                conf.setLocale(new Locale("in"));
                locale = new Locale("in");
                break;
            case 13:
                // Persian
                conf.setLocale(new Locale("fa"));
                locale = new Locale("fa");
                break;
            case 14:
                // Arab
                conf.setLocale(new Locale("ar"));
                locale = new Locale("ar");
                break;
            default:
                break;
        }
        // The configuration is applied before setContentView, so the inflated layout and the
        // getText calls below resolve strings in the chosen language.
        getResources().updateConfiguration(conf, dm);
        setTitleColor(getResources().getColor(R.color.colorAccent));
        setContentView(R.layout.activity_settings_widget);
        // LAYOUT_STABLE keeps the content insets fixed when the system bars change visibility.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        LinearLayout svegliaLayout = findViewById(R.id.svegliaLayout);
        LinearLayout alarmShownLayout = findViewById(R.id.alarmShownLayout);
        LinearLayout coloreLayout = findViewById(R.id.coloreLayout);
        LinearLayout fontLayout = findViewById(R.id.fontLayout);
        LinearLayout coloreBackLayout = findViewById(R.id.coloreBackLayout);
        LinearLayout squareLayout = findViewById(R.id.squareLayout);
        LinearLayout dataLayout = findViewById(R.id.dataLayout);
        LinearLayout giornoLayout = findViewById(R.id.giornoLayout);
        LinearLayout giornoEstesoLayout = findViewById(R.id.giornoEstesoLayout);
        LinearLayout secondiLayout = findViewById(R.id.secondiLayout);
        LinearLayout separatorLayout = findViewById(R.id.separatorLayout);
        TextView sveglia = findViewById(R.id.sveglia);
        sveglia.setText(getResources().getText(R.string.set_alarm));
        alarmSummary = findViewById(R.id.svegliaSummary);
        alarmShownSummary = findViewById(R.id.alarmShownSummary);
        TextView alarmShown = findViewById(R.id.alarmShown);
        TextView colore = findViewById(R.id.colore);
        colorSummary = findViewById(R.id.coloreSummary);
        TextView font = findViewById(R.id.font);
        fontSummary = findViewById(R.id.fontSummary);
        TextView coloreBack = findViewById(R.id.coloreBack);
        backColorSummary = findViewById(R.id.coloreBackSummary);
        colore.setText(getResources().getText(R.string.clock_color));
        // Summaries are looked up straight from the stored ints, using the same defaults as the
        // dialogs: text color 0 (white), font 5, background 8 (semitransparent) and alarm display
        // 0 (full).
        colorSummary.setText(colorLabels[prefs.getInt("colorWidget", 0)]);
        font.setText(getResources().getText(R.string.clock_font));
        fontSummary.setText(fontLabels[prefs.getInt("fontWidget", 5)]);
        coloreBack.setText(getResources().getText(R.string.back_color));
        backColorSummary.setText(backColorLabels[prefs.getInt("colorBackWidget", 8)]);
        alarmShown.setText(getResources().getString(R.string.show_next_alarm));
        alarmShownSummary.setText(alarmShownLabels[prefs.getInt("show_alarm_widget", 0)]);
        TextView square = findViewById(R.id.square);
        squareCheck = findViewById(R.id.squarecheck);
        TextView data = findViewById(R.id.data);
        dateCheck = findViewById(R.id.datacheck);
        TextView giorno = findViewById(R.id.giorno);
        dayCheck = findViewById(R.id.giornocheck);
        TextView giornoEsteso = findViewById(R.id.giornoEsteso);
        dayExtendedCheck = findViewById(R.id.giornoEstesoCheck);
        TextView secondi = findViewById(R.id.secondi);
        secondsCheck = findViewById(R.id.secondicheck);
        TextView separator = findViewById(R.id.separator);
        separatorCheck = findViewById(R.id.separatorcheck);
        TextView hideWidget = findViewById(R.id.hideWidget);
        // Marks the widget as enabled and starts WidgetService. From Android O a service started
        // from the app has to go through startForegroundService, hence the version split.
        prefs.edit().putBoolean("widgetCondition", true).apply();
        Intent serviceIntent = new Intent(this, WidgetService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        svegliaLayout.setOnClickListener(this::openAlarmApp);
        alarmShownLayout.setOnClickListener(this::showAlarmDialog);
        coloreLayout.setOnClickListener(this::showColorDialog);
        // The font row is shown only when "numeri" is true. Otherwise the widget font is forced
        // back to 5, so a font chosen earlier is not kept while its row is hidden.
        if (prefs.getBoolean("numeri", false)) {
            fontLayout.setVisibility(View.VISIBLE);
        } else {
            fontLayout.setVisibility(View.GONE);
            prefs.edit().putInt("fontWidget", 5).apply();
        }
        fontLayout.setOnClickListener(this::showFontDialog);
        coloreBackLayout.setOnClickListener(this::showBackColorDialog);
        LinearLayout dateStyleLayout = findViewById(R.id.dateStyleLayout);
        TextView dateStyle = findViewById(R.id.dateStyle);
        dateStyle.setText(getResources().getText(R.string.dateStyle));
        TextView dateStyleSummary = findViewById(R.id.dateStyleSummary);
        dateStyleSummary.setText(dateStyleLabels[prefs.getInt("dateStyleWidget", 0)]);
        // The summary view is passed in because it is a local here, and the date style dialog
        // updates it whenever the style changes.
        dateStyleLayout.setOnClickListener(v -> showDateStyleDialog(dateStyleSummary, v));
        data.setText(getResources().getText(R.string.show_date));
        dateCheck.setChecked(prefs.getBoolean("dateWidget", true));
        dataLayout.setOnClickListener(this::toggleDate);
        square.setText(getResources().getText(R.string.square_widget));
        // A square widget disables and grays out the blinking separator row. Disabled rows do not
        // deliver clicks, so toggleBlink cannot run until the square option is turned off again.
        if (prefs.getBoolean("squareWidget", true)) {
            squareCheck.setChecked(true);
            separatorLayout.setEnabled(false);
            separatorCheck.setEnabled(false);
            separator.setTextColor(getResources().getColor(R.color.gray));
        } else {
            squareCheck.setChecked(false);
            separatorLayout.setEnabled(true);
            separatorCheck.setEnabled(true);
            separator.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        // The separator row views are passed in because they are locals of onCreate, not fields.
        squareLayout.setOnClickListener(v -> toggleSquare(separatorLayout, separator, v));
        giorno.setText(getResources().getText(R.string.show_day));
        // The extended day option only applies when the day is shown, so its row is disabled and
        // grayed while "dayWidget" is false.
        if (prefs.getBoolean("dayWidget", true)) {
            dayCheck.setChecked(true);
            dayExtendedCheck.setEnabled(true);
            giornoEstesoLayout.setEnabled(true);
            giornoEsteso.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            dayCheck.setChecked(false);
            dayExtendedCheck.setEnabled(false);
            giornoEstesoLayout.setEnabled(false);
            giornoEsteso.setTextColor(getResources().getColor(R.color.gray));
        }
        // As with the square row, the dependent views go in as arguments so toggleDay can enable
        // or gray them.
        giornoLayout.setOnClickListener(v -> toggleDay(giornoEstesoLayout, giornoEsteso, v));
        giornoEsteso.setText(getResources().getText(R.string.show_day_esteso));
        dayExtendedCheck.setChecked(prefs.getBoolean("dayEstesoWidget", false));
        giornoEstesoLayout.setOnClickListener(this::toggleDayExtended);
        secondi.setText(getResources().getText(R.string.clock_second));
        secondsCheck.setChecked(prefs.getBoolean("secondiWidget", false));
        secondiLayout.setOnClickListener(this::toggleSeconds);
        separator.setText(getResources().getText(R.string.separator_widget));
        separatorCheck.setChecked(prefs.getBoolean("blinkWidget", false));
        separatorLayout.setOnClickListener(this::toggleBlink);
        hideWidget.setText(getResources().getString(R.string.hideWidget));
        // The hide widget row is shown only on Android O and later. It gets no click listener
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hideWidget.setVisibility(View.VISIBLE);
        } else {
            hideWidget.setVisibility(View.GONE);
        }
        TextView generalSettings = findViewById(R.id.generalSettings);
        generalSettings.setText(getResources().getString(R.string.generalSettings));
        generalSettings.setOnClickListener(this::openGeneralSettings);
        // Fills the next-alarm summary once at start. onActivityResult refreshes it after the
        // alarm app returns.
        updateAlarmSummary();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and every activity below it in the task with the same
        // affinity. It then still passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measured on every resume, so the preview size follows rotation. getSize gives the usable
        // display size in pixels, for example 1080 on a phone 1080 pixels wide in portrait.
        Display display = getWindowManager().getDefaultDisplay();
        Point dim = new Point();
        display.getSize(dim);
        screenWidth = dim.x;
    }

    /**
     * Shows the widget font picker. The stored "fontWidget" value checks its radio button before
     * the listener is attached, and each later selection is saved through onFontChecked. The
     * option to apply the font to the main clock is hidden here. The flip-clock box and the
     * preview button share this dialog.
     */
    private void showFontDialog(final View view) {
        Dialog font = new Dialog(this, R.style.PreferencesTheme);
        font.setCanceledOnTouchOutside(true);
        font.setContentView(R.layout.dialog_fonts);
        RadioGroup radioGroup = font.findViewById(R.id.radioFontsGroup);
        RadioButton defaultButton = font.findViewById(R.id.font_default);
        RadioButton webButton = font.findViewById(R.id.font_web);
        RadioButton thickButton = font.findViewById(R.id.font_thick);
        RadioButton oldButton = font.findViewById(R.id.font_old);
        RadioButton ubuntuButton = font.findViewById(R.id.font_ubuntu);
        RadioButton androidButton = font.findViewById(R.id.font_android);
        RadioButton b612MonoButton = font.findViewById(R.id.font_B612Mono);
        RadioButton courierPrimeButton = font.findViewById(R.id.font_CourierPrime);
        RadioButton segmentsButton = font.findViewById(R.id.font_segments);
        RadioButton robotoButton = font.findViewById(R.id.font_roboto);
        CheckBox fontToClock = font.findViewById(R.id.fontToClock);
        fontToClock.setVisibility(View.GONE);
        CheckBox flipClock = font.findViewById(R.id.flipClock);
        // The cases follow fontLabels order. A value outside 0–9 leaves no button checked.
        switch (prefs.getInt("fontWidget", 5)) {
            case 0:
                defaultButton.setChecked(true);
                break;
            case 1:
                webButton.setChecked(true);
                break;
            case 2:
                thickButton.setChecked(true);
                break;
            case 3:
                oldButton.setChecked(true);
                break;
            case 4:
                ubuntuButton.setChecked(true);
                break;
            case 5:
                androidButton.setChecked(true);
                break;
            case 6:
                b612MonoButton.setChecked(true);
                break;
            case 7:
                courierPrimeButton.setChecked(true);
                break;
            case 8:
                segmentsButton.setChecked(true);
                break;
            case 9:
                robotoButton.setChecked(true);
                break;
            default:
                break;
        }
        // Attached only after the initial check, so restoring the saved font does not trigger a
        // save.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onFontChecked(group, checkedId));
        // Also set before its listener, so an already enabled flip clock does not reopen the reset
        // prompt.
        flipClock.setChecked(prefs.getBoolean("FlipClockWidget", false));
        flipClock.setOnCheckedChangeListener(this::onFlipClockToggled);
        Button okButton = font.findViewById(R.id.okDialog);
        okButton.setOnClickListener(v -> dismissFontDialog(font, v));
        Button preview = font.findViewById(R.id.previewDialog);
        // The preview reads the fonts and colors already saved, so it reflects each choice as soon
        // as it is made.
        setupPreviewButton(preview);
        font.show();
    }

    /**
     * Saves the background index that matches the chosen radio id, in backColorLabels order, then
     * refreshes the row summary. An id that is not in the list saves nothing but still refreshes
     * the summary.
     */
    private void onBackColorChecked(final RadioGroup group, int checkedId) {
        if (checkedId == R.id.red) {
            prefs.edit().putInt("colorBackWidget", 0).apply();
        } else if (checkedId == R.id.green) {
            prefs.edit().putInt("colorBackWidget", 1).apply();
        } else if (checkedId == R.id.yellow) {
            prefs.edit().putInt("colorBackWidget", 2).apply();
        } else if (checkedId == R.id.blue) {
            prefs.edit().putInt("colorBackWidget", 3).apply();
        } else if (checkedId == R.id.fuchsia) {
            prefs.edit().putInt("colorBackWidget", 4).apply();
        } else if (checkedId == R.id.orange) {
            prefs.edit().putInt("colorBackWidget", 5).apply();
        } else if (checkedId == R.id.lightBlue) {
            prefs.edit().putInt("colorBackWidget", 6).apply();
        } else if (checkedId == R.id.customColor) {
            // Index 7 is stored at once. The picker opens with the last custom background color,
            // or red if none was saved, and CustomColorBackListener stores the new color only when
            // OK is pressed.
            prefs.edit().putInt("colorBackWidget", 7).apply();
            new AmbilWarnaDialog(this, prefs.getInt("customColorBackWidget", Color.RED),
                    new CustomColorBackListener(this)).show();
        } else if (checkedId == R.id.semitransparent) {
            prefs.edit().putInt("colorBackWidget", 8).apply();
        } else if (checkedId == R.id.transparent) {
            prefs.edit().putInt("colorBackWidget", 9).apply();
        }
        backColorSummary.setText(backColorLabels[prefs.getInt("colorBackWidget", 8)]);
    }

    /**
     * Choices are already saved by the radio listener, so OK only has to close the dialog. The
     * other dismiss helpers work the same way.
     */
    private static void dismissBackColorDialog(final Dialog back, View v) {
        back.dismiss();
    }

    /**
     * Shows the background color picker. Like the other pickers, it checks the saved option first
     * and then attaches onBackColorChecked.
     */
    private void showBackColorDialog(final View view) {
        Dialog back = new Dialog(this, R.style.PreferencesTheme);
        back.setCanceledOnTouchOutside(true);
        back.setContentView(R.layout.dialog_colors_widget_back);
        RadioGroup radioGroup = back.findViewById(R.id.radioColorsGroup);
        RadioButton red = back.findViewById(R.id.red);
        RadioButton green = back.findViewById(R.id.green);
        RadioButton yellow = back.findViewById(R.id.yellow);
        RadioButton blue = back.findViewById(R.id.blue);
        RadioButton fuchsia = back.findViewById(R.id.fuchsia);
        RadioButton orange = back.findViewById(R.id.orange);
        RadioButton lightBlue = back.findViewById(R.id.lightBlue);
        RadioButton customColor = back.findViewById(R.id.customColor);
        RadioButton semitransparent = back.findViewById(R.id.semitransparent);
        RadioButton transparent = back.findViewById(R.id.transparent);
        // Default 8 matches the summary lookup, so when nothing is saved the semitransparent
        // option is checked.
        switch (prefs.getInt("colorBackWidget", 8)) {
            case 0:
                red.setChecked(true);
                break;
            case 1:
                green.setChecked(true);
                break;
            case 2:
                yellow.setChecked(true);
                break;
            case 3:
                blue.setChecked(true);
                break;
            case 4:
                fuchsia.setChecked(true);
                break;
            case 5:
                orange.setChecked(true);
                break;
            case 6:
                lightBlue.setChecked(true);
                break;
            case 7:
                customColor.setChecked(true);
                break;
            case 8:
                semitransparent.setChecked(true);
                break;
            case 9:
                transparent.setChecked(true);
                break;
            default:
                break;
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onBackColorChecked(group, checkedId));
        Button okButton = back.findViewById(R.id.okDialog);
        okButton.setOnClickListener(v -> dismissBackColorDialog(back, v));
        back.show();
    }


    /**
     * Moves the date separator one step along its cycle, shows it in the dialog and rebuilds the
     * example from the day, month and year texts computed in showDateStyleDialog. For example,
     * with "/" and style 1, a click stores 1 and the separator becomes "." ; day 07 and month 03
     * then give "07.03." followed by the year.
     */
    private void onSeparatorClicked(final TextView separatorSummary, DateFormat dateFormat, Date date,
                                    final TextView dateExample, View v) {
        // A stored value outside 0–2 matches no branch and is left as it is.
        int index = prefs.getInt("separatorDateWidget", 0);
        if (index == 0) {
            prefs.edit().putInt("separatorDateWidget", 1).apply();
        } else if (index == 1) {
            prefs.edit().putInt("separatorDateWidget", 2).apply();
        } else if (index == 2) {
            prefs.edit().putInt("separatorDateWidget", 0).apply();
        }
        // The reads after the write return the new value because apply updates the in-memory
        // preferences at once.
        separatorSummary.setText(String.format(getResources().getString(R.string.separatorDate),
                dateSeparators[prefs.getInt("separatorDateWidget", 0)]));
        separator = dateSeparators[prefs.getInt("separatorDateWidget", 0)];
        // Style 0 has no case here: the locale's medium format is used below, and datePattern
        // keeps its old value without being used.
        switch (prefs.getInt("dateStyleWidget", 0)) {
            case 1:
                datePattern = dayText + separator + monthText + separator + yearText;
                break;
            case 2:
                datePattern = monthText + separator + dayText + separator + yearText;
                break;
            case 3:
                datePattern = dayText + separator + monthName + separator + yearText;
                break;
            case 4:
                datePattern = monthName + separator + dayText + separator + yearText;
                break;
            case 5:
                datePattern = yearText + separator + monthText + separator + dayText;
                break;
            default:
                break;
        }
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            dateText = dateFormat.format(date);
        } else {
            dateText = datePattern;
        }
        dateExample.setText(dateText);
    }

    /**
     * Handles a new date style. It saves the style index 0–5 and builds datePattern from the
     * shared string this.separator; the parameter named separator is the separator row view. It
     * enables the zero-padding and separator controls only for built patterns, then refreshes the
     * example and the summary on the main screen.
     */
    private void onDateStyleChecked(DateFormat dateFormat, Date date, CheckBox zeroDate, TextView separator, final TextView dateExample, final TextView dateStyleSummary, RadioGroup group, int checkedId) {
        if (checkedId == R.id.defaultStyle) {
            prefs.edit().putInt("dateStyleWidget", 0).apply();
            dateText = dateFormat.format(date);
        } else if (checkedId == R.id.ddmmyyyy) {
            prefs.edit().putInt("dateStyleWidget", 1).apply();
            datePattern = dayText + this.separator + monthText + this.separator + yearText;
        } else if (checkedId == R.id.mmddyyyy) {
            prefs.edit().putInt("dateStyleWidget", 2).apply();
            datePattern = monthText + this.separator + dayText + this.separator + yearText;
        } else if (checkedId == R.id.EEEddmmmyyyy) {
            prefs.edit().putInt("dateStyleWidget", 3).apply();
            datePattern = dayText + this.separator + monthName + this.separator + yearText;
        } else if (checkedId == R.id.EEEmmmddyyyy) {
            prefs.edit().putInt("dateStyleWidget", 4).apply();
            datePattern = monthName + this.separator + dayText + this.separator + yearText;
        } else if (checkedId == R.id.yyyymmdd) {
            prefs.edit().putInt("dateStyleWidget", 5).apply();
            datePattern = yearText + this.separator + monthText + this.separator + dayText;
        }
        // The locale's medium format sets its own padding and separators, so both controls are
        // grayed while style 0 is active.
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            zeroDate.setEnabled(false);
            zeroDate.setTextColor(getResources().getColor(R.color.gray));
            separator.setEnabled(false);
            separator.setTextColor(getResources().getColor(R.color.gray));
        } else {
            zeroDate.setEnabled(true);
            zeroDate.setTextColor(getResources().getColor(R.color.colorAccent));
            separator.setEnabled(true);
            separator.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            dateText = dateFormat.format(date);
        } else {
            dateText = datePattern;
        }
        dateExample.setText(dateText);
        dateStyleSummary.setText(dateStyleLabels[prefs.getInt("dateStyleWidget", 0)]);
        dateExample.setText(dateText);
    }

    /**
     * Opens the system alarm list with request code 5 so onActivityResult can refresh the summary.
     * If the launch throws, for example because no app handles the action, an alert offers a store
     * page for a clock app instead.
     */
    private void openAlarmApp(View view) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        try {
            startActivityForResult(intent, 5);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PreferencesTheme);
            builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
            builder.setMessage(getResources().getString(R.string.no_alarm_system));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), this::openDeskClockInStore);
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), SettingsWidgetActivity::dismissAlertDialog);
            builder.show();
        }
    }

    /**
     * Saves the zero-padding choice and recomputes the day and month texts: with padding, day
     * seven shows as "07", without it as "7". The month name and the year stay as computed when
     * the dialog opened, and the example is rebuilt with the current separator.
     */
    private void onZeroDateChecked(Date date, DateFormat dateFormat, final TextView dateExample, CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("zeroDateWidget", isChecked).apply();
        // The read returns the isChecked value just saved, since apply has already updated the
        // in-memory preferences.
        if (prefs.getBoolean("zeroDateWidget", true)) {
            dayFormat = new SimpleDateFormat("dd", locale);
            monthFormat = new SimpleDateFormat("MM", locale);
        } else {
            dayFormat = new SimpleDateFormat("d", locale);
            monthFormat = new SimpleDateFormat("M", locale);
        }
        dayText = dayFormat.format(date);
        monthText = monthFormat.format(date);
        // Same pattern rules as showDateStyleDialog. Style 0 keeps the locale's format.
        switch (prefs.getInt("dateStyleWidget", 0)) {
            case 1:
                datePattern = dayText + separator + monthText + separator + yearText;
                break;
            case 2:
                datePattern = monthText + separator + dayText + separator + yearText;
                break;
            case 3:
                datePattern = dayText + separator + monthName + separator + yearText;
                break;
            case 4:
                datePattern = monthName + separator + dayText + separator + yearText;
                break;
            case 5:
                datePattern = yearText + separator + monthText + separator + dayText;
                break;
            default:
                break;
        }
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            dateText = dateFormat.format(date);
        } else {
            dateText = datePattern;
        }
        dateExample.setText(dateText);
    }

    private static void dismissDateStyleDialog(final Dialog style, View v) {
        style.dismiss();
    }

    /**
     * Shows the date style picker. Everything is built from one Date taken when the dialog opens,
     * so the example does not advance while the dialog stays open. The shared separator and
     * date-part fields are filled here first, and the handlers for separator clicks, style changes
     * and zero-padding then reuse them.
     */
    private void showDateStyleDialog(final TextView dateStyleSummary, View view) {
        Dialog style = new Dialog(this, R.style.PreferencesTheme);
        style.setCanceledOnTouchOutside(true);
        style.setContentView(R.layout.dialog_date_style);
        Date date = new Date();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        // The string field gets the stored separator before any pattern is built. The local
        // TextView named separator further down shadows it, which is why the string is referred to
        // as this.separator.
        separator = dateSeparators[prefs.getInt("separatorDateWidget", 0)];
        if (prefs.getBoolean("zeroDateWidget", true)) {
            dayFormat = new SimpleDateFormat("dd", locale);
            monthFormat = new SimpleDateFormat("MM", locale);
        } else {
            dayFormat = new SimpleDateFormat("d", locale);
            monthFormat = new SimpleDateFormat("M", locale);
        }
        dayText = dayFormat.format(date);
        monthText = monthFormat.format(date);
        monthNameFormat = new SimpleDateFormat("MMM", locale);
        monthName = monthNameFormat.format(date);
        // Capitalizes only the first letter of the short month name, so both "MAR" and "mar"
        // become "Mar".
        monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1).toLowerCase();
        yearFormat = new SimpleDateFormat("yyyy", locale);
        yearText = yearFormat.format(date);
        final TextView dateExample = style.findViewById(R.id.dateExample);
        RadioGroup group = style.findViewById(R.id.dateStyleRadionGroup);
        RadioButton defaultStyleButton = style.findViewById(R.id.defaultStyle);
        RadioButton ddmmyyyyButton = style.findViewById(R.id.ddmmyyyy);
        RadioButton mmddyyyyButton = style.findViewById(R.id.mmddyyyy);
        RadioButton EEEddmmyyyyButton = style.findViewById(R.id.EEEddmmyyyy);
        RadioButton EEEmmddyyyyButton = style.findViewById(R.id.EEEmmddyyyy);
        RadioButton EEEddmmmyyyyButton = style.findViewById(R.id.EEEddmmmyyyy);
        RadioButton EEEmmmddyyyyButton = style.findViewById(R.id.EEEmmmddyyyy);
        RadioButton yyyymmddButton = style.findViewById(R.id.yyyymmdd);
        // The weekday variants are hidden, and the two month-name buttons are relabelled. Stored
        // styles 3 and 4 therefore show as day, month name, year and as month name, day, year.
        EEEddmmyyyyButton.setVisibility(View.GONE);
        EEEmmddyyyyButton.setVisibility(View.GONE);
        EEEddmmmyyyyButton.setText(getResources().getString(R.string.ddmmmyyyy));
        EEEmmmddyyyyButton.setText(getResources().getString(R.string.mmmddyyyy));
        final TextView separator = style.findViewById(R.id.separator);
        final CheckBox zeroDate = style.findViewById(R.id.zeroDate);
        zeroDate.setChecked(prefs.getBoolean("zeroDateWidget", true));
        // The same gray-out rule as in onDateStyleChecked, applied once for the saved style.
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            zeroDate.setEnabled(false);
            zeroDate.setTextColor(getResources().getColor(R.color.gray));
            separator.setEnabled(false);
            separator.setTextColor(getResources().getColor(R.color.gray));
        } else {
            zeroDate.setEnabled(true);
            zeroDate.setTextColor(getResources().getColor(R.color.colorAccent));
            separator.setEnabled(true);
            separator.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        CheckBox dayExtended = style.findViewById(R.id.dayExtendedDate);
        dayExtended.setVisibility(View.GONE);
        CheckBox monthExtended = style.findViewById(R.id.monthExtendedDate);
        monthExtended.setVisibility(View.GONE);
        separator.setText(String.format(getResources().getString(R.string.separatorDate),
                dateSeparators[prefs.getInt("separatorDateWidget", 0)]));
        separator.setOnClickListener(v -> onSeparatorClicked(separator, dateFormat, date, dateExample, v));
        // Restores the saved style's button and its pattern before the group listener is attached,
        // so this step does not save the style again.
        switch (prefs.getInt("dateStyleWidget", 0)) {
            case 0:
                defaultStyleButton.setChecked(true);
                break;
            case 1:
                ddmmyyyyButton.setChecked(true);
                datePattern = dayText + this.separator + monthText + this.separator + yearText;
                break;
            case 2:
                mmddyyyyButton.setChecked(true);
                datePattern = monthText + this.separator + dayText + this.separator + yearText;
                break;
            case 3:
                EEEddmmmyyyyButton.setChecked(true);
                datePattern = dayText + this.separator + monthName + this.separator + yearText;
                break;
            case 4:
                EEEmmmddyyyyButton.setChecked(true);
                datePattern = monthName + this.separator + dayText + this.separator + yearText;
                break;
            case 5:
                yyyymmddButton.setChecked(true);
                datePattern = yearText + this.separator + monthText + this.separator + dayText;
                break;
            default:
                break;
        }
        if (prefs.getInt("dateStyleWidget", 0) == 0) {
            dateText = dateFormat.format(date);
        } else {
            dateText = datePattern;
        }
        dateExample.setText(dateText);
        // The lambdas capture this dialog's Date and medium format, so every handler rebuilds the
        // example for the same moment.
        group.setOnCheckedChangeListener((group1, checkedId) -> onDateStyleChecked(dateFormat, date, zeroDate, separator, dateExample, dateStyleSummary, group1, checkedId));
        zeroDate.setOnCheckedChangeListener((buttonView, isChecked) -> onZeroDateChecked(date, dateFormat, dateExample, buttonView, isChecked));
        Button okButton = style.findViewById(R.id.okDialog);
        okButton.setOnClickListener(v -> dismissDateStyleDialog(style, v));
        style.show();
    }

    /**
     * Each row toggle flips its stored boolean, using the same default as onCreate, and mirrors it
     * in the row's checkbox. A tap anywhere on the row therefore acts like a tap on the box.
     */
    private void toggleDate(View view) {
        if (prefs.getBoolean("dateWidget", true)) {
            prefs.edit().putBoolean("dateWidget", false).apply();
            dateCheck.setChecked(false);
        } else {
            prefs.edit().putBoolean("dateWidget", true).apply();
            dateCheck.setChecked(true);
        }
    }

    /**
     * Besides flipping "squareWidget", this enables the blink separator row when the widget is not
     * square and grays it when it is, matching the set-up in onCreate.
     */
    private void toggleSquare(LinearLayout separatorLayout, TextView separator, View view) {
        if (prefs.getBoolean("squareWidget", true)) {
            prefs.edit().putBoolean("squareWidget", false).apply();
            squareCheck.setChecked(false);
            separatorLayout.setEnabled(true);
            separatorCheck.setEnabled(true);
            separator.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            prefs.edit().putBoolean("squareWidget", true).apply();
            squareCheck.setChecked(true);
            separatorLayout.setEnabled(false);
            separatorCheck.setEnabled(false);
            separator.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Turning the day off also disables and grays the extended day row, and turning it on restores
     * that row. The stored extended setting itself is kept either way.
     */
    private void toggleDay(LinearLayout giornoEstesoLayout, TextView giornoEsteso, View view) {
        if (prefs.getBoolean("dayWidget", true)) {
            prefs.edit().putBoolean("dayWidget", false).apply();
            dayCheck.setChecked(false);
            dayExtendedCheck.setEnabled(false);
            giornoEstesoLayout.setEnabled(false);
            giornoEsteso.setTextColor(getResources().getColor(R.color.gray));
        } else {
            prefs.edit().putBoolean("dayWidget", true).apply();
            dayCheck.setChecked(true);
            dayExtendedCheck.setEnabled(true);
            giornoEstesoLayout.setEnabled(true);
            giornoEsteso.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Reachable only while the day is shown, because toggleDay disables this row otherwise.
     */
    private void toggleDayExtended(View view) {
        if (prefs.getBoolean("dayEstesoWidget", false)) {
            prefs.edit().putBoolean("dayEstesoWidget", false).apply();
            dayExtendedCheck.setChecked(false);
        } else {
            prefs.edit().putBoolean("dayEstesoWidget", true).apply();
            dayExtendedCheck.setChecked(true);
        }
    }

    private void toggleSeconds(View view) {
        if (prefs.getBoolean("secondiWidget", false)) {
            prefs.edit().putBoolean("secondiWidget", false).apply();
            secondsCheck.setChecked(false);
        } else {
            prefs.edit().putBoolean("secondiWidget", true).apply();
            secondsCheck.setChecked(true);
        }
    }

    /**
     * "blinkWidget" is the setting behind the separator row. Its row is disabled while the widget
     * is square, so this handler runs only for non-square widgets.
     */
    private void toggleBlink(View view) {
        if (prefs.getBoolean("blinkWidget", false)) {
            prefs.edit().putBoolean("blinkWidget", false).apply();
            separatorCheck.setChecked(false);
        } else {
            prefs.edit().putBoolean("blinkWidget", true).apply();
            separatorCheck.setChecked(true);
        }
    }

    /**
     * Opens the general settings screen on top of this one.
     */
    private void openGeneralSettings(View view) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Saves 0, 1 or 2 in alarmShownLabels order and refreshes the summary. Other ids save nothing.
     */
    private void onAlarmShownChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.totAlarmShown) {
            prefs.edit().putInt("show_alarm_widget", 0).apply();
        } else if (checkedId == R.id.onlyIconShown) {
            prefs.edit().putInt("show_alarm_widget", 1).apply();
        } else if (checkedId == R.id.noAlarmShown) {
            prefs.edit().putInt("show_alarm_widget", 2).apply();
        }
        alarmShownSummary.setText(alarmShownLabels[prefs.getInt("show_alarm_widget", 0)]);
    }

    private static void dismissAlarmDialog(final Dialog alarm, View v) {
        alarm.dismiss();
    }

    /**
     * Shows the next-alarm display picker. The saved value checks its button before
     * onAlarmShownChecked is attached, and a value outside 0–2 leaves no button checked.
     */
    private void showAlarmDialog(final View view) {
        Dialog alarm = new Dialog(this, R.style.PreferencesTheme);
        alarm.setCanceledOnTouchOutside(true);
        alarm.setContentView(R.layout.dialog_alarm);
        RadioGroup radioGroup = alarm.findViewById(R.id.radioAlarmGroup);
        RadioButton totAlarmShown = alarm.findViewById(R.id.totAlarmShown);
        RadioButton onlyIconShown = alarm.findViewById(R.id.onlyIconShown);
        RadioButton noAlarmShown = alarm.findViewById(R.id.noAlarmShown);
        switch (prefs.getInt("show_alarm_widget", 0)) {
            case 0:
                totAlarmShown.setChecked(true);
                break;
            case 1:
                onlyIconShown.setChecked(true);
                break;
            case 2:
                noAlarmShown.setChecked(true);
                break;
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onAlarmShownChecked(group, checkedId));
        Button okButton = alarm.findViewById(R.id.okDialog);
        okButton.setOnClickListener(v -> dismissAlarmDialog(alarm, v));
        alarm.show();
    }

    /**
     * Confirms a manual hex color. It saves index 9 and the typed text exactly as entered, then
     * closes the hex dialog. showPreviewDialog adds "#" when the text lacks one, so "FF8800"
     * becomes "#FF8800".
     */
    private void onManualColorConfirmed(final EditText customHexColor, final Dialog colorDialog, View v) {
        prefs.edit().putInt("colorWidget", 9).apply();
        prefs.edit().putString("manualColorWidget", customHexColor.getText().toString()).apply();
        colorSummary.setText(colorLabels[prefs.getInt("colorWidget", 0)]);
        colorDialog.dismiss();
    }

    /**
     * Saves the text color index for the chosen radio id in colorLabels order and refreshes the
     * summary. Custom color (8) is stored at once and opens the picker. Manual color opens a hex
     * input dialog and stores 9 only when its OK is pressed, so dismissing that dialog keeps the
     * previous index.
     */
    private void onColorChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.white) {
            prefs.edit().putInt("colorWidget", 0).apply();
        } else if (checkedId == R.id.black) {
            prefs.edit().putInt("colorWidget", 1).apply();
        } else if (checkedId == R.id.red) {
            prefs.edit().putInt("colorWidget", 2).apply();
        } else if (checkedId == R.id.green) {
            prefs.edit().putInt("colorWidget", 3).apply();
        } else if (checkedId == R.id.yellow) {
            prefs.edit().putInt("colorWidget", 4).apply();
        } else if (checkedId == R.id.blue) {
            prefs.edit().putInt("colorWidget", 5).apply();
        } else if (checkedId == R.id.fuchsia) {
            prefs.edit().putInt("colorWidget", 6).apply();
        } else if (checkedId == R.id.lightBlue) {
            prefs.edit().putInt("colorWidget", 7).apply();
        } else if (checkedId == R.id.customColor) {
            prefs.edit().putInt("colorWidget", 8).apply();
            new AmbilWarnaDialog(this, prefs.getInt("customColorWidget", Color.RED), new CustomColorWidgetListener(this)).show();
        } else if (checkedId == R.id.manualColor) {
            final Dialog colorDialog = new Dialog(this, R.style.PreferencesTheme);
            colorDialog.setCanceledOnTouchOutside(true);
            colorDialog.setContentView(R.layout.dialog_hex_color);
            final EditText customHexColor = colorDialog.findViewById(R.id.customHexColorEditText);
            // Moves the cursor to the end of any text already in the field.
            Selection.setSelection(customHexColor.getText(), customHexColor.getText().length());
            Button okButton = colorDialog.findViewById(R.id.okDialog);
            // Starts disabled. HexColorTextWatcher enables it once exactly six characters have
            // been entered.
            okButton.setEnabled(false);
            customHexColor.addTextChangedListener(new HexColorTextWatcher(this, okButton));
            okButton.setOnClickListener(v -> onManualColorConfirmed(customHexColor, colorDialog, v));
            colorDialog.show();
        }
        // For manual color this still shows the previous label, because onManualColorConfirmed
        // refreshes it only after OK.
        colorSummary.setText(colorLabels[prefs.getInt("colorWidget", 0)]);
    }

    private static void dismissColorDialog(final Dialog color, View v) {
        color.dismiss();
    }

    /**
     * Shows the text color picker with its saved option checked before onColorChecked is attached.
     * Its preview button renders the saved settings.
     */
    private void showColorDialog(final View view) {
        Dialog color = new Dialog(this, R.style.PreferencesTheme);
        color.setCanceledOnTouchOutside(true);
        color.setContentView(R.layout.dialog_colors_widget);
        RadioGroup radioGroup = color.findViewById(R.id.radioColorsGroup);
        RadioButton white = color.findViewById(R.id.white);
        RadioButton black = color.findViewById(R.id.black);
        RadioButton red = color.findViewById(R.id.red);
        RadioButton green = color.findViewById(R.id.green);
        RadioButton yellow = color.findViewById(R.id.yellow);
        RadioButton blue = color.findViewById(R.id.blue);
        RadioButton fuchsia = color.findViewById(R.id.fuchsia);
        RadioButton lightBlue = color.findViewById(R.id.lightBlue);
        RadioButton customColor = color.findViewById(R.id.customColor);
        RadioButton manualColor = color.findViewById(R.id.manualColor);
        switch (prefs.getInt("colorWidget", 0)) {
            case 0:
                white.setChecked(true);
                break;
            case 1:
                black.setChecked(true);
                break;
            case 2:
                red.setChecked(true);
                break;
            case 3:
                green.setChecked(true);
                break;
            case 4:
                yellow.setChecked(true);
                break;
            case 5:
                blue.setChecked(true);
                break;
            case 6:
                fuchsia.setChecked(true);
                break;
            case 7:
                lightBlue.setChecked(true);
                break;
            case 8:
                customColor.setChecked(true);
                break;
            case 9:
                manualColor.setChecked(true);
                break;
            default:
                break;
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onColorChecked(group, checkedId));
        Button okButton = color.findViewById(R.id.okDialog);
        okButton.setOnClickListener(v -> dismissColorDialog(color, v));
        Button preview = color.findViewById(R.id.previewDialog);
        setupPreviewButton(preview);
        color.show();
    }


    /**
     * Runs after the preview has been laid out. If the time wrapped onto more than one line, the
     * size is cut once by 20% and truncated, for example 259.2 px becomes 207 px. The line count
     * is not checked again afterwards.
     */
    private static void shrinkTextIfWrapped(final TextView timePreviewTextView) {
        if (timePreviewTextView.getLineCount() > 1) {
            double originalFontSize = timePreviewTextView.getTextSize();
            double newFontSize = (int) (originalFontSize * 0.8);
            timePreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) newFontSize);
        }
    }

    /**
     * Sets the hour and minute text on both flip views again. It is called from a delayed post in
     * showPreviewDialog.
     */
    private static void updateFlipClockText(FlipClock timePreviewFlipH, String hourText, FlipClock timePreviewFlipM,
                                            String minuteText) {
        timePreviewFlipH.setTextTime(hourText);
        timePreviewFlipM.setTextTime(minuteText);
    }

    private static void dismissPreviewDialog(final Dialog previewDialog, View v) {
        previewDialog.dismiss();
    }

    /**
     * Shows a full-size sample of the clock built from the saved hour settings, font, size factor
     * and text color. A plain TextView is used unless "FlipClockWidget" is on; in that case the
     * hour and the minutes go to two FlipClock views.
     */
    private void showPreviewDialog(View view) {
        String timeHdateFormat;
        String hDateFormat;
        // "format" true selects the 24-hour H patterns and false the 12-hour h patterns, and
        // "zeroH" adds a leading zero. Only the single-text form carries the colon, and no AM/PM
        // marker is added.
        if (prefs.getBoolean("format", true)) {
            if (prefs.getBoolean("zeroH", true)) {
                timeHdateFormat = "HH:";
                hDateFormat = "HH";
            } else {
                timeHdateFormat = "H:";
                hDateFormat = "H";
            }
        } else {
            if (prefs.getBoolean("zeroH", true)) {
                timeHdateFormat = "hh:";
                hDateFormat = "hh";
            } else {
                timeHdateFormat = "h:";
                hDateFormat = "h";
            }
        }
        Date date = new Date();
        SimpleDateFormat timeDateFormat = new SimpleDateFormat(timeHdateFormat + "mm", locale);
        String timeString = timeDateFormat.format(date);
        Typeface tf = Typeface.DEFAULT;
        // Each font pairs a base factor with a per-font user correction "fixFontN" that defaults
        // to 1. A value outside 0–9 keeps the default typeface and factor 1.
        float multiplier = 1f;
        int position = prefs.getInt("fontWidget", 5);
        switch (position) {
            case 0:
                tf = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                multiplier = 0.85f * prefs.getFloat("fixFont0", 1f);
                break;
            case 1:
                tf = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                multiplier = 0.65f * prefs.getFloat("fixFont1", 1f);
                break;
            case 2:
                tf = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                multiplier = 0.65f * prefs.getFloat("fixFont2", 1f);
                break;
            case 3:
                tf = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                multiplier = 0.6f * prefs.getFloat("fixFont3", 1f);
                break;
            case 4:
                tf = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                multiplier = 0.65f * prefs.getFloat("fixFont4", 1f);
                break;
            case 5:
                tf = Typeface.DEFAULT;
                multiplier = 0.6f * prefs.getFloat("fixFont5", 1f);
                break;
            case 6:
                tf = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                multiplier = 0.55f * prefs.getFloat("fixFont6", 1f);
                break;
            case 7:
                tf = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                multiplier = 0.6f * prefs.getFloat("fixFont7", 1f);
                break;
            case 8:
                tf = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                multiplier = 0.7f * prefs.getFloat("fixFont8", 1f);
                break;
            case 9:
                tf = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                multiplier = 0.6f * prefs.getFloat("fixFont9", 1f);
                break;
        }
        // Slot 8 becomes the custom color with its alpha dropped, so 0xFF336699 formats as
        // "#336699". If no custom color is saved, it is white.
        int colorIndex = prefs.getInt("colorWidget", 0);
        if (colorIndex == 8) {
            colorHexValues[8] = String.format("#%06X", (0xFFFFFF & prefs.getInt("customColorWidget", Color.WHITE)));
        }
        if (colorIndex == 9) {
            // Manual text is stored as typed, so "#" is added only when it is missing. The default
            // "000000" would become "#000000".
            if (Objects.requireNonNull(prefs.getString("manualColorWidget", "000000")).contains("#")) {
                colorHexValues[9] = prefs.getString("manualColorWidget", "000000");
            } else {
                colorHexValues[9] = "#" + prefs.getString("manualColorWidget", "000000");
            }
        }
        Dialog preview = new Dialog(this, R.style.PreviewTheme);
        preview.setCanceledOnTouchOutside(true);
        preview.setContentView(R.layout.dialog_preview);
        final TextView timePreviewTextView = preview.findViewById(R.id.timePreviewTextView);
        FlipClock timePreviewFlipH = preview.findViewById(R.id.timeFlipH);
        FlipClock timePreviewFlipM = preview.findViewById(R.id.timeFlipM);
        boolean flipClock = prefs.getBoolean("FlipClockWidget", false);
        if (!flipClock) {
            timePreviewTextView.setVisibility(View.VISIBLE);
            timePreviewFlipH.setVisibility(View.GONE);
            timePreviewFlipM.setVisibility(View.GONE);
            timePreviewTextView.setText(timeString);
            timePreviewTextView.setTypeface(tf);
            // Color.parseColor needs the leading "#", which is why slot 9 gets one above.
            timePreviewTextView.setTextColor(Color.parseColor(colorHexValues[colorIndex]));
            // The size is screenWidth / 2.5 times the factor. On a width of 1080 pixels, with font
            // 5 and no correction, that is 1080 / 2.5 × 0.6 = 259.2 px.
            timePreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) (screenWidth / 2.5 * multiplier));
            // getLineCount is only meaningful after layout, hence the 100 ms delay before checking
            // for a wrap.
            new Handler().postDelayed(() -> shrinkTextIfWrapped(timePreviewTextView), 100);
        } else {
            timePreviewTextView.setVisibility(View.GONE);
            timePreviewFlipH.setVisibility(View.VISIBLE);
            timePreviewFlipM.setVisibility(View.VISIBLE);
            String hourText = new SimpleDateFormat(hDateFormat, locale).format(date);
            String minuteText = new SimpleDateFormat("mm", locale).format(date);
            timePreviewFlipH.setTextTime(hourText);
            timePreviewFlipM.setTextTime(minuteText);
            timePreviewFlipH.setAlpha(1f);
            timePreviewFlipM.setAlpha(1f);
            timePreviewFlipH.setTypeface(tf);
            timePreviewFlipM.setTypeface(tf);
            timePreviewFlipH.setColor(Color.parseColor(colorHexValues[colorIndex]));
            timePreviewFlipM.setColor(Color.parseColor(colorHexValues[colorIndex]));
            // The flip views use the same size rule as the plain text, screen width / 2.5 times
            // the font factor.
            timePreviewFlipH.setTextSize((float) (screenWidth / 2.5 * multiplier));
            timePreviewFlipM.setTextSize((float) (screenWidth / 2.5 * multiplier));
            // After 500 ms the same hour and minute text is set again on both flip views.
            new Handler().postDelayed(() -> updateFlipClockText(timePreviewFlipH, hourText, timePreviewFlipM, minuteText), 500);
        }
        Button okButton = preview.findViewById(R.id.okDialogPreview);
        okButton.setOnClickListener(v -> dismissPreviewDialog(preview, v));
        preview.show();
    }


    /**
     * Shared by the color and font dialogs, so both open the same preview.
     */
    private void setupPreviewButton(Button button) {
        button.setOnClickListener(this::showPreviewDialog);
    }

    /**
     * Writes the next system alarm into the alarm row summary and stores whether one exists as
     * "alarmSet". From Lollipop on it asks AlarmManager for the next alarm clock; earlier versions
     * read a preformatted string from the system settings.
     */
    private void updateAlarmSummary() {
        String nextAlarm = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo info = ((AlarmManager) getSystemService(
                    Context.ALARM_SERVICE)).getNextAlarmClock();
            if (info != null) {
                long alarmTime = info.getTriggerTime();
                Date date = new Date(alarmTime);
                // With "five" on, an alarm at least 300 seconds away is shown five minutes later.
                // An alarm at 07:00 checked at 06:50 is 600 s away, so 07:05 is shown; an alarm 3
                // minutes away is shown unchanged.
                if (prefs.getBoolean("five", false)) {
                    long difference = date.getTime() - new Date().getTime();
                    final long FIVE_MINUTES = 300L;
                    if ((difference / 1000L) >= FIVE_MINUTES) {
                        date = new Date(alarmTime + FIVE_MINUTES * 1000L);
                    }
                }
                if (prefs.getBoolean("format", true)) {
                    SimpleDateFormat format;
                    // With "numeri" on, the time is formatted in Locale.US, which keeps Latin
                    // digits. Otherwise the device locale may supply its own digits and AM/PM
                    // text.
                    if (prefs.getBoolean("numeri", true)) {
                        if (prefs.getBoolean("zeroH", true)) {
                            format = new SimpleDateFormat("HH:mm", Locale.US);
                        } else {
                            format = new SimpleDateFormat("H:mm", Locale.US);
                        }
                    } else {
                        if (prefs.getBoolean("zeroH", true)) {
                            format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        } else {
                            format = new SimpleDateFormat("H:mm", Locale.getDefault());
                        }
                    }
                    nextAlarm = format.format(date);
                } else {
                    // The 12-hour patterns put a colon before the marker, giving for example
                    // "07:05:PM".
                    SimpleDateFormat format;
                    if (prefs.getBoolean("numeri", true)) {
                        if (prefs.getBoolean("zeroH", true)) {
                            format = new SimpleDateFormat("hh:mm:a", Locale.US);
                        } else {
                            format = new SimpleDateFormat("h:mm:a", Locale.US);
                        }
                    } else {
                        if (prefs.getBoolean("zeroH", true)) {
                            format = new SimpleDateFormat("hh:mm:a", Locale.getDefault());
                        } else {
                            format = new SimpleDateFormat("h:mm:a", Locale.getDefault());
                        }
                    }
                    nextAlarm = format.format(date);
                }
                alarmSummary.setText(String.format(getResources().getString(R.string.set_alarm_on), nextAlarm));
                prefs.edit().putBoolean("alarmSet", true).apply();
            } else {
                alarmSummary.setText(getResources().getString(R.string.set_alarm_off));
                prefs.edit().putBoolean("alarmSet", false).apply();
            }
        } else {
            // Before Lollipop the system setting holds the next alarm as text. Null or empty means
            // there is none, and in that case the summary is cleared rather than showing the "off"
            // text.
            nextAlarm = Settings.System.getString(getApplicationContext().getContentResolver(),
                    Settings.System.NEXT_ALARM_FORMATTED);
            if (nextAlarm == null || nextAlarm.equals("")) {
                prefs.edit().putBoolean("alarmSet", false).apply();
                alarmSummary.setText("");
            } else {
                prefs.edit().putBoolean("alarmSet", true).apply();
                alarmSummary.setText(String.format(getResources().getString(R.string.set_alarm_on), nextAlarm));
            }
        }
    }

    /**
     * Positive button of the missing-alarm-app alert. It tries the store app's market: link first
     * and falls back to the store web page when no activity handles it. NO_HISTORY keeps the store
     * out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    private void openDeskClockInStore(DialogInterface dialog, int whichButton) {
        try {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" +
                            "?id=com.google.android.deskclock"));
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    }

    private static void dismissAlertDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Saves the font index for the chosen radio id in fontLabels order and refreshes the summary.
     * showPreviewDialog maps the same index to a typeface.
     */
    private void onFontChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.font_default) {
            prefs.edit().putInt("fontWidget", 0).apply();
        } else if (checkedId == R.id.font_web) {
            prefs.edit().putInt("fontWidget", 1).apply();
        } else if (checkedId == R.id.font_thick) {
            prefs.edit().putInt("fontWidget", 2).apply();
        } else if (checkedId == R.id.font_old) {
            prefs.edit().putInt("fontWidget", 3).apply();
        } else if (checkedId == R.id.font_ubuntu) {
            prefs.edit().putInt("fontWidget", 4).apply();
        } else if (checkedId == R.id.font_android) {
            prefs.edit().putInt("fontWidget", 5).apply();
        } else if (checkedId == R.id.font_B612Mono) {
            prefs.edit().putInt("fontWidget", 6).apply();
        } else if (checkedId == R.id.font_CourierPrime) {
            prefs.edit().putInt("fontWidget", 7).apply();
        } else if (checkedId == R.id.font_segments) {
            prefs.edit().putInt("fontWidget", 8).apply();
        } else if (checkedId == R.id.font_roboto) {
            prefs.edit().putInt("fontWidget", 9).apply();
        }
        fontSummary.setText(fontLabels[prefs.getInt("fontWidget", 5)]);
    }

    /**
     * OK on the flip-clock prompt. It turns off square, day, date and blink, and also disables the
     * extended day box. It hides the next alarm (2), sets white text (0) and a transparent
     * background (9), and clears "showAMPM", updating each summary and checkbox it changes.
     */
    private void resetWidgetSettings(DialogInterface dialog, int whichButton) {
        prefs.edit().putBoolean("squareWidget", false).apply();
        squareCheck.setChecked(false);
        prefs.edit().putBoolean("dayWidget", false).apply();
        dayCheck.setChecked(false);
        dayExtendedCheck.setEnabled(false);
        prefs.edit().putBoolean("dateWidget", false).apply();
        dateCheck.setChecked(false);
        prefs.edit().putBoolean("blinkWidget", false).apply();
        separatorCheck.setChecked(false);
        prefs.edit().putInt("show_alarm_widget", 2).apply();
        alarmShownSummary.setText(alarmShownLabels[prefs.getInt("show_alarm_widget", 0)]);
        prefs.edit().putInt("colorWidget", 0).apply();
        colorSummary.setText(colorLabels[prefs.getInt("colorWidget", 0)]);
        prefs.edit().putInt("colorBackWidget", 9).apply();
        backColorSummary.setText(backColorLabels[prefs.getInt("colorBackWidget", 8)]);
        prefs.edit().putBoolean("showAMPM", false).apply();
    }

    /**
     * Saves the flip-clock choice at once and, when it is switched on, asks whether to apply the
     * reset. Cancel only closes the prompt, which leaves the flip clock on and the other settings
     * as they were.
     */
    private void onFlipClockToggled(CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("FlipClockWidget", isChecked).apply();
        if (isChecked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PreferencesTheme);
            builder.setTitle(getResources().getString(R.string.flipClock));
            builder.setMessage(getResources().getString(R.string.flipClockWidget));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), this::resetWidgetSettings);
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    private static void dismissFontDialog(final Dialog font, View v) {
        font.dismiss();
    }

}
