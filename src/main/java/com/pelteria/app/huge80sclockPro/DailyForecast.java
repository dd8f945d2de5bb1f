package com.pelteria.app.huge80sclockPro;

/**
 * One day of the 16-day forecast, as parsed by DailyForecastFragment. Values are kept as the
 * strings read from the JSON; the date, sunrise and sunset are already formatted for display.
 */
public class DailyForecast {

    private final String cityName;
    private final String date;
    private final String mainWeather;
    private final String weatherIcon;
    private final String pressure;
    private final String humidity;
    private final String windSpeed;
    private final String windDeg;
    private final String tempMax;
    private final String tempMin;
    private final String tempMorn;
    private final String tempDay;
    private final String tempEve;
    private final String tempNight;
    private final String sunrise;
    private final String sunset;
    private final String pop;
    private final String cloudCover;
    private final String precipitation;
    private final String uvIndex;

    DailyForecast(String cityName, String date, String mainWeather, String weatherIcon,
                  String pressure, String humidity, String windSpeed, String windDeg,
                  String tempMax, String tempMin, String tempMorn, String tempDay,
                  String tempEve, String tempNight, String sunrise, String sunset,
                  String pop, String cloudCover, String precipitation, String uvIndex) {
        this.cityName = cityName;
        this.date = date;
        this.mainWeather = mainWeather;
        this.weatherIcon = weatherIcon;
        this.pressure = pressure;
        this.humidity = humidity;
        this.windSpeed = windSpeed;
        this.windDeg = windDeg;
        this.tempMax = tempMax;
        this.tempMin = tempMin;
        this.tempMorn = tempMorn;
        this.tempDay = tempDay;
        this.tempEve = tempEve;
        this.tempNight = tempNight;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.pop = pop;
        this.cloudCover = cloudCover;
        this.precipitation = precipitation;
        this.uvIndex = uvIndex;
    }

    // city name
    String getCityName() {
        return cityName;
    }

    // formatted date, e.g. "Monday 3 Feb"
    String getDate() {
        return date;
    }

    // weather description
    String getMainWeather() {
        return mainWeather;
    }

    // weather icon code, e.g. "10d"
    String getWeatherIcon() {
        return weatherIcon;
    }

    // pressure in hPa
    String getPressure() {
        return pressure;
    }

    // humidity in %
    String getHumidity() {
        return humidity;
    }

    // wind speed in m/s
    String getWindSpeed() {
        return windSpeed;
    }

    // wind direction in degrees, may be null
    String getWindDeg() {
        return windDeg;
    }

    // maximum temperature in °C
    String getTempMax() {
        return tempMax;
    }

    // minimum temperature in °C
    String getTempMin() {
        return tempMin;
    }

    // morning temperature in °C
    String getTempMorn() {
        return tempMorn;
    }

    // day temperature in °C
    String getTempDay() {
        return tempDay;
    }

    // evening temperature in °C
    String getTempEve() {
        return tempEve;
    }

    // night temperature in °C
    String getTempNight() {
        return tempNight;
    }

    // formatted sunrise time
    String getSunrise() {
        return sunrise;
    }

    // formatted sunset time
    String getSunset() {
        return sunset;
    }

    // probability of precipitation, 0 to 1
    String getPop() {
        return pop;
    }

    // cloud cover in %
    String getCloudCover() {
        return cloudCover;
    }

    // precipitation in mm
    String getPrecipitation() {
        return precipitation;
    }

    // UV index
    String getUvIndex() {
        return uvIndex;
    }
}
