/*
 * Fills the current-conditions screen from weather values held in static fields of MainActivity,
 * converting each one to the units chosen in shared preferences. onCreateView picks a background
 * image from the icon code and formats temperature, pressure, visibility, wind, rain, cloud cover,
 * UV index and rain chance. It shows sunrise, sunset and update times in 12- or 24-hour form.
 * Hourly UV and rain-chance values are read at an index built from the "iToday" and "iYesterday"
 * preferences. The wind arrow is placed after a 100 ms delay, reading the wind row's height at
 * that time.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NowWeatherFragment extends Fragment {

    /**
     * Set from the icon code in onCreateView and shown at half opacity in now_background.
     */
    Drawable backgroundDrawable;

    private ImageView windDirection;

    /**
     * Points the arrow at MainActivity.windDegrees plus 180, so "90" gives 270 degrees; a null
     * value hides the arrow. It also lifts the arrow by a quarter of the wind row's height using
     * integer division, so a 202-pixel row gives -50.
     */
    private void updateWindArrow(LinearLayout layoutWind) {
        if (MainActivity.windDegrees != null) {
            windDirection.setVisibility(View.VISIBLE);
            windDirection.setRotation((180f + Float.parseFloat(MainActivity.windDegrees)));

            windDirection.setTranslationY(-(float) (layoutWind.getHeight() / 4));
        } else {
            windDirection.setVisibility(View.GONE);
        }
    }

    /**
     * The Handler belongs to the calling main thread and runs the update 100 ms later, giving
     * layout a chance to measure layoutWind. Before layout, getHeight returns 0 and the arrow
     * would not be lifted.
     */
    private void scheduleWindArrowUpdate(LinearLayout layoutWind) {
        new Handler().postDelayed(() -> updateWindArrow(layoutWind), 100);
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.forecast_frag_now, container, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The night icons for 03, 04, 09 and 11 reuse the day drawable. Any other code leaves
        // backgroundDrawable unchanged.
        switch (MainActivity.weatherIcon) {
            case "01d":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw01d);
                break;
            case "01n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw01n);
                break;
            case "02d":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw02d);
                break;
            case "02n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw02n);
                break;
            case "03d":
            case "03n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw03d);
                break;
            case "04d":
            case "04n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw04d);
                break;
            case "09d":
            case "09n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw09d);
                break;
            case "10d":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw10d);
                break;
            case "10n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw10n);
                break;
            case "11d":
            case "11n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw11d);
                break;
            case "13d":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw13d);
                break;
            case "13n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw13n);
                break;
            case "50d":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw50d);
                break;
            case "50n":
                backgroundDrawable = rootView.getResources().getDrawable(R.drawable.tw50n);
                break;
        }

        ImageView background = rootView.findViewById(R.id.now_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The try keeps a failure while setting the image from stopping the rest of the screen
        // from filling.
        try {
            background.setImageDrawable(backgroundDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        background.setAlpha(0.5f);

        TextView address = rootView.findViewById(R.id.address);
        TextView description = rootView.findViewById(R.id.statusWeather);
        TextView temp = rootView.findViewById(R.id.tempDialog);
        TextView tempLike = rootView.findViewById(R.id.temp_perc);
        TextView sunriseText = rootView.findViewById(R.id.sunrise);
        TextView sunsetText = rootView.findViewById(R.id.sunset);
        TextView wind = rootView.findViewById(R.id.wind);
        windDirection = rootView.findViewById(R.id.windDirection);
        TextView pressure = rootView.findViewById(R.id.pressure);
        TextView humidity = rootView.findViewById(R.id.humidity);
        TextView updatedAt = rootView.findViewById(R.id.updated_at);
        TextView visibility = rootView.findViewById(R.id.visibility);
        TextView uvIndex = rootView.findViewById(R.id.uvi);
        TextView clouds = rootView.findViewById(R.id.cloud);
        TextView rain = rootView.findViewById(R.id.rain);
        TextView pops = rootView.findViewById(R.id.pop);

        // A "units" value of 0 shows kilometres, 1 shows miles and 2 shows whole metres. For
        // example, "10000" gives 10 km, about 6.21 mi or 10000 m. Any other value leaves the
        // layout's text.
        if (preferences.getInt("units", 0) == 0)
            visibility.setText(String.format(getString(R.string.visibilityKm), (Double.parseDouble(MainActivity.currentVisibility) / 1000)));
        else if (preferences.getInt("units", 0) == 1)
            visibility.setText(String.format(getString(R.string.visibilityM), (Double.parseDouble(MainActivity.currentVisibility) / 1000) * 0.621371));
        else if (preferences.getInt("units", 0) == 2)
            visibility.setText(String.format((getString(R.string.visibilityMeter)), (int) Double.parseDouble(MainActivity.currentVisibility)));

        // Fahrenheit is Celsius times 1.8 plus 32, so 20 gives 68.
        if (preferences.getBoolean("Celsius", true))
            temp.setText(String.format((getString(R.string.Ce)), Double.parseDouble(MainActivity.currentTemp)));
        else
            temp.setText(String.format((getString(R.string.Fa)), (Double.parseDouble(MainActivity.currentTemp) * 1.8) + 32));

        if (preferences.getBoolean("Celsius", true))
            tempLike.setText(String.format(getString(R.string.Ce), Double.parseDouble(MainActivity.feelsLikeTemp)));
        else
            tempLike.setText(String.format(getString(R.string.Fa), (Double.parseDouble(MainActivity.feelsLikeTemp) * 1.8) + 32));

        // Each "pressure" choice scales the stored value. For example, 1013 shows as 1013 with the
        // bar string, about 1.0 (×0.000987), 101300 (×100), 759.75 (×0.75) or about 29.91
        // (×0.02953). Values outside 0–4 leave the field unset.
        if (preferences.getInt("pressure", 0) == 0)
            pressure.setText(String.format(getString(R.string.pressureBar), Integer.parseInt(MainActivity.currentPressure)));
        else if (preferences.getInt("pressure", 0) == 1)
            pressure.setText(String.format(getString(R.string.pressureAtm), (Double.parseDouble(MainActivity.currentPressure) * 0.000987)));
        else if (preferences.getInt("pressure", 0) == 2)
            pressure.setText(String.format(getString(R.string.pressurePa), Integer.parseInt(MainActivity.currentPressure) * 100));
        else if (preferences.getInt("pressure", 0) == 3)
            pressure.setText(String.format(getString(R.string.pressureMmHg), (Double.parseDouble(MainActivity.currentPressure)) * 0.75));
        else if (preferences.getInt("pressure", 0) == 4)
            pressure.setText(String.format(getString(R.string.pressureInHg), (Double.parseDouble(MainActivity.currentPressure)) * 0.02953));

        humidity.setText(String.format(getString(R.string.humidity), Integer.parseInt(MainActivity.currentHumidity)));

        try {
            // The index is iToday + iYesterday - 1, which is 11 with both at their defaults. The
            // value is rounded to a whole number, and an index outside the array leaves the field
            // unchanged.
            uvIndex.setText(String.format(ForecastActivity.appLocale, "%.0f", Double.parseDouble(MainActivity.hourlyUvIndexes[preferences.getInt("iToday", 12) + preferences.getInt("iYesterday", 0) - 1])));
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        // A null value is replaced with "0" in the shared static field itself, so later readers
        // also see "0". It is shown with the humidity percent string.
        if (MainActivity.cloudCover == null) MainActivity.cloudCover = "0";
        clouds.setText(String.format(rootView.getResources().getString(R.string.humidity), Integer.parseInt(MainActivity.cloudCover)));

        if (MainActivity.rainLastHour == null) MainActivity.rainLastHour = "0";
        // Units 0 and 2 both show millimetres, while 1 converts to inches, so 10 gives about 0.39.
        if (preferences.getInt("units", 0) == 0 || preferences.getInt("units", 0) == 2)
            rain.setText(String.format(rootView.getResources().getString(R.string.rainmm), Double.parseDouble(MainActivity.rainLastHour)));
        else if (preferences.getInt("units", 0) == 1)
            rain.setText(String.format(rootView.getResources().getString(R.string.rainin), Double.parseDouble(MainActivity.rainLastHour) * 0.0393701));

        // Uses the same hourly index as the UV value. For example, a stored 0.33 gives 33; divided
        // by 5 that is 6.6, which rounds to 7 and shows as 35.
        try {
            // Probability of precipitation in percent, rounded to steps of 5
            int popPercent = 5 * (int) Math.round((Double.parseDouble(MainActivity.hourlyPops[preferences.getInt("iToday", 12) + preferences.getInt("iYesterday", 0) - 1]) * 100) / 5);
            pops.setText(String.format(getString(R.string.humidity), popPercent));
            // With no rain in the last hour but a chance above zero, the rain field shows "<0.1"
            // in whichever unit was chosen above.
            if (Double.parseDouble(MainActivity.rainLastHour) == 0 && popPercent > 0)
                rain.setText(String.format(ForecastActivity.appLocale, "<%.1f", 0.1));
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        SimpleDateFormat timeFormat;
        if (preferences.getBoolean("format", true))
            timeFormat = new SimpleDateFormat("H:mm", ForecastActivity.appLocale);
        else
            timeFormat = new SimpleDateFormat("h:mm a", ForecastActivity.appLocale);

        // Sunrise, sunset and "updatedAt" are Unix seconds, turned into milliseconds for Date.
        sunriseText.setText(timeFormat.format(new Date(MainActivity.sunriseTime * 1000L)));
        sunsetText.setText(timeFormat.format(new Date(MainActivity.sunsetTime * 1000L)));
        // With "noGPS" set, the noGPS label is appended in parentheses after the update time.
        if (preferences.getBoolean("noGPS", false))
            updatedAt.setText(String.format(getString(R.string.updatedAt), timeFormat.format(new Date(preferences.getLong("updatedAt", 0) * 1000))) + " (" + getString(R.string.noGPS) + ")");
        else
            updatedAt.setText(String.format(getString(R.string.updatedAt), timeFormat.format(new Date(preferences.getLong("updatedAt", 0) * 1000))));


        // The speed is multiplied by 3.6 for km/h and then by 0.621371 for mph, so 5 gives 18 or
        // about 11.18. Units 2 shows it unchanged.
        if (preferences.getInt("units", 0) == 0)
            wind.setText(String.format(getString(R.string.kmh), (Double.parseDouble(MainActivity.windSpeed) * 3.6)));
        else if (preferences.getInt("units", 0) == 1)
            wind.setText(String.format(getString(R.string.mph), (Double.parseDouble(MainActivity.windSpeed) * 3.6) * 0.621371));
        else if (preferences.getInt("units", 0) == 2)
            wind.setText(String.format(getString(R.string.ms), Double.parseDouble(MainActivity.windSpeed)));

        LinearLayout layoutWind = rootView.findViewById(R.id.layoutWind);
        scheduleWindArrowUpdate(layoutWind);

        address.setText(MainActivity.locationName);
        // Capitalises the first letter and lowercases the rest, so "light Rain" becomes "Light
        // rain".
        description.setText(MainActivity.weatherDescription.substring(0, 1).toUpperCase() + MainActivity.weatherDescription.substring(1).toLowerCase());

        return rootView;
    }
}
