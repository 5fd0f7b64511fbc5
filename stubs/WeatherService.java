/*
 * Stand-in for the weather service (http://weather-service.example), which cannot be had here.
 * A small HTTP server on the JDK alone: java stubs/WeatherService.java PORT [cities.csv]
 * The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
 * app keeps its URLs. Cities and their observed weather come from stubs/cities.csv; sunrise and
 * sunset are computed for today from latitude, longitude and the GMT offset, the moon's age, phase
 * and next full moon from the date, moonrise and moonset from the sun times shifted by the age.
 *   GET /geo-name/?name=N            the city of that name (any case), or []
 *   GET /geo-name/?lat=..&long=..    the nearest city
 *   GET /current/?lat=..&long=..&GMT=..&TimeZone=..   the weather of the nearest city
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherService {

    static final double SYNODIC_MONTH = 29.530588853;
    // A new moon: 2000-01-06 18:14 UTC.
    static final LocalDateTime NEW_MOON = LocalDateTime.of(2000, 1, 6, 18, 14);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd H:m:ss");

    static final List<Map<String, String>> cities = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> lines = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/cities.csv"), StandardCharsets.UTF_8);
        String[] keys = lines.get(0).split(";");
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] values = line.split(";", -1);
            Map<String, String> city = new HashMap<>();
            for (int i = 0; i < keys.length; i++) city.put(keys[i], values[i]);
            cities.add(city);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/geo-name/", exchange -> answer(exchange, geoName(query(exchange))));
        server.createContext("/current/", exchange -> answer(exchange, current(query(exchange))));
        server.start();
        System.out.println("Weather service stand-in on 127.0.0.1:" + port + " with " + cities.size() + " cities");
    }

    static String geoName(Map<String, String> q) {
        Map<String, String> city = null;
        if (q.containsKey("name")) {
            for (Map<String, String> c : cities) {
                if (c.get("name").equalsIgnoreCase(q.get("name").trim())) city = c;
            }
        } else {
            city = nearest(q);
        }
        if (city == null) return "[]";
        return "[{" + field("name", city.get("name")) + "," + field("latitude", city.get("latitude")) + ","
                + field("longitude", city.get("longitude")) + "," + field("country", city.get("country")) + ","
                + field("GMT", city.get("GMT")) + "," + field("ArabicName", city.get("ArabicName")) + ","
                + field("timeZoneId", city.get("timeZoneId")) + "}]";
    }

    static String current(Map<String, String> q) {
        Map<String, String> city = nearest(q);
        if (city == null) return "[]";
        double lat = Double.parseDouble(city.get("latitude"));
        double lng = Double.parseDouble(city.get("longitude"));
        double gmt = Double.parseDouble(city.get("GMT"));
        ZoneOffset offset = ZoneOffset.ofTotalSeconds((int) Math.round(gmt * 3600));
        LocalDateTime now = LocalDateTime.now(offset);
        LocalDate today = now.toLocalDate();

        // Sunrise and sunset (NOAA's approximation), in minutes after local midnight.
        double gamma = 2 * Math.PI / 365 * (today.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
                - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double phi = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        double sunrise = 720 - 4 * (lng + ha) - eqTime + gmt * 60;
        double sunset = 720 - 4 * (lng - ha) - eqTime + gmt * 60;

        // The moon: age in days since a new moon, lit fraction, next full moon, rise and set
        // shifted from the sun's by the age's share of a day.
        double days = java.time.Duration.between(NEW_MOON, now.minusSeconds(offset.getTotalSeconds())).toMinutes() / 1440.0;
        double age = ((days % SYNODIC_MONTH) + SYNODIC_MONTH) % SYNODIC_MONTH;
        double phase = (1 - Math.cos(2 * Math.PI * age / SYNODIC_MONTH)) / 2;
        double toFull = SYNODIC_MONTH / 2 - age;
        if (toFull < 0) toFull += SYNODIC_MONTH;
        LocalDateTime fullMoon = now.plusMinutes(Math.round(toFull * 1440));
        double shift = age / SYNODIC_MONTH * 1440;

        return "[{" + field("SkyCondition", city.get("sky")) + "," + field("WeatherDescription", city.get("description")) + ","
                + field("Altitude", city.get("altitude")) + ","
                + field("SunRise", at(today, sunrise)) + "," + field("SunSet", at(today, sunset)) + ","
                + field("MoonRise", at(today, sunrise + shift)) + "," + field("MoonSet", at(today, sunset + shift)) + ","
                + field("FullMoon", fullMoon.format(TIME)) + ","
                + "\"MoonAge\":" + String.format(java.util.Locale.ROOT, "%.2f", age) + "," + "\"MoonPhase\":" + String.format(java.util.Locale.ROOT, "%.2f", phase) + ","
                + field("A,B,C,D", "0,0,0,0") + ","
                + "\"RelativeHumidity\":" + city.get("humidity") + "," + "\"Pressure\":" + city.get("pressure") + ","
                + "\"Temperature\":" + city.get("temperature") + ","
                + field("WindSpeed", city.get("wind")) + "," + field("Visibility", city.get("visibility")) + "}]";
    }

    /** Today's date with the given minutes after midnight, wrapped into the day. */
    static String at(LocalDate today, double minutes) {
        long m = ((Math.round(minutes) % 1440) + 1440) % 1440;
        return today.atStartOfDay().plusMinutes(m).format(TIME);
    }

    static Map<String, String> nearest(Map<String, String> q) {
        Map<String, String> best = null;
        double bestDistance = Double.MAX_VALUE;
        try {
            double lat = Double.parseDouble(q.get("lat"));
            double lng = Double.parseDouble(q.get("long"));
            for (Map<String, String> c : cities) {
                double dLat = Double.parseDouble(c.get("latitude")) - lat;
                double dLng = (Double.parseDouble(c.get("longitude")) - lng) * Math.cos(Math.toRadians(lat));
                double distance = dLat * dLat + dLng * dLng;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = c;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return best;
    }

    static String field(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + json.length() + " bytes");
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
