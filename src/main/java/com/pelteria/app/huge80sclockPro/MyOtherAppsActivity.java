/*
 * Shows a list of other apps in a ListView through AppListAdapter, each as an AppEntry built from
 * a localized title, an icon drawable, a localized description and an identifier string. onCreate
 * applies the language preference to the resources configuration, sets the action-bar title,
 * inflates the layout, rebuilds the static appEntries list and only then attaches the adapter.
 * Three entries are added only on API 23 (Android 6.0) and above, so the list holds 10 entries on
 * older devices and 13 on newer ones.
 */
package com.pelteria.app.huge80sclockPro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class MyOtherAppsActivity extends AppCompatActivity {

    /**
     * Static and replaced by a new list on every onCreate, so it holds only the entries of the
     * most recent creation.
     */
    static ArrayList<AppEntry> appEntries;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setTitleColor(getResources().getColor(R.color.colorAccent));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();

        // Same index-to-language mapping as ForecastActivity: 0 keeps the device language, 1 to 14
        // force one language code, and any other value leaves the configuration unchanged.
        switch (prefs.getInt("language", 0)) {
            case 0:
                conf.setLocale(new Locale(Locale.getDefault().getLanguage()));

                break;
            case 1:
                conf.setLocale(new Locale("en"));

                break;
            case 2:
                conf.setLocale(new Locale("de"));

                break;
            case 3:
                conf.setLocale(new Locale("es"));

                break;
            case 4:
                conf.setLocale(new Locale("fr"));

                break;
            case 5:
                conf.setLocale(new Locale("it"));

                break;
            case 6:
                conf.setLocale(new Locale("pt"));

                break;
            case 7:
                conf.setLocale(new Locale("ru"));

                break;
            case 8:
                conf.setLocale(new Locale("tr"));

                break;
            case 9:
                conf.setLocale(new Locale("ja"));

                break;
            case 10:
                conf.setLocale(new Locale("nl"));

                break;
            case 11:
                conf.setLocale(new Locale("pl"));

                break;
            case 12:
                conf.setLocale(new Locale("in"));

                break;
            case 13:
                conf.setLocale(new Locale("fa"));

                break;
            case 14:
                conf.setLocale(new Locale("ar"));

                break;
        }
        // Must run before getText and setContentView below, or the title, layout and entry strings
        // would resolve in the previous language.
        getResources().updateConfiguration(conf, dm);
        // requireNonNull fails at once if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getText(R.string.myOtherApps));
        setContentView(R.layout.activity_myotherapps);

        // A new list on each creation keeps a re-created activity from appending duplicate entries
        // to the old ones.
        appEntries = new ArrayList<>();


        // Every entry takes a title, an icon drawable, a description and an identifier string, and
        // appEntries keeps them in the order of the add calls.
        AppEntry hugeAnalogClock = new AppEntry(getResources().getString(R.string.analogTitle), R.drawable.analog, getResources().getString(R.string.analogDesc), "hugeanalogclock");
        appEntries.add(hugeAnalogClock);


        //filter the apps according to android version

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Lock Screen App
            AppEntry lockScreenClock = new AppEntry(getResources().getString(R.string.LockTitle), R.drawable.lockicon, getResources().getString(R.string.LockDesc), "app.hugelockscreenclock");
            // These three entries exist only from API 23 on; on older devices the list goes
            // straight from the analog clock entry to the timer entry.
            appEntries.add(lockScreenClock);

            //Meteo App
            AppEntry forecastApp = new AppEntry(getResources().getString(R.string.meteoTitle), R.drawable.meteo, getResources().getString(R.string.meteDesc), "app.hugedigitalmeteowidget");
            appEntries.add(forecastApp);

            //Speedometer App
            AppEntry speedometerApp = new AppEntry(getResources().getString(R.string.tachyTitle), R.drawable.tachy, getResources().getString(R.string.tachyDesc), "app.digispeedometer");
            appEntries.add(speedometerApp);
        }

        //Timer App
        AppEntry timerApp = new AppEntry(getResources().getString(R.string.timerTitle), R.drawable.timer, getResources().getString(R.string.timerDesc), "hugetimerandstopwatch");
        // From here on, entries are added on every Android version.
        appEntries.add(timerApp);

        //Formulario App
        AppEntry formApp = new AppEntry(getResources().getString(R.string.formularioTitle), R.drawable.formulario, getResources().getString(R.string.formularioDesc), "app.formulario");
        appEntries.add(formApp);

        //Formulario Pro App
        AppEntry formAppPro = new AppEntry(getResources().getString(R.string.formularioProTitle), R.drawable.formulario_pro, getResources().getString(R.string.formularioProDesc), "app.formulariopro");
        appEntries.add(formAppPro);

        //Puzzle K game App
        AppEntry puzzle = new AppEntry(getResources().getString(R.string.PuzzleKTitle), R.drawable.puzzlek, getResources().getString(R.string.PuzzleKDesc), "app.misterkthetile");
        appEntries.add(puzzle);

        //KK game App
        AppEntry kk = new AppEntry(getResources().getString(R.string.kkTitle), R.drawable.kk, getResources().getString(R.string.kkDesc), "app.plus2k48");
        appEntries.add(kk);

        //Team Maker App
        AppEntry team = new AppEntry(getResources().getString(R.string.teamsTitle), R.drawable.team, getResources().getString(R.string.teamsDesc), "app.TeamMaker");
        appEntries.add(team);

        //Vibration App
        AppEntry vib = new AppEntry(getResources().getString(R.string.VibrationTitle), R.drawable.vib, getResources().getString(R.string.VibrationDesc), "app.vibratebutton");
        appEntries.add(vib);

        //Ultimate Useless App
        AppEntry useless = new AppEntry(getResources().getString(R.string.UselessTitle), R.drawable.useless, getResources().getString(R.string.UselessDesc), "app.ultimateuselessbutton");
        appEntries.add(useless);


        //Talking App
        AppEntry talking = new AppEntry(getResources().getString(R.string.TalkingTitle), R.drawable.talk, getResources().getString(R.string.TalkingDesk), "talkingbutton");
        appEntries.add(talking);


        ListView list = findViewById(R.id.listApp);

        // The adapter is created only after appEntries is complete, and it gets this activity as
        // its context.
        list.setAdapter(new AppListAdapter(this, appEntries));
    }
}
