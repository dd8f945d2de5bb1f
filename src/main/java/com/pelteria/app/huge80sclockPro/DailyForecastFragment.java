/*
 * Shows a 16-day daily forecast as a list. It downloads the forecast at most once per calendar day
 * and otherwise reads the copy kept in shared preferences. onCreateView starts a
 * FetchDailyWeatherTask, whose background step fetches JSON only when the stored "dailyForecast"
 * day differs from today, and saves the body as "dailyWeather". On the main thread, onPostExecute
 * binds an adapter to the static dailyForecasts list and has parseForecast refill it from that
 * saved text. A failed download serves the cached text and posts a retry on the handler after 10
 * seconds; each new failure posts another until the view is destroyed.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it. onCreateView replaces it with a new
     * empty list, and onPostExecute clears and refills it.
     */
    static ArrayList<DailyForecast> dailyForecasts;
    private View rootView;
    /**
     * Holds the delayed retry posted by downloadContent. onDestroyView removes its callbacks so no
     * retry starts once the view is gone.
     */
    private Handler handler;
    private SharedPreferences preferences;
    private ListView forecastListView;

    /**
     * Turns the saved JSON text into up to 16 DailyForecast rows appended to dailyForecasts. An
     * empty string adds nothing and leaves the stored day unchanged. Each field is read in its own
     * try, so a missing key only leaves that slot at its default (null for strings, 0 for times)
     * while the row is still built. Rain and uvi fall back to "0" instead.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void parseForecast(String result) {
        String cityName = "";

        if (!result.equals("")) {

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(result);
                // The city name is read once and copied into every row; if it is absent, cityName
                // stays "".
                cityName = jsonObject.getJSONObject("city").getString("name");
            } catch (JSONException ignored) {
            }

            JSONObject tempObj;
            JSONObject row;
            // There is one slot per day, matching the request's cnt=16 and the loop bound.
            long[] dtToDay = new long[16];
            long[] sunrise = new long[16];
            long[] sunset = new long[16];
            String[] tempMin = new String[16];
            String[] tempMax = new String[16];
            String[] tempMorn = new String[16];
            String[] tempDay = new String[16];
            String[] tempEve = new String[16];
            String[] tempNight = new String[16];
            String[] pressure = new String[16];
            String[] humidity = new String[16];
            String[] mainWeather = new String[16];
            String[] weatherIcon = new String[16];
            String[] windSpeed = new String[16];
            String[] windDeg = new String[16];
            String[] pop = new String[16];
            String[] cloudCover = new String[16];
            String[] precipitation = new String[16];
            String[] uvIndex = new String[16];

            for (int i = 0; i < 16; i++) {

                try {
                    row = jsonObject.getJSONArray("list").getJSONObject(i);
                } catch (JSONException ignored) {
                    row = null;
                }

                try {
                    tempObj = row.getJSONObject("temp");
                } catch (JSONException ignored) {
                    tempObj = null;
                }

                JSONObject weatherObj;
                try {
                    weatherObj = row.getJSONArray("weather").getJSONObject(0);
                } catch (JSONException ignored) {
                    weatherObj = null;
                }

                try {
                    dtToDay[i] = row.getLong("dt");
                } catch (JSONException ignored) {
                }

                try {
                    sunrise[i] = row.getLong("sunrise");
                } catch (JSONException ignored) {
                }

                try {
                    sunset[i] = row.getLong("sunset");
                } catch (JSONException ignored) {
                }

                try {
                    tempMin[i] = tempObj.getString("min");
                } catch (JSONException ignored) {
                }

                try {
                    tempMax[i] = tempObj.getString("max");
                } catch (JSONException ignored) {
                }

                try {
                    tempMorn[i] = tempObj.getString("morn");
                } catch (JSONException ignored) {
                }

                try {
                    tempDay[i] = tempObj.getString("day");
                } catch (JSONException ignored) {
                }

                try {
                    tempEve[i] = tempObj.getString("eve");
                } catch (JSONException ignored) {
                }

                try {
                    tempNight[i] = tempObj.getString("night");
                } catch (JSONException ignored) {
                }

                try {
                    pressure[i] = row.getString("pressure");
                } catch (JSONException ignored) {
                }

                try {
                    humidity[i] = row.getString("humidity");
                } catch (JSONException ignored) {
                }

                try {
                    mainWeather[i] = weatherObj.getString("description");
                } catch (JSONException ignored) {
                }

                try {
                    weatherIcon[i] = weatherObj.getString("icon");
                } catch (JSONException ignored) {
                }

                try {
                    windSpeed[i] = row.getString("speed");
                } catch (JSONException ignored) {
                }

                try {
                    windDeg[i] = row.getString("deg");
                } catch (JSONException ignored) {
                }

                try {
                    pop[i] = row.getString("pop");
                } catch (JSONException ignored) {
                }

                try {
                    cloudCover[i] = row.getString("clouds");
                } catch (JSONException ignored) {
                }

                try {
                    precipitation[i] = row.getString("rain");
                } catch (JSONException ignored) {
                    precipitation[i] = "0";
                }

                try {
                    uvIndex[i] = row.getString("uvi");
                } catch (JSONException ignored) {
                    uvIndex[i] = "0";
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMM", ForecastActivity.appLocale);
                SimpleDateFormat timeFormat;
                // A true "format" selects the 24-hour pattern, as on the Now tab.
                if (preferences.getBoolean("format", true))
                    timeFormat = new SimpleDateFormat("H:mm", ForecastActivity.appLocale);
                else
                    timeFormat = new SimpleDateFormat("h:mm a", ForecastActivity.appLocale);

                // Times in the JSON are Unix seconds, so each is multiplied by 1000 for Date. For
                // example, a dt of 86400 becomes 86,400,000 ms, one day after the epoch, and
                // prints as that weekday, day and month in the app locale.
                dailyForecasts.add(new DailyForecast(cityName
                        , dateFormat.format(new Date(dtToDay[i] * 1000))
                        , mainWeather[i]
                        , weatherIcon[i]
                        , pressure[i]
                        , humidity[i]
                        , windSpeed[i]
                        , windDeg[i]
                        , tempMax[i]
                        , tempMin[i]
                        , tempMorn[i]
                        , tempDay[i]
                        , tempEve[i]
                        , tempNight[i]
                        , timeFormat.format(new Date(sunrise[i] * 1000))
                        , timeFormat.format(new Date(sunset[i] * 1000))
                        , pop[i]
                        , cloudCover[i]
                        , precipitation[i]
                        , uvIndex[i]
                ));

            }
            // Stores the day of year of the first entry so that doInBackground skips the download
            // for the rest of that day. For example, a first entry dated 1 February formats as
            // "32" and is saved as 32, which equals Calendar.DAY_OF_YEAR on that day; both use the
            // default time zone.
            SimpleDateFormat dayOfYearFormat = new SimpleDateFormat("D", ForecastActivity.appLocale);
            preferences.edit().putInt("dailyForecast", Integer.parseInt(dayOfYearFormat.format(new Date(dtToDay[0] * 1000)))).apply();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.forecast_frag_daily, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        // Permits everything on this (main) thread; the downloads themselves run in the task's
        // background thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Bound to the looper of the thread creating the view, which is where retries start.
        handler = new Handler();

        // The task starts before forecastListView and dailyForecasts are set. This works because
        // the background step touches only preferences, and onPostExecute runs later on this same
        // main thread, after onCreateView has returned.
        new FetchDailyWeatherTask().execute();

        forecastListView = rootView.findViewById(R.id.daily_forecast_list);

        dailyForecasts = new ArrayList<>();

        return rootView;
    }

    /**
     * An inner class, so it can use the fragment's preferences, handler, list view and list. Its
     * String result is null; the text reaches onPostExecute through the "dailyWeather" preference.
     */
    class FetchDailyWeatherTask extends AsyncTask<String, Void, String> {

        @SuppressLint("MissingPermission")
        @Override
        protected String doInBackground(String... params) {

            Calendar calendar = Calendar.getInstance();

            // The saved day defaults to 0, which never equals a day of year, so the first run
            // always downloads.
            if (preferences.getInt("dailyForecast", 0) != calendar.get(Calendar.DAY_OF_YEAR)) {

                // Coordinates fall back to 0 when no location was stored. The service's address is
                // the "weatherServer" setting.
                String weatherUrl = preferences.getString("weatherServer", "https://api.openweathermap.org") + "/data/2.5/forecast/daily?lat="
                        + preferences.getFloat("lastLatitude", 0)
                        + "&lon=" + preferences.getFloat("lastLongitude", 0)
                        + "&units=metric&appid=YOUR_OPENWEATHERMAP_API_KEY&cnt=16&lang=" + ForecastActivity.appLocale.getLanguage();
                String result = downloadContent(weatherUrl);
                // On failure, downloadContent returns the cached text, so this line writes the
                // cache back with its own value.
                preferences.edit().putString("dailyWeather", result).apply();
            }
            return null;
        }

        private void retryDownload(String weatherUrl) {
            // A new task downloads off the main thread, stores the result and lists it; on another
            // failure it queues the retry again.
            new FetchDailyWeatherTask().execute();
        }

        /**
         * Returns the response body on success, or the cached "dailyWeather" text (possibly "") on
         * an IOException.
         */
        private String downloadContent(final String weatherUrl) {

            Runnable r = () -> retryDownload(weatherUrl);

            String result = "";
            URL url;
            HttpURLConnection urlConnection = null;

            try {
                // Clears any retry still queued before this attempt, so a failure below queues a
                // fresh one.
                handler.removeCallbacksAndMessages(null);
                url = new URL(weatherUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A connect or read taking longer than one second throws an IOException and takes
                // the retry path.
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(1000);
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are joined without separators. JSON treats line breaks only as whitespace,
                // so parsing is unaffected.
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
                urlConnection.disconnect();
                result = builder.toString();

                // "internetScarso" is cleared on success and set on failure, so it reflects the
                // last attempt.
                preferences.edit().putBoolean("internetScarso", false).apply();

            } catch (IOException e) {
                if (urlConnection != null)
                    urlConnection.disconnect();

                // Retry in 10 seconds and fall back to the cached forecast meanwhile
                preferences.edit().putBoolean("internetScarso", true).apply();
                // The handler belongs to the main thread, so the retry runs there ten seconds
                // later even though this code runs on the background thread; the retry starts a
                // new task.
                handler.postDelayed(r, 10000);
                result = preferences.getString("dailyWeather", "");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // parseForecast fills dailyForecasts after the list is handed to the adapter, so the
            // adapter is told of the change. A retry's task lists the cache anew.
            ForecastAdapter dailyForecastAdapter = new ForecastAdapter(rootView.getContext(), dailyForecasts);
            forecastListView.setAdapter(dailyForecastAdapter);
            // Clearing first keeps a later run, such as a retry's, from appending another 16 rows
            // to those already shown.
            dailyForecasts.clear();
            parseForecast(preferences.getString("dailyWeather", ""));
            dailyForecastAdapter.notifyDataSetChanged();
        }
    }
}
