package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather web service the app calls (current weather, one-call hourly forecast
 * and history, 16-day daily forecast), which these machines cannot reach. A small HTTP server on
 * this machine answers the four paths the app requests with the JSON fields it reads. Every answer
 * is computed from the request: the place nearest to lat/lon in places.csv (beside this file)
 * gives base readings, which vary with the sun's hour at that longitude, the season and the day;
 * rows step hourly or daily from dt or from now. Days are UTC days; answers are metric and
 * English whatever units and lang ask, and appid is not checked.
 * By hand, from the project root after mvn compile:
 * java -cp target/classes weather.WeatherServer [port, default 8080] [places file]
 */
public final class WeatherServer {

    private static final long DAY = 86400;

    private final List<Place> places = new ArrayList<>();

    private WeatherServer(String placesFile) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isEmpty()) {
                places.add(new Place(line.split(","), places.size()));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/weather/places.csv");
        System.out.println("Weather stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on port (0 picks a free one) with the places of placesFile. */
    public static HttpServer start(int port, String placesFile) throws IOException {
        WeatherServer weather = new WeatherServer(placesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", weather::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        long now = System.currentTimeMillis() / 1000;
        int status = 200;
        String body;
        try {
            Place p = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            switch (exchange.getRequestURI().getPath()) {
                case "/data/2.5/weather":
                    body = current(p, now);
                    break;
                case "/data/2.5/onecall":
                    body = oneCall(p, now);
                    break;
                case "/data/2.5/onecall/timemachine":
                    body = history(p, Long.parseLong(query.get("dt")), now);
                    break;
                case "/data/2.5/forecast/daily":
                    body = daily(p, now, Integer.parseInt(query.getOrDefault("cnt", "7")));
                    break;
                default:
                    status = 404;
                    body = "{\"cod\":\"404\",\"message\":\"unknown path\"}";
            }
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong or missing lat, lon, dt or cnt\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The place closest to lat/lon, distances measured on the sphere. */
    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestCos = -2;
        for (Place p : places) {
            double cos = Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(p.lat))
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.cos(Math.toRadians(lon - p.lon));
            if (cos > bestCos) {
                bestCos = cos;
                best = p;
            }
        }
        return best;
    }

    private String current(Place p, long now) {
        Reading r = new Reading(p, now);
        long[] sun = p.sun(Math.floorDiv(now, DAY));
        return "{\"coord\":{\"lon\":" + p.lon + ",\"lat\":" + p.lat + "},\"weather\":" + r.weather()
                + ",\"main\":{\"temp\":" + num(r.temp) + ",\"feels_like\":" + num(r.feelsLike)
                + ",\"pressure\":" + r.pressure + ",\"humidity\":" + r.humidity + "},\"visibility\":" + r.visibility
                + ",\"wind\":{\"speed\":" + num(r.wind) + ",\"deg\":" + r.deg + "},\"clouds\":{\"all\":" + r.clouds + "}"
                + (r.rain > 0 ? ",\"rain\":{\"1h\":" + num(r.rain) + "}" : "") + ",\"dt\":" + now
                + ",\"sys\":{\"country\":\"" + p.country + "\",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1]
                + "},\"name\":\"" + p.name + "\",\"cod\":200}";
    }

    /** 48 hourly rows from the current hour and 8 daily rows from today. */
    private String oneCall(Place p, long now) {
        StringBuilder json = new StringBuilder("{\"lat\":" + p.lat + ",\"lon\":" + p.lon
                + ",\"current\":" + new Reading(p, now).hourly(true) + ",\"hourly\":[");
        for (int i = 0; i < 48; i++) {
            json.append(i > 0 ? "," : "").append(new Reading(p, now - now % 3600 + i * 3600L).hourly(true));
        }
        json.append("],\"daily\":[");
        for (int i = 0; i < 8; i++) {
            json.append(i > 0 ? "," : "").append(dailyRow(p, Math.floorDiv(now, DAY) + i));
        }
        return json.append("]}").toString();
    }

    /** Hourly rows of dt's day from 00:00, up to 23:00 or the current hour, whichever is first. */
    private String history(Place p, long dt, long now) {
        StringBuilder json = new StringBuilder("{\"lat\":" + p.lat + ",\"lon\":" + p.lon
                + ",\"current\":" + new Reading(p, dt).hourly(false) + ",\"hourly\":[");
        long start = dt - Math.floorMod(dt, DAY);
        for (long t = start; t < start + DAY && t <= now; t += 3600) {
            json.append(t > start ? "," : "").append(new Reading(p, t).hourly(false));
        }
        return json.append("]}").toString();
    }

    /** cnt daily rows (1 to 16) from today. */
    private String daily(Place p, long now, int cnt) {
        cnt = Math.max(1, Math.min(16, cnt));
        StringBuilder json = new StringBuilder("{\"city\":{\"name\":\"" + p.name + "\",\"country\":\"" + p.country
                + "\",\"coord\":{\"lon\":" + p.lon + ",\"lat\":" + p.lat + "}},\"cod\":\"200\",\"cnt\":" + cnt + ",\"list\":[");
        for (int i = 0; i < cnt; i++) {
            json.append(i > 0 ? "," : "").append(dailyRow(p, Math.floorDiv(now, DAY) + i));
        }
        return json.append("]}").toString();
    }

    /**
     * One day: the sun's hours 6, 12, 18 and 24 give morning, day, evening and night, the 24 UTC
     * hours give min, max, the chance of rain (highest) and rain (sum), noon the rest.
     */
    private String dailyRow(Place p, long day) {
        long noon = day * DAY + Math.round((12 - p.lon / 15) * 3600);
        Reading mid = new Reading(p, noon);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, pop = 0, rain = 0;
        for (int h = 0; h < 24; h++) {
            Reading r = new Reading(p, day * DAY + h * 3600L);
            min = Math.min(min, r.temp);
            max = Math.max(max, r.temp);
            pop = Math.max(pop, r.pop);
            rain += r.rain;
        }
        if (rain > 0 && mid.rain == 0) {
            mid.rain = rain;
            mid.name(true);
        }
        long[] sun = p.sun(day);
        return "{\"dt\":" + (day * DAY + 12 * 3600) + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1]
                + ",\"temp\":{\"day\":" + num(mid.temp) + ",\"min\":" + num(min) + ",\"max\":" + num(max)
                + ",\"night\":" + num(new Reading(p, noon + 12 * 3600).temp) + ",\"eve\":" + num(new Reading(p, noon + 6 * 3600).temp)
                + ",\"morn\":" + num(new Reading(p, noon - 6 * 3600).temp) + "},\"pressure\":" + mid.pressure
                + ",\"humidity\":" + mid.humidity + ",\"weather\":" + mid.weather() + ",\"speed\":" + num(mid.wind)
                + ",\"deg\":" + mid.deg + ",\"clouds\":" + mid.clouds + ",\"pop\":" + num(pop)
                + (rain > 0 ? ",\"rain\":" + num(rain) : "") + ",\"uvi\":" + num(mid.uvi) + "}";
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /** A row of places.csv: base readings of the day's mean, swing is half the day's range. */
    private static final class Place {
        final String name, country;
        final double lat, lon, temp, swing, humidity, pressure, wind, deg, clouds, pop;
        final int index;

        Place(String[] f, int index) {
            name = f[0];
            country = f[1];
            lat = Double.parseDouble(f[2]);
            lon = Double.parseDouble(f[3]);
            temp = Double.parseDouble(f[4]);
            swing = Double.parseDouble(f[5]);
            humidity = Double.parseDouble(f[6]);
            pressure = Double.parseDouble(f[7]);
            wind = Double.parseDouble(f[8]);
            deg = Double.parseDouble(f[9]);
            clouds = Double.parseDouble(f[10]);
            pop = Double.parseDouble(f[11]);
            this.index = index;
        }

        /** The sun's declination in degrees on an epoch day (day 79 is 21 March 1970). */
        static double declination(double day) {
            return 23.44 * Math.sin(2 * Math.PI * (day - 79) / 365.2425);
        }

        /** Sunrise and sunset, epoch seconds, around the solar noon of that UTC day. */
        long[] sun(long day) {
            double cosH = clamp(-Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(declination(day))), -1, 1);
            double half = Math.toDegrees(Math.acos(cosH)) / 15 * 3600;
            double noon = day * DAY + (12 - lon / 15) * 3600;
            return new long[]{Math.round(noon - half), Math.round(noon + half)};
        }
    }

    /** Readings of a place at epoch second t. */
    private static final class Reading {
        final long t;
        final double temp, feelsLike, wind, pop, uvi;
        final int humidity, pressure, deg, clouds, visibility;
        final boolean daylight;
        double rain;
        String icon, description;

        Reading(Place p, long t) {
            this.t = t;
            double days = t / (double) DAY;
            double solarHour = Math.floorMod(t + Math.round(p.lon / 15 * 3600), DAY) / 3600.0;
            // +1 at 15:00 and -1 at 3:00 sun time.
            double cycle = Math.sin(2 * Math.PI * (solarHour - 9) / 24);
            // Summer in July north of the equator, in January south of it.
            double season = 0.18 * p.lat * Math.cos(2 * Math.PI * (days - 195) / 365.2425);
            pop = clamp(p.pop + 0.35 * Math.sin(days * 2.3 + p.index) + 0.15 * Math.sin(t / 10800.0), 0, 1);
            temp = p.temp + season + 3 * Math.sin(days * 1.7 + p.index) + p.swing * cycle;
            wind = p.wind * (1 + 0.4 * Math.sin(t / 18000.0 + p.index));
            feelsLike = temp - 0.5 * wind;
            humidity = (int) Math.round(clamp(p.humidity - 15 * cycle + 20 * (pop - p.pop), 5, 100));
            pressure = (int) Math.round(p.pressure + 6 * Math.sin(days * 0.9 + p.index));
            deg = (int) Math.round(p.deg + 30 * Math.sin(days + p.index) + 360) % 360;
            clouds = (int) Math.round(clamp(p.clouds + 100 * (pop - p.pop), 0, 100));
            rain = pop > 0.6 ? (pop - 0.6) * 5 : 0;
            visibility = rain > 0 ? 6000 : 10000;
            long[] sun = p.sun(Math.floorDiv(t + Math.round(p.lon / 15 * 3600), DAY));
            daylight = t >= sun[0] && t < sun[1];
            uvi = daylight ? Math.max(0, 10 * Math.cos(Math.toRadians(p.lat - Place.declination(days)))
                    * Math.sin(Math.PI * (t - sun[0]) / (sun[1] - sun[0])) * (1 - clouds / 200.0)) : 0;
            name(daylight);
        }

        /** Icon and description from rain, temperature and clouds. */
        void name(boolean day) {
            String code;
            if (rain > 0) {
                code = temp <= 0 ? "13" : "10";
                description = temp <= 0 ? "snow" : rain < 1 ? "light rain" : "moderate rain";
            } else if (clouds < 20) {
                code = "01";
                description = "clear sky";
            } else if (clouds < 50) {
                code = "02";
                description = "few clouds";
            } else if (clouds < 85) {
                code = "03";
                description = "scattered clouds";
            } else {
                code = "04";
                description = "overcast clouds";
            }
            icon = code + (day ? "d" : "n");
        }

        String weather() {
            return "[{\"description\":\"" + description + "\",\"icon\":\"" + icon + "\"}]";
        }

        /** An hourly row; history rows carry no chance of rain. */
        String hourly(boolean forecast) {
            return "{\"dt\":" + t + ",\"temp\":" + num(temp) + ",\"feels_like\":" + num(feelsLike)
                    + ",\"pressure\":" + pressure + ",\"humidity\":" + humidity + ",\"uvi\":" + num(uvi)
                    + ",\"clouds\":" + clouds + ",\"visibility\":" + visibility + ",\"wind_speed\":" + num(wind)
                    + ",\"wind_deg\":" + deg + ",\"weather\":" + weather() + (forecast ? ",\"pop\":" + num(pop) : "")
                    + (rain > 0 ? ",\"rain\":{\"1h\":" + num(rain) + "}" : "") + "}";
        }
    }
}
