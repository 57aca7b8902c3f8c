package stubs.server;

import stubs.server.WeatherServers.Answer;
import stubs.server.WeatherServers.Json;
import stubs.server.WeatherServers.Request;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the met.no weather API (aa052wdd2oxt4w195.api.met.no): the moon times of
 * sunrise/3.0/moon and the classic XML of locationforecast/2.0/classic, from the same weather
 * model as the DMI stand-in.
 */
final class MetNoService {

    static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Reads no request header; api.met.no turns away requests without an identifying User-Agent,
     * which this stub accepts.
     */
    static Answer answer(Request r) {
        return switch (r.path()) {
            case "/weatherapi/sunrise/3.0/moon" -> Answer.json(moon(r.number("lat"), r.number("lon"),
                    LocalDate.parse(r.get("date")), ZoneOffset.of(r.get("offset"))));
            case "/weatherapi/locationforecast/2.0/classic" -> Answer.xml(classic(r.number("lat"), r.number("lon")));
            default -> Answer.notFound();
        };
    }

    /** Moonrise and moonset on the date in the given offset (time null when there is none) and the phase at noon. */
    static String moon(double lat, double lon, LocalDate date, ZoneOffset offset) {
        long noon = date.atTime(12, 0).toInstant(offset).toEpochMilli();
        return new Json().put("type", "Feature")
                .put("geometry", new Json().put("type", "Point").put("coordinates", List.of(lon, lat)))
                .put("properties", new Json()
                        .put("body", "Moon")
                        .put("moonrise", new Json().put("time", moonTime(lat, lon, date, offset, false)))
                        .put("moonset", new Json().put("time", moonTime(lat, lon, date, offset, true)))
                        .put("moonphase", Model.moonPhase(noon)))
                .toString();
    }

    private static String moonTime(double lat, double lon, LocalDate date, ZoneOffset offset, boolean set) {
        int m = Model.moonMinutes(lat, lon, date, offset.getTotalSeconds() / 60, set);
        return m < 0 ? null : DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmxxx").format(date.atStartOfDay(offset).plusMinutes(m));
    }

    /**
     * Hourly for 48 hours: each hour a point (temperature, wind, humidity) followed by 1, 3 and 6
     * hour intervals (precipitation and symbol) starting at it; then six-hourly points with 6 hour
     * intervals to day 9, as met.no's classic format gives them.
     */
    static String classic(double lat, double lon) {
        long now = System.currentTimeMillis() / 3600_000L;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata created=\"")
                .append(iso(now)).append("\">\n<product class=\"pointData\">\n");
        for (long h = now; h < now + 9 * 24; h++) {
            boolean hourly = h < now + 48;
            if (!hourly && h % 6 != 0)
                continue;
            // Each point lists only temperature, wind, gust and humidity; met.no's classic points
            // also carry pressure, cloudiness, fog and dew point.
            xml.append("<time datatype=\"forecast\" from=\"").append(iso(h)).append("\" to=\"").append(iso(h)).append("\">")
                    .append(location(lat, lon))
                    .append(f("<temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>", Model.temp(lat, lon, h)))
                    .append(f("<windDirection id=\"dd\" deg=\"%.1f\"/>", Model.windDir(lat, lon, h)))
                    .append(f("<windSpeed id=\"ff\" mps=\"%.1f\"/>", Model.wind(lat, lon, h)))
                    .append(f("<windGust id=\"ff_gust\" mps=\"%.1f\"/>", Model.gust(lat, lon, h)))
                    .append(f("<humidity unit=\"percent\" value=\"%.1f\"/>", Model.humidity(lat, lon, h)))
                    .append("</location></time>\n");
            for (int n : hourly ? new int[]{1, 3, 6} : new int[]{6}) {
                double rain = Model.precip(lat, lon, h, n);
                xml.append("<time datatype=\"forecast\" from=\"").append(iso(h)).append("\" to=\"").append(iso(h + n)).append("\">")
                        .append(location(lat, lon))
                        .append(f("<precipitation unit=\"mm\" value=\"%.1f\" minvalue=\"%.1f\" maxvalue=\"%.1f\"/>", rain, rain * 0.5, rain * 1.8))
                        .append(f("<symbol id=\"%s\" number=\"%d\"/>", Model.sky(lat, lon, h + n / 2).name(), Model.yrSymbol(lat, lon, h + n / 2)))
                        .append("</location></time>\n");
            }
        }
        return xml.append("</product>\n</weatherdata>\n").toString();
    }

    private static String location(double lat, double lon) {
        // Altitude is always 0 here, while met.no gives the height of the point.
        return f("<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
    }

    private static String iso(long hour) {
        return ISO_Z.format(Instant.ofEpochSecond(hour * 3600).atZone(ZoneId.of("UTC")));
    }

    private static String f(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    private MetNoService() {
    }
}
