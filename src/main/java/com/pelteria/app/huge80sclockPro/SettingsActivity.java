package com.pelteria.app.huge80sclockPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The general settings screen, opened by the clock's gear and the widget settings' row. As in the
 * widget settings, every choice is written to the default SharedPreferences as soon as it is
 * made; there is no separate save step. Each row writes one key the clocks read, with the type and
 * values they read.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Index is the "language" value; 0 follows the device.
     */
    private static final String[] languageCodes =
            {"", "en", "de", "es", "fr", "it", "pt", "ru", "tr", "ja", "nl", "pl", "in", "fa", "ar"};
    /**
     * Index is the "font" value, in the order of the widget's fontLabels.
     */
    private static final int[] fontIds = {
            R.id.font_default, R.id.font_web, R.id.font_thick, R.id.font_old, R.id.font_ubuntu,
            R.id.font_android, R.id.font_B612Mono, R.id.font_CourierPrime, R.id.font_segments, R.id.font_roboto
    };
    /**
     * Index is the "dateStyle" value as the clocks build it: 3, 4, 6 and 7 start with the weekday,
     * 6 and 7 use the month name, 5 is year first.
     */
    private static final int[] dateStyleIds = {
            R.id.defaultStyle, R.id.ddmmyyyy, R.id.mmddyyyy, R.id.EEEddmmyyyy, R.id.EEEmmddyyyy,
            R.id.yyyymmdd, R.id.EEEddmmmyyyy, R.id.EEEmmmddyyyy
    };
    /**
     * Index is the "show_alarm" value: 0 icon and time, 1 icon only, 2 none, as the widget's
     * alarmShownLabels.
     */
    private static final int[] alarmShownIds = {R.id.totAlarmShown, R.id.onlyIconShown, R.id.noAlarmShown};
    /**
     * Index is the "separatorDate" value.
     */
    private final String[] dateSeparators = {"/", ".", " "};
    /**
     * Request code of the overlay permission screen opened before the floating clock.
     */
    private static final int OVERLAY_REQUEST = 6;
    SharedPreferences prefs;
    private Locale locale;
    private TextView fontSummary, dateStyleSummary;

    /**
     * Applies the chosen app language before inflating the layout, then labels each row and wires
     * it to its key.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int language = prefs.getInt("language", 0);
        locale = new Locale(language == 0 ? Locale.getDefault().getLanguage() : languageCodes[language]);
        Configuration conf = getResources().getConfiguration();
        conf.setLocale(locale);
        // Before setContentView and every getText below, or they come out in the previous language.
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        setTitle(getResources().getString(R.string.generalSettings));
        setContentView(R.layout.activity_settings);

        colorRow(R.id.colorRow, R.string.clock_color, "color", R.array.settings_colors,
                7, "customColor", Color.RED, "manualColor");
        colorRow(R.id.colorBackRow, R.string.back_color, "colorBack", R.array.settings_back_colors,
                1, "customColorBack", Color.BLACK, "manualColorBack");
        fontSummary = summary(R.id.fontRow, R.string.clock_font);
        fontSummary.setText(SettingsWidgetActivity.fontLabels[prefs.getInt("font", 5)]);
        findViewById(R.id.fontRow).setOnClickListener(this::showFontDialog);
        check(R.id.secondRow, R.string.clock_second, "second", false);
        check(R.id.blinkRow, R.string.separator_widget, "blink", false);
        check(R.id.formatRow, R.string.settings_format, "format", true);
        check(R.id.zeroHRow, R.string.settings_zero_hour, "zeroH", true);
        check(R.id.ampmRow, R.string.settings_ampm, "showAMPM", true);
        check(R.id.numeriRow, R.string.settings_latin_digits, "numeri", false);

        check(R.id.dateRow, R.string.show_date, "date", true);
        check(R.id.dayRow, R.string.show_day, "day", true);
        check(R.id.dayEstesoRow, R.string.show_day_esteso, "dayEsteso", false);
        dateStyleSummary = summary(R.id.dateStyleRow, R.string.dateStyle);
        dateStyleSummary.setText(dateExample());
        findViewById(R.id.dateStyleRow).setOnClickListener(this::showDateStyleDialog);

        TextView alarmShownSummary = summary(R.id.alarmShownRow, R.string.show_next_alarm);
        alarmShownSummary.setText(SettingsWidgetActivity.alarmShownLabels[prefs.getInt("show_alarm", 0)]);
        findViewById(R.id.alarmShownRow).setOnClickListener(v -> radioDialog(R.layout.dialog_alarm,
                R.id.radioAlarmGroup, alarmShownIds, "show_alarm", 0,
                (dialog, which) -> alarmShownSummary.setText(SettingsWidgetActivity.alarmShownLabels[which])).show());
        check(R.id.fiveRow, R.string.settings_five, "five", false);
        number(R.id.alarmOffsetRow, R.string.settings_alarm_offset, "alarmOffset", 5, 1, 60);

        check(R.id.gmtAutoRow, R.string.settings_gmt_auto, "GMTAuto", true);
        // The clocks take the zone gmtZones["GMT" + 12], from "GMT+12:00" at -12 to "GMT-12:00" at 12,
        // so the zones are listed in that order.
        String[] zones = new String[25];
        for (int i = 0; i < zones.length; i++) {
            zones[i] = String.format(Locale.US, "GMT%+d:00", 12 - i);
        }
        choice(R.id.gmtRow, R.string.settings_gmt, "GMT", 0, zones, -12);
        check(R.id.gmtClockRow, R.string.settings_gmt_clock, "GMTtoClock", true);
        check(R.id.gmtAlarmRow, R.string.settings_gmt_alarm, "GMTtoAlarm", true);

        number(R.id.hourSizeRow, R.string.settings_hour_size, "OrarioSize", 100, 20, 200);
        number(R.id.minuteSizeRow, R.string.settings_minute_size, "MinuteSize", 60, 20, 200);
        number(R.id.secondSizeRow, R.string.settings_second_size, "secondiSize", 100, 20, 200);
        number(R.id.otherSizeRow, R.string.settings_other_size, "AltroSize", 100, 20, 200);
        check(R.id.compactRow, R.string.settings_compact, "compact", false);
        check(R.id.verticalPortraitRow, R.string.settings_vertical_portrait, "verticalPortrait", true);
        check(R.id.separatorPortraitRow, R.string.settings_separator_portrait, "separatorPortrait", true);
        check(R.id.separatorLandRow, R.string.settings_separator_land, "separatorLand", true);
        choice(R.id.orientationRow, R.string.settings_orientation, "orPref", 2, R.array.settings_orientations);

        check(R.id.statusRow, R.string.settings_status, "status", false);
        check(R.id.batteryRow, R.string.settings_battery, "battery", false);
        check(R.id.prefRow, R.string.settings_pref, "pref", false);
        check(R.id.burnRow, R.string.settings_burn, "burn", false);
        number(R.id.autoKillRow, R.string.settings_auto_kill, "autoKill", 0, 0, 50);

        check(R.id.nightRow, R.string.settings_night, "night", false);
        number(R.id.nightBrightnessRow, R.string.settings_night_brightness, "notteLum", 35, 15, 100);
        choice(R.id.nightControlsRow, R.string.settings_night_controls, "nightControls", 0, R.array.settings_night_control_modes);
        check(R.id.below15Row, R.string.settings_below_15, "allow_below_15", false);
        // The clock works out the scheduled night state in onCreate, so it is recreated.
        check(R.id.scheduleRow, R.string.settings_schedule, "scheduleNightMode", false).setOnCheckedChangeListener(
                (box, checked) -> prefs.edit().putBoolean("restartActivity", true).apply());
        row(R.id.nightTimesRow, R.string.settings_night_times).setOnClickListener(this::showNightTimes);

        check(R.id.talkbackRow, R.string.settings_talkback, "talkback", false);
        // Above 0, or the clock's list of speaking minutes never ends.
        number(R.id.minTalkRow, R.string.settings_min_talk, "minTalk", 30, 1, 60);
        number(R.id.pitchTalkRow, R.string.settings_pitch_talk, "pitchTalk", 100, 50, 200);
        number(R.id.speedTalkRow, R.string.settings_speed_talk, "speedTalk", 100, 50, 200);
        check(R.id.talkSaverRow, R.string.settings_talk_saver, "showTalkScreensaver", true);

        check(R.id.meteoRow, R.string.meteoShow, "showMeteo", false);
        check(R.id.autoPositionRow, R.string.settings_auto_position, "autoPosition", true);
        check(R.id.meteoDesignRow, R.string.settings_meteo_design, "MeteoDesign", false);
        check(R.id.celsiusRow, R.string.settings_celsius, "Celsius", true);
        choice(R.id.unitsRow, R.string.settings_units, "units", 0, R.array.settings_speed_units);
        choice(R.id.pressureRow, R.string.settings_pressure, "pressure", 0, R.array.settings_pressure_units);

        String[] languages = getResources().getStringArray(R.array.settings_languages);
        summary(R.id.languageRow, R.string.settings_language).setText(languages[language]);
        findViewById(R.id.languageRow).setOnClickListener(v -> choose(R.string.settings_language, languages, language,
                this::onLanguageChosen));
        summary(R.id.floatingRow, R.string.settings_floating).setText(R.string.settings_floating_summary);
        findViewById(R.id.floatingRow).setOnClickListener(this::startFloatingClock);
        row(R.id.otherAppsRow, R.string.myOtherApps).setOnClickListener(
                v -> startActivity(new Intent(this, MyOtherAppsActivity.class)));
    }

    /**
     * Leaving the screen counts in "closeSettings"; the clock offers its rating dialog at 10. A
     * recreate for a new language is not a leave.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            prefs.edit().putInt("closeSettings", prefs.getInt("closeSettings", 0) + 1).apply();
        }
    }

    /**
     * Back from the overlay permission screen (asked for only from M on): the floating clock starts
     * if it was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_REQUEST && Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FloatingClockService.class));
        }
    }

    /**
     * Labels a row of layout/settings_row and returns it.
     */
    private View row(int rowId, int titleId) {
        View row = findViewById(rowId);
        ((TextView) row.findViewById(R.id.rowTitle)).setText(titleId);
        return row;
    }

    /**
     * Labels a row and shows its summary line, which is returned.
     */
    private TextView summary(int rowId, int titleId) {
        TextView summary = row(rowId, titleId).findViewById(R.id.rowSummary);
        summary.setVisibility(View.VISIBLE);
        return summary;
    }

    /**
     * A title-and-checkbox row: a click flips the stored boolean and mirrors it on the box.
     */
    private CheckBox check(int rowId, int titleId, String key, boolean def) {
        View row = row(rowId, titleId);
        CheckBox box = row.findViewById(R.id.rowCheck);
        box.setVisibility(View.VISIBLE);
        box.setChecked(prefs.getBoolean(key, def));
        row.setOnClickListener(v -> {
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)).apply();
            box.setChecked(prefs.getBoolean(key, def));
        });
        return box;
    }

    /**
     * A list of labels with the current one checked; a pick closes it and is handed on.
     */
    private void choose(int titleId, String[] labels, int checked, DialogInterface.OnClickListener chosen) {
        new AlertDialog.Builder(this, R.style.PreferencesTheme)
                .setTitle(titleId)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    chosen.onClick(dialog, which);
                })
                .show();
    }

    /**
     * An int key chosen from a list; the label's index is the stored value.
     */
    private void choice(int rowId, int titleId, String key, int def, int labelsId) {
        choice(rowId, titleId, key, def, getResources().getStringArray(labelsId), 0);
    }

    /**
     * An int key chosen from a list; the first label stands for the value first.
     */
    private void choice(int rowId, int titleId, String key, int def, String[] labels, int first) {
        TextView summary = summary(rowId, titleId);
        summary.setText(labels[prefs.getInt(key, def) - first]);
        findViewById(rowId).setOnClickListener(v -> choose(titleId, labels, prefs.getInt(key, def) - first,
                (dialog, which) -> {
                    prefs.edit().putInt(key, which + first).apply();
                    summary.setText(labels[which]);
                }));
    }

    /**
     * An int key from min to max on a slider, written as it moves.
     */
    private void number(int rowId, int titleId, String key, int def, int min, int max) {
        TextView summary = summary(rowId, titleId);
        summary.setText(String.valueOf(prefs.getInt(key, def)));
        findViewById(rowId).setOnClickListener(v -> {
            SeekBar bar = new SeekBar(this);
            bar.setMax(max - min);
            bar.setProgress(prefs.getInt(key, def) - min);
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.PreferencesTheme)
                    .setTitle(titleId)
                    .setMessage(summary.getText())
                    .setView(bar)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // Attached after the saved value is set, so opening the dialog writes nothing.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prefs.edit().putInt(key, progress + min).apply();
                    summary.setText(String.valueOf(progress + min));
                    dialog.setMessage(summary.getText());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        });
    }

    /**
     * Colour rows: index picked opens the colour picker for pickedKey, index picked + 1 the hex
     * dialog for typedKey, any other index is stored at once.
     */
    private void colorRow(int rowId, int titleId, String key, int labelsId, int picked, String pickedKey,
                          int pickedDefault, String typedKey) {
        String[] labels = getResources().getStringArray(labelsId);
        TextView summary = summary(rowId, titleId);
        summary.setText(labels[prefs.getInt(key, 0)]);
        findViewById(rowId).setOnClickListener(v -> choose(titleId, labels, prefs.getInt(key, 0), (dialog, which) -> {
            if (which == picked + 1) {
                showHexDialog(key, which, typedKey, summary, labels[which]);
                return;
            }
            prefs.edit().putInt(key, which).apply();
            summary.setText(labels[which]);
            if (which == picked) {
                // Cancel keeps the index and the previous picked colour.
                new AmbilWarnaDialog(this, prefs.getInt(pickedKey, pickedDefault), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog picker, int color) {
                        prefs.edit().putInt(pickedKey, color).apply();
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog picker) {
                    }
                }).show();
            }
        }));
    }

    /**
     * The typed colour: OK is enabled at exactly six characters and stores the index with the text.
     */
    private void showHexDialog(String key, int index, String typedKey, TextView summary, String label) {
        Dialog hex = new Dialog(this, R.style.PreferencesTheme);
        hex.setCanceledOnTouchOutside(true);
        hex.setContentView(R.layout.dialog_hex_color);
        EditText text = hex.findViewById(R.id.customHexColorEditText);
        Button ok = hex.findViewById(R.id.okDialog);
        ok.setEnabled(false);
        text.addTextChangedListener(new HexColorTextWatcher(this, ok));
        ok.setOnClickListener(v -> {
            prefs.edit().putInt(key, index).putString(typedKey, text.getText().toString()).apply();
            summary.setText(label);
            hex.dismiss();
        });
        hex.show();
    }

    /**
     * Mirrors a dialog's check box on a boolean key; after runs on each change.
     */
    private void box(Dialog dialog, int boxId, String key, boolean def, Runnable after) {
        CheckBox box = dialog.findViewById(boxId);
        box.setChecked(prefs.getBoolean(key, def));
        box.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            after.run();
        });
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One of the widget's dialogs whose radio group sets an int key, the checked button's index in
     * ids, and hands it to chosen. The saved one is checked before the listener is attached, so
     * opening writes nothing. OK closes it.
     */
    private Dialog radioDialog(int layoutId, int groupId, int[] ids, String key, int def,
                               DialogInterface.OnClickListener chosen) {
        Dialog dialog = new Dialog(this, R.style.PreferencesTheme);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layoutId);
        RadioGroup group = dialog.findViewById(groupId);
        group.check(ids[prefs.getInt(key, def)]);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            prefs.edit().putInt(key, indexOf(ids, checkedId)).apply();
            chosen.onClick(dialog, indexOf(ids, checkedId));
        });
        dialog.findViewById(R.id.okDialog).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    /**
     * Font dialog with both boxes shown: fontToClock (other texts in the default typeface) and
     * flip-card digits. The widget's preview belongs to the widget and is hidden.
     */
    private void showFontDialog(View view) {
        Dialog font = radioDialog(R.layout.dialog_fonts, R.id.radioFontsGroup, fontIds, "font", 5,
                (dialog, which) -> fontSummary.setText(SettingsWidgetActivity.fontLabels[which]));
        box(font, R.id.fontToClock, "fontToClock", false, () -> { });
        box(font, R.id.flipClock, "flipClock", false, () -> { });
        font.findViewById(R.id.previewDialog).setVisibility(View.GONE);
        font.show();
    }

    /**
     * Date style dialog with every style and box shown; the example follows each change.
     */
    private void showDateStyleDialog(View view) {
        Dialog style = radioDialog(R.layout.dialog_date_style, R.id.dateStyleRadionGroup, dateStyleIds, "dateStyle", 0,
                (dialog, which) -> refreshDateStyle((Dialog) dialog));
        refreshDateStyle(style);
        // Cycles "/", "." and " ".
        style.findViewById(R.id.separator).setOnClickListener(v -> {
            prefs.edit().putInt("separatorDate", (prefs.getInt("separatorDate", 0) + 1) % 3).apply();
            refreshDateStyle(style);
        });
        box(style, R.id.zeroDate, "zeroDate", true, () -> refreshDateStyle(style));
        box(style, R.id.dayExtendedDate, "dayExtendedDate", false, () -> refreshDateStyle(style));
        box(style, R.id.monthExtendedDate, "monthExtendedDate", false, () -> refreshDateStyle(style));
        style.show();
    }

    /**
     * The date style dialog's separator label and example, and the row's summary.
     */
    private void refreshDateStyle(Dialog style) {
        ((TextView) style.findViewById(R.id.separator)).setText(String.format(
                getResources().getString(R.string.separatorDate), dateSeparators[prefs.getInt("separatorDate", 0)]));
        ((TextView) style.findViewById(R.id.dateExample)).setText(dateExample());
        dateStyleSummary.setText(dateExample());
    }

    /**
     * Today's date as the clocks build it from the stored style and pieces.
     */
    private String dateExample() {
        Date now = new Date();
        boolean zero = prefs.getBoolean("zeroDate", true);
        String day = new SimpleDateFormat(zero ? "dd" : "d", locale).format(now);
        String month = new SimpleDateFormat(zero ? "MM" : "M", locale).format(now);
        String year = new SimpleDateFormat("yyyy", locale).format(now);
        String monthName = capitalized(new SimpleDateFormat(
                prefs.getBoolean("monthExtendedDate", false) ? "MMMM" : "MMM", locale).format(now));
        String weekday = capitalized(new SimpleDateFormat(
                prefs.getBoolean("dayExtendedDate", false) ? "EEEE - " : "EEE - ", locale).format(now));
        String sep = dateSeparators[prefs.getInt("separatorDate", 0)];
        switch (prefs.getInt("dateStyle", 0)) {
            case 1:
                return day + sep + month + sep + year;
            case 2:
                return month + sep + day + sep + year;
            case 3:
                return weekday + day + sep + month + sep + year;
            case 4:
                return weekday + month + sep + day + sep + year;
            case 5:
                return year + sep + month + sep + day;
            case 6:
                return weekday + day + sep + monthName + sep + year;
            case 7:
                return weekday + monthName + sep + day + sep + year;
            default:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(now);
        }
    }

    private static String capitalized(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The weekdays (1 = Sunday, as "activation_N" counts them) with their night times; a pick asks
     * for the start and then the end.
     */
    private void showNightTimes(View view) {
        String[] weekdays = new DateFormatSymbols(locale).getWeekdays();
        String[] items = new String[7];
        for (int n = 1; n <= 7; n++) {
            items[n - 1] = weekdays[n] + "  " + prefs.getString("activation_" + n, "23:00") + " - "
                    + prefs.getString("deactivation_" + n, "7:00");
        }
        new AlertDialog.Builder(this, R.style.PreferencesTheme)
                .setTitle(R.string.settings_night_times)
                .setItems(items, (dialog, which) -> pickTime("activation_" + (which + 1), "23:00", R.string.settings_night_start,
                        () -> pickTime("deactivation_" + (which + 1), "7:00", R.string.settings_night_end, () -> { })))
                .show();
    }

    /**
     * Stores the picked time as "H:mm", asks the clock to recreate (it reads the schedule in
     * onCreate), then runs next.
     */
    private void pickTime(String key, String def, int titleId, Runnable next) {
        String[] time = prefs.getString(key, def).split(":");
        TimePickerDialog picker = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            prefs.edit().putString(key, String.format(Locale.US, "%d:%02d", hour, minute))
                    .putBoolean("restartActivity", true).apply();
            next.run();
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), prefs.getBoolean("format", true));
        picker.setTitle(titleId);
        picker.show();
    }

    /**
     * The clock screen recreates itself on return; this screen does at once.
     */
    private void onLanguageChosen(DialogInterface dialog, int which) {
        prefs.edit().putInt("language", which).putBoolean("restartActivity", true).apply();
        recreate();
    }

    /**
     * Starts the floating clock, first asking for the overlay permission where it is missing.
     */
    private void startFloatingClock(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_REQUEST);
        } else {
            startService(new Intent(this, FloatingClockService.class));
        }
    }
}
