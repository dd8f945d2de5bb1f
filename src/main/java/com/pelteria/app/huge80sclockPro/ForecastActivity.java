/*
 * Builds a four-tab weather forecast screen. onCreate first applies the language chosen in the
 * language preference to the resources configuration and records it in the static appLocale. It
 * then inflates the layout, fills a ViewPager with four fragments through FragmentTabsAdapter,
 * binds the TabLayout to it, and relabels the tabs with localized strings and tomorrow's date. The
 * static screenDensity is set last.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ForecastActivity extends AppCompatActivity {

    ViewPager pager;
    /**
     * Static, so it can be read without an activity instance; it holds 0 until the end of onCreate
     * has run.
     */
    static float screenDensity;
    /**
     * Locale for the tab date format; for preference 0 it keeps only the device language, not its
     * country, and a preference value outside 0–14 leaves it as it was, which is null if nothing
     * has set it yet.
     */
    static Locale appLocale;

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Each case sets the configuration locale and appLocale to the same language code, and
        // index 0 follows the device language.
        switch (sPrefs.getInt("language", 0)){
            case 0:
                conf.setLocale(new Locale(Locale.getDefault().getLanguage()));
                appLocale = new Locale(Locale.getDefault().getLanguage());
                break;
            case 1:
                conf.setLocale(new Locale("en"));
                appLocale = new Locale("en");
                break;
            case 2:
                conf.setLocale(new Locale("de"));
                appLocale = new Locale("de");
                break;
            case 3:
                conf.setLocale(new Locale("es"));
                appLocale = new Locale("es");
                break;
            case 4:
                conf.setLocale(new Locale("fr"));
                appLocale = new Locale("fr");
                break;
            case 5:
                conf.setLocale(new Locale("it"));
                appLocale = new Locale("it");
                break;
            case 6:
                conf.setLocale(new Locale("pt"));
                appLocale = new Locale("pt");
                break;
            case 7:
                conf.setLocale(new Locale("ru"));
                appLocale = new Locale("ru");
                break;
            case 8:
                conf.setLocale(new Locale("tr"));
                appLocale = new Locale("tr");
                break;
            case 9:
                conf.setLocale(new Locale("ja"));
                appLocale = new Locale("ja");
                break;
            case 10:
                conf.setLocale(new Locale("nl"));
                appLocale = new Locale("nl");
                break;
            case 11:
                conf.setLocale(new Locale("pl"));
                appLocale = new Locale("pl");
                break;
            case 12:
                conf.setLocale(new Locale("in"));
                appLocale = new Locale("in");
                break;
            case 13:
                conf.setLocale(new Locale("fa"));
                appLocale = new Locale("fa");
                break;

            case 14:
                conf.setLocale(new Locale("ar"));
                appLocale = new Locale("ar");
                break;
        }

        // Pushing the changed configuration into the resources has to happen before setContentView
        // and the getString calls below, so the layout and tab texts resolve in the chosen
        // language.
        getResources().updateConfiguration(conf, dm);

        // The platform accepts requestWindowFeature only before content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_forecast);

        pager = findViewById(R.id.pager);

        // Fragments are added in tab order; the English titles given here are replaced by the
        // setText calls below.
        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new NowWeatherFragment(), "Now");
        adapter.addFragment(new TodayForecastFragment(), "Today");
        adapter.addFragment(new TomorrowForecastFragment(), "Tomorrow");
        adapter.addFragment(new DailyForecastFragment(), "Daily");

        pager.setAdapter(adapter);


        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager creates one tab per adapter page, so tabs 0 to 3 exist for the
        // getTabAt calls that follow.
        tabLayout.setupWithViewPager(pager);


        // the third tab is labelled with tomorrow's date
        String tomorrowString;
        // Calendar.add rolls over month and year ends, so the last day of a month yields day 1 of
        // the next; the format prints the day without padding and the short month name in
        // appLocale.
        Calendar c = Calendar.getInstance();
        Date date = new Date();
        SimpleDateFormat ft = new SimpleDateFormat ("d MMM",appLocale);
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        tomorrowString = ft.format(c.getTime());

        // requireNonNull turns a missing tab into an immediate NullPointerException here instead
        // of a failure later.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setText(getResources().getString(R.string.now));
        Objects.requireNonNull(tabLayout.getTabAt(1)).setText(getResources().getString(R.string.today));
        Objects.requireNonNull(tabLayout.getTabAt(2)).setText(tomorrowString);
        Objects.requireNonNull(tabLayout.getTabAt(3)).setText(getResources().getString(R.string.sixteen));

        pager.setCurrentItem(0);

        // Read from the system-wide Resources rather than this activity's; it is the scale factor
        // for converting dp to pixels.
        screenDensity = Resources.getSystem().getDisplayMetrics().density;

    }
}
