/*
 * Builds the rows of a daily forecast list and opens a detail dialog when a row is tapped. getView
 * inflates a row or reuses a recycled one, reloads the default preferences and screen width into
 * fields, and fills the row from the forecast at that position in
 * DailyForecastFragment.dailyForecasts. The click listener builds a dialog showing wind, pressure,
 * humidity, sun times, UV and part-of-day temperatures, each formatted by the unit preferences.
 * After the dialog is shown, delayed Handler callbacks rotate the wind arrow. They also shrink any
 * dialog text that wraps and save a per-text scale factor to preferences, so later dialogs start
 * with smaller text.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Objects;

public class ForecastAdapter extends ArrayAdapter<DailyForecast> {

    /**
     * Default preferences, reloaded on every getView call and read later by whichever row's click
     * listener runs; every row shares this one field.
     */
    private SharedPreferences prefs;
    /**
     * Wind arrow of the most recently built dialog, assigned in onClick and read by the
     * updateWindDirection callback that runs 100 ms later.
     */
    private ImageView windDirection;
    /**
     * Display width in pixels, refreshed on every getView call and used only to size the dialog.
     */
    private int screenWidth;

    ForecastAdapter(Context context, ArrayList<DailyForecast> forecasts){
        // Resource id 0 is passed because getView inflates its own layout instead of letting the
        // superclass do it.
        super(context, 0, forecasts);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row whose tag already holds its ViewHolder; only
        // when it is null is the layout inflated and a new holder attached.
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the list adds the row itself; parent is passed so the
            // layout params from the XML are applied.
            row = inflater.inflate(R.layout.forecast_daily_list, parent, false);
            holder = new ViewHolder();
            holder.row = row.findViewById(R.id.row);
            row.setTag(holder);
        } else
            holder = (ViewHolder) row.getTag();

        // Stored in the field so the click listener created below reads this same preferences
        // object.
        prefs = PreferenceManager.getDefaultSharedPreferences(holder.row.getContext());

        // get screen size
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getSize fills the Point with the display size in pixels, so x is the width, for example
        // 1080.
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Row data comes from the static list in DailyForecastFragment at this position, not from
        // the adapter's own item. That list must hold at least position + 1 entries, or get throws
        // IndexOutOfBoundsException.
        DailyForecast forecast = DailyForecastFragment.dailyForecasts.get(position);

        TextView dayDate = holder.row.findViewById(R.id.dayDate);
        dayDate.setText(forecast.getDate());

        TextView dayDescription = holder.row.findViewById(R.id.dayDescription);
        dayDescription.setText(forecast.getMainWeather());

        TextView dayTMax = holder.row.findViewById(R.id.dayTMax);
        TextView dayTmin = holder.row.findViewById(R.id.dayTmin);

        TextView dayPop = holder.row.findViewById(R.id.dayPop);
        TextView dayRain = holder.row.findViewById(R.id.dayRain);

        // temperatures
        if(prefs.getBoolean("Celsius",true)) {
            dayTMax.setText(String.format(holder.row.getResources().getString(R.string.CeShort), Double.parseDouble(forecast.getTempMax())));
            dayTmin.setText(String.format(holder.row.getResources().getString(R.string.CeShort), Double.parseDouble(forecast.getTempMin())));
        } else {
            dayTMax.setText(String.format(holder.row.getResources().getString(R.string.FaShort), Double.parseDouble(forecast.getTempMax()) * 1.8 + 32));
            dayTmin.setText(String.format(holder.row.getResources().getString(R.string.FaShort), Double.parseDouble(forecast.getTempMin()) * 1.8 + 32));
        }

        // pop in %
        if(Double.parseDouble(forecast.getPop()) != 0) {
            dayPop.setVisibility(View.VISIBLE);
            dayPop.setText(String.format(holder.row.getResources().getString(R.string.perc),
                    (int) (Double.parseDouble(forecast.getPop()) * 100)));
        } else {
            dayPop.setVisibility(View.GONE);
        }

        // precipitations in mm or inches
        if(Double.parseDouble(forecast.getPrecipitation()) != 0) {
            dayRain.setVisibility(View.VISIBLE);
            if(prefs.getInt("units", 0) == 0 || prefs.getInt("units", 0) == 2)
                dayRain.setText(String.format(holder.row.getResources().getString(R.string.rainmm), Double.parseDouble(forecast.getPrecipitation())));
            else if (prefs.getInt("units", 0) == 1)
                dayRain.setText(String.format(holder.row.getResources().getString(R.string.rainin), Double.parseDouble(forecast.getPrecipitation())*0.0393701));
        } else if(Double.parseDouble(forecast.getPop()) != 0) {
            dayRain.setVisibility(View.VISIBLE);
            if(prefs.getInt("units",0) == 0 || prefs.getInt("units",0) == 2)
                dayRain.setText(String.format(ForecastActivity.appLocale,"< %.1f ",0.1)
                        + holder.row.getResources().getString(R.string.mm));
            else
                dayRain.setText(String.format(ForecastActivity.appLocale,"< %.1f ",0.1)
                        + holder.row.getResources().getString(R.string.inch));
        } else {
            dayRain.setVisibility(View.GONE);
        }

        ImageView dayIcon = holder.row.findViewById(R.id.dayIcon);
        // Icon codes map to drawables; for several codes the day and night variants share one
        // drawable. A code that is not listed sets no drawable in this call.
        switch (forecast.getWeatherIcon()) {
            case "01d":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w01d));
                break;
            case "01n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w01n));
                break;
            case "02d":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w02d));
                break;
            case "02n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w02n));
                break;
            case "03d":
            case "03n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w03d));
                break;
            case "04d":
            case "04n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w04d));
                break;
            case "09d":
            case "09n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w09d));
                break;
            case "10d":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w10d));
                break;
            case "10n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w10n));
                break;
            case "11d":
            case "11n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w11d));
                break;
            case "13d":
            case "13n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w13d));
                // snow
                break;
            case "50d":
            case "50n":
                dayIcon.setImageDrawable(holder.row.getResources().getDrawable(R.drawable.w50d));
                break;
        }

        dayIcon.setBackgroundColor(Color.TRANSPARENT);

        // Shifts the icon 20 dp toward the end side: negative X for right-to-left layouts,
        // positive otherwise. At density 2.0 this is 40 px.
        if (holder.row.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            dayIcon.setTranslationX(-20* ForecastActivity.screenDensity);
        else
            dayIcon.setTranslationX(20* ForecastActivity.screenDensity);
        dayIcon.setTranslationY(0);
        // Both sides become 70 dp in pixels, for example 140 px at density 2.0; the int cast drops
        // any fractional pixel.
        dayIcon.getLayoutParams().height = (int) (70* ForecastActivity.screenDensity);
        dayIcon.getLayoutParams().width = (int) (70* ForecastActivity.screenDensity);

        // Effectively final copy of holder so the anonymous listener below can capture it.
        ViewHolder finalHolder = holder;
        // Each bind installs a new listener that captures this call's forecast, so a recycled row
        // always opens the dialog for its current data.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every tap and closes on a touch outside it.
                final Dialog dialog = new Dialog(getContext(), R.style.PreferencesTheme);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_weather_forecast);

                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                // Width is 7/8 of screenWidth in integer math, so 1080 * 7 / 8 gives 945 px; the
                // height wraps its content.
                window.setLayout(screenWidth*7/8, WindowManager.LayoutParams.WRAP_CONTENT);

                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                ImageView dialogIcon = dialog.findViewById(R.id.statusWeatherIconDialog);
                TextView address = dialog.findViewById(R.id.address);
                TextView description = dialog.findViewById(R.id.statusWeather);
                TextView sunrise = dialog.findViewById(R.id.sunrise);
                TextView sunset = dialog.findViewById(R.id.sunset);
                TextView wind = dialog.findViewById(R.id.wind);
                windDirection = dialog.findViewById(R.id.windDirection);
                TextView pressure = dialog.findViewById(R.id.pressure);
                TextView humidity = dialog.findViewById(R.id.humidity);
                TextView pop = dialog.findViewById(R.id.pop);
                TextView dayNow = dialog.findViewById(R.id.dayNow);

                LinearLayout layoutWind = dialog.findViewById(R.id.layoutWind);
                TextView cloud = dialog.findViewById(R.id.cloud);

                TextView wind_Line = dialog.findViewById(R.id.wind_Line);
                TextView pressure_line = dialog.findViewById(R.id.pressure_Line);
                TextView humidity_line = dialog.findViewById(R.id.humidity_Line);
                TextView sunrise_line = dialog.findViewById(R.id.sunrise_Line);
                TextView sunset_line = dialog.findViewById(R.id.sunset_Line);
                TextView pop_line = dialog.findViewById(R.id.pop_line);
                TextView cloud_line = dialog.findViewById(R.id.cloud_line);
                TextView rain_line = dialog.findViewById(R.id.rain_line);

                TextView rain = dialog.findViewById(R.id.rain);
                TextView uvi = dialog.findViewById(R.id.uvi);
                TextView uvi_line = dialog.findViewById(R.id.uvi_line);

                // pressure
                if(prefs.getInt("pressure", 0)==0)  // hPa
                    pressure.setText(String.format(finalHolder.row.getResources().getString(R.string.pressureBar), Integer.parseInt(forecast.getPressure())));
                else if(prefs.getInt("pressure", 0)==1)    // atm
                    pressure.setText(String.format(finalHolder.row.getResources().getString(R.string.pressureAtm), Double.parseDouble(forecast.getPressure())*0.000987));
                else if(prefs.getInt("pressure", 0)==2)    // Pa
                    pressure.setText(String.format(finalHolder.row.getResources().getString(R.string.pressurePa), Integer.parseInt(forecast.getPressure())*100));
                else if(prefs.getInt("pressure", 0)==3)    // mmHg
                    pressure.setText(String.format(finalHolder.row.getResources().getString(R.string.pressureMmHg), Double.parseDouble(forecast.getPressure())*0.75));
                else if(prefs.getInt("pressure", 0)==4)    // inHg
                    pressure.setText(String.format(finalHolder.row.getResources().getString(R.string.pressureInHg), Double.parseDouble(forecast.getPressure())*0.02953));

                // humidity
                humidity.setText(String.format(finalHolder.row.getResources().getString(R.string.humidity), Integer.parseInt(forecast.getHumidity())));

                // precipitation percentage
                pop.setText(String.format(finalHolder.row.getResources().getString(R.string.perc),
                        (int) (Double.parseDouble(forecast.getPop()) * 100)));

                // sunset, sunrise
                sunrise.setText(forecast.getSunrise());
                sunset.setText(forecast.getSunset());

                // day
                dayNow.setText(forecast.getDate());

                // units and wind speed
                if(prefs.getInt("units",0)==0)   // metric
                    wind.setText(String.format(finalHolder.row.getResources().getString(R.string.kmh),Double.parseDouble(forecast.getWindSpeed())*3.6));
                else if(prefs.getInt("units",0)==1)   // imperial
                    wind.setText(String.format(finalHolder.row.getResources().getString(R.string.mph),Double.parseDouble(forecast.getWindSpeed())*3.6*0.621371));
                else if(prefs.getInt("units",0)==2)   // SI
                    wind.setText(String.format(finalHolder.row.getResources().getString(R.string.ms), Double.parseDouble(forecast.getWindSpeed())));

                // wind direction
                if(forecast.getWindDeg()!=null)
                    windDirection.setVisibility(View.VISIBLE);
                else
                    windDirection.setVisibility(View.GONE);

                // address
                if (!Objects.equals(prefs.getString("address", ""), ""))
                    address.setText(prefs.getString("address", ""));
                else
                    address.setText(forecast.getCityName());

                // clouds in %
                cloud.setText(String.format(finalHolder.row.getResources().getString(R.string.humidity), Integer.parseInt(forecast.getCloudCover())));

                // precipitations
                if(prefs.getInt("units",0)==0 || prefs.getInt("units",0)==2) // metric or SI
                    rain.setText(String.format(finalHolder.row.getResources().getString(R.string.rainmm), Double.parseDouble(forecast.getPrecipitation())));
                else if(prefs.getInt("units",0)==1)   // imperial
                    rain.setText(String.format(finalHolder.row.getResources().getString(R.string.rainin), Double.parseDouble(forecast.getPrecipitation())*0.0393701));

                // uvi
                if(Double.parseDouble(forecast.getUvIndex())!=0) {
                    uvi.setVisibility(View.VISIBLE);
                    uvi_line.setVisibility(View.VISIBLE);
                    uvi.setText(forecast.getUvIndex());
                } else {
                    uvi.setVisibility(View.GONE);
                    uvi_line.setVisibility(View.GONE);
                }

                // weather icon
                switch (forecast.getWeatherIcon()) {
                    case "01d" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w01d));
                    case "01n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w01n));
                    case "02d" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w02d));
                    case "02n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w02n));
                    case "03d", "03n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w03d));
                    case "04d", "04n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w04d));
                    case "09d", "09n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w09d));
                    case "10d" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w10d));
                    case "10n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w10n));
                    case "11d", "11n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w11d));
                    case "13d", "13n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w13d));
                    case "50d", "50n" -> dialogIcon.setImageDrawable(finalHolder.row.getResources().getDrawable(R.drawable.w50d));
                }

                // description of weather
                description.setText(forecast.getMainWeather());

                // daily forecast temperatures
                TextView TMorn = dialog.findViewById(R.id.TMorn);
                TextView TDay = dialog.findViewById(R.id.TDay);
                TextView TEve = dialog.findViewById(R.id.TEve);
                TextView TNight = dialog.findViewById(R.id.TNight);

                TextView lineMorning = dialog.findViewById(R.id.lineMorning);
                TextView lineDay = dialog.findViewById(R.id.lineDay);
                TextView lineEvening = dialog.findViewById(R.id.lineEvening);
                TextView lineNight = dialog.findViewById(R.id.lineNight);

                // Labels for the four part-of-day temperatures are set from string resources.
                lineMorning.setText(finalHolder.row.getResources().getString(R.string.lineMorning));
                lineDay.setText(finalHolder.row.getResources().getString(R.string.lineDay));
                lineEvening.setText(finalHolder.row.getResources().getString(R.string.lineEvening));
                lineNight.setText(finalHolder.row.getResources().getString(R.string.lineNight));

                // Same Celsius preference and C * 1.8 + 32 conversion as the row, but using the
                // longer Ce and Fa formats.
                if (prefs.getBoolean("Celsius", true)) {
                    TMorn.setText(String.format(finalHolder.row.getResources().getString(R.string.Ce), Double.parseDouble(forecast.getTempMorn())));
                    TDay.setText(String.format(finalHolder.row.getResources().getString(R.string.Ce), Double.parseDouble(forecast.getTempDay())));
                    TEve.setText(String.format(finalHolder.row.getResources().getString(R.string.Ce), Double.parseDouble(forecast.getTempEve())));
                    TNight.setText(String.format(finalHolder.row.getResources().getString(R.string.Ce), Double.parseDouble(forecast.getTempNight())));
                } else {
                    TMorn.setText(String.format(finalHolder.row.getResources().getString(R.string.Fa), Double.parseDouble(forecast.getTempMorn()) * 1.8 + 32));
                    TDay.setText(String.format(finalHolder.row.getResources().getString(R.string.Fa), Double.parseDouble(forecast.getTempDay()) * 1.8 + 32));
                    TEve.setText(String.format(finalHolder.row.getResources().getString(R.string.Fa), Double.parseDouble(forecast.getTempEve()) * 1.8 + 32));
                    TNight.setText(String.format(finalHolder.row.getResources().getString(R.string.Fa), Double.parseDouble(forecast.getTempNight()) * 1.8 + 32));
                }

                // make every text member of the dialog fit in one line
                autoSizeTextView(description);
                autoSizeTextView(sunrise);
                autoSizeTextView(sunset);
                autoSizeTextView(wind);
                autoSizeTextView(pressure);
                autoSizeTextView(humidity);

                // Posted before show(); the callback runs on this thread's looper after onClick
                // returns, by which time the dialog is on screen.
                waitForUpdateWindDirection(layoutWind);
                autoSizeTextView(wind_Line);
                autoSizeTextView(pressure_line);
                autoSizeTextView(humidity_line);
                autoSizeTextView(sunrise_line);
                autoSizeTextView(sunset_line);
                autoSizeTextView(pop_line);
                autoSizeTextView(rain_line);
                autoSizeTextView(cloud_line);
                autoSizeTextView(uvi_line);
                // The posted callbacks cannot run before this call, because they are queued on the
                // same thread and this method has not yet returned.
                dialog.show();
            }

            private void waitForUpdateWindDirection(LinearLayout layoutWind) {
                // The 100 ms delay gives the dialog time to lay out, so layoutWind reports its
                // measured height when updateWindDirection reads it.
                new Handler().postDelayed(() -> updateWindDirection(forecast, layoutWind), 100);
            }

            private void updateWindDirection(DailyForecast forecast, LinearLayout layoutWind) {
                if (forecast.getWindDeg() != null) {
                    // The arrow is turned 180 degrees from the value in getWindDeg(), so 90 becomes 270.
                    // getWindDeg() must parse as a float when not null.
                    windDirection.setRotation(Float.parseFloat(forecast.getWindDeg())+180);
                    windDirection.setVisibility(View.VISIBLE);
                } else
                    windDirection.setVisibility(View.GONE);
                // Moves the arrow up by a quarter of the wind row's height, using integer
                // division, so a 100 px row gives -25 px.
                windDirection.setTranslationY(-(layoutWind.getHeight()/4));
            }

            // The preference key is "autoSizeText" followed by the view's current text, so each
            // distinct string keeps its own factor, which defaults to 1. getTextSize returns
            // pixels, so COMPLEX_UNIT_PX keeps the size from being scaled by density again.
            private void autoSizeTextView(TextView text) {
                // size the textview
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize()*prefs.getFloat("autoSizeText" + text.getText(),1));
                waitForUpdateTextView(text);
            }

            // Same 100 ms deferral as the wind arrow, so getLineCount reflects the laid-out text.
            private void waitForUpdateTextView(TextView text) {
                new Handler().postDelayed(() -> updateTextView(text), 100);
            }

            // A text laid out on more than one line has its stored factor multiplied by 0.95 and
            // its current size cut by 5%. Across dialogs the factor goes 1, then 0.95, then
            // 0.9025. Text that fits leaves the factor unchanged, so factors only decrease. The
            // check runs once per dialog, so text that still wraps shrinks again the next time.
            private void updateTextView(TextView text) {
                if(text.getLineCount()>1) {
                    // if the text takes 2 lines, reduce the autosizetext
                    prefs.edit().putFloat("autoSizeText" + text.getText(),
                            prefs.getFloat("autoSizeText" + text.getText(), 1)*0.95f).apply();
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * 0.95f);
                }
            }
        });
        // Returns the recycled or newly inflated row, now bound to this position.
        return row;
    }

    /**
     * The holder caches only the root view; child views are looked up with findViewById on every
     * bind.
     */
    private static class ViewHolder {
        View row;
    }

}
