/*
 * Builds JSON answers for weather requests. ninjo handles two commands: cmd=llj gives the location
 * forecast, found by id or by lat/lon, and cmd=odj gives the sea-level forecast for a station.
 * byvejrWS reads the service path and answers with the station list, the Danish municipality
 * warnings, one place's warnings or the daily text. Each number comes from Model for the position
 * and the current epoch hour. Names, stations, time zones and ids come from Places. An unknown
 * ninjo command gives a bad request, and an unknown id, station or path gives not found.
 */
package stubs.server;

import stubs.server.Places.Place;
import stubs.server.Places.Station;
import stubs.server.WeatherServers.Answer;
import stubs.server.WeatherServers.Json;
import stubs.server.WeatherServers.Request;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for DMI's JSON services on dmi.dk and www.dmi.dk: the NinJo location forecast
 * (cmd=llj, by id or by lon/lat) and sea-level forecast (cmd=odj), and the byvejrWS services
 * (vandstand/active, warnings/municipalities/Danmark, texts/varsler/geonameid/<id>, texts/<id>).
 */
final class DmiService {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final DateTimeFormatter DANISH = DateTimeFormatter.ofPattern("EEEE d. MMMM 'kl.' HH:mm", new Locale("da"));

    static Answer ninjo(Request r) {
        if ("llj".equals(r.get("cmd"))) {
            double[] pos = r.get("id") != null ? Places.position(r.get("id"))
                    : new double[]{r.number("lat"), r.number("lon")};
            return pos == null ? Answer.notFound() : Answer.json(location(pos[0], pos[1]));
        }
        if ("odj".equals(r.get("cmd"))) {
            Station s = Places.station(r.get("stations"));
            return s == null || !s.hasSeaLevel() ? Answer.notFound() : Answer.json(seaLevel(s));
        }
        return Answer.badRequest();
    }

    /**
     * The location forecast: hourly for 48 hours (precip1), three-hourly to day 5 (precip3),
     * six-hourly to day 10 (precip6), with times local to the place; UV per day in aggData.
     */
    static String location(double lat, double lon) {
        lat = Math.round(lat * 100) / 100.0;
        lon = Math.round(lon * 100) / 100.0;
        Place near = Places.near(lat, lon);
        ZoneId zone = ZoneId.of(Places.zone(lat, lon));
        long now = System.currentTimeMillis() / 3600_000L;
        Json json = new Json();
        Instant[] sun = Model.sunriseSunset(lat, lon, LocalDate.now(zone));
        if (sun != null) {
            json.put("sunrise", DateTimeFormatter.ofPattern("HHmm").format(sun[0].atZone(zone)));
            json.put("sunset", DateTimeFormatter.ofPattern("HHmm").format(sun[1].atZone(zone)));
        }
        json.put("timezone", zone.getId())
                .put("longitude", lon)
                .put("latitude", lat)
                .put("country", near == null ? "" : near.country())
                .put("city", near == null ? String.format(Locale.ROOT, "%.2f, %.2f", lat, lon) : near.name())
                .put("id", Places.locationId(lat, lon));

        List<Json> series = new ArrayList<>();
        for (long h = now; h < now + 240; ) {
            int step = h < now + 48 ? 1 : h < now + 120 ? 3 : 6;
            if (step > 1 && h % step != 0) {
                h++;
                continue;
            }
            Json entry = new Json()
                    .put("time", STAMP.format(Instant.ofEpochSecond(h * 3600).atZone(zone)))
                    .put("temp", Model.temp(lat, lon, h))
                    .put("symbol", Model.dmiSymbol(lat, lon, h))
                    .put("windSpeed", Model.wind(lat, lon, h))
                    .put("windGust", Model.gust(lat, lon, h))
                    .put("windDegree", Model.windDir(lat, lon, h))
                    .put("humidity", Model.humidity(lat, lon, h))
                    .put("precip" + step, Model.precip(lat, lon, h, step));
            series.add(entry);
            h += step;
        }
        json.put("timeserie", series);

        List<Json> days = new ArrayList<>();
        LocalDate today = LocalDate.now(zone);
        for (int d = 0; d < 10; d++)
            days.add(new Json().put("time", DAY.format(today.plusDays(d)))
                    .put("uvRadiation", Model.uv(lat, lon, today.plusDays(d))));
        json.put("aggData", days);
        return json.toString();
    }

    /** Hourly sea level for the next 48 hours, times in UTC. */
    static String seaLevel(Station s) {
        long now = System.currentTimeMillis() / 3600_000L;
        List<Json> values = new ArrayList<>();
        for (long h = now; h < now + 48; h++)
            values.add(new Json().put("time", ISO_Z.format(Instant.ofEpochSecond(h * 3600).atZone(ZoneId.of("UTC"))))
                    .put("value", Model.seaLevel(s, h * 3600_000L)));
        return Json.value(List.of(new Json().put("stationId", s.id()).put("values", values)));
    }

    static Answer byvejrWS(String service) {
        if (service.equals("vandstand/active")) {
            List<Json> list = new ArrayList<>();
            for (Station s : Places.STATIONS)
                list.add(new Json().put("id", s.id()).put("name", s.name()).put("hassealevel", s.hasSeaLevel()));
            return Answer.json(Json.value(list));
        }
        if (service.equals("warnings/municipalities/Danmark")) {
            List<Json> wind = new ArrayList<>(), rain = new ArrayList<>();
            for (Place p : Places.PLACES) {
                if (!p.country().equals("DK"))
                    continue;
                Json w = warning(p, false);
                if (w != null)
                    wind.add(w);
                w = warning(p, true);
                if (w != null)
                    rain.add(w);
            }
            return Answer.json(new Json().put("warningActual", List.of(
                    new Json().put("municipalityWarnings", wind),
                    new Json().put("municipalityWarnings", rain))).toString());
        }
        if (service.startsWith("texts/varsler/geonameid/")) {
            double[] pos = Places.position(service.substring("texts/varsler/geonameid/".length()));
            if (pos == null)
                return Answer.notFound();
            Place p = Places.nearest(pos[0], pos[1]);
            List<Json> list = new ArrayList<>();
            for (boolean rainWarning : new boolean[]{false, true}) {
                Json w = warning(p, rainWarning);
                if (w != null)
                    list.add(w);
            }
            return Answer.json(new Json().put("locationWarnings", list).toString());
        }
        if (service.startsWith("texts/")) {
            double[] pos = Places.position(service.substring("texts/".length()));
            return pos == null ? Answer.notFound() : Answer.json(dailyText(pos[0], pos[1]));
        }
        return Answer.notFound();
    }

    /**
     * The warnings rule: Danish places west of 9° E (the west coast) have a wind warning, places
     * from 57° N (Vendsyssel) a rain warning; others none. Each warning is issued at 06:00 today
     * and holds from 12:00 today to 06:00 tomorrow (Danish time).
     */
    static Json warning(Place p, boolean rain) {
        if (!p.country().equals("DK") || (rain ? p.lat() < 57 : p.lon() >= 9))
            return null;
        ZonedDateTime today = LocalDate.now(ZoneId.of(Places.DK)).atStartOfDay(ZoneId.of(Places.DK));
        ZonedDateTime issued = today.plusHours(6).plusMinutes(rain ? 5 : 0);
        String text = rain ? "Kraftig regn" : "Kraftig blæst";
        return new Json()
                .put("area", p.name())
                .put("warningTitle", rain ? null : "Kraftig blæst ved vestkysten")
                .put("warningText", text)
                .put("validFromText", DANISH.format(today.plusHours(12)))
                .put("validToText", DANISH.format(today.plusHours(30)))
                .put("issuedAt", ISO_Z.format(issued.withZoneSameInstant(ZoneId.of("UTC"))))
                .put("issuedAtText", DANISH.format(issued))
                .put("icon", rain ? "rain" : "wind");
    }

    /**
     * The daily text forecast: an XML document inside JSON. After the reggyld tag the first text
     * is the title and each following text one line; there is no whitespace between the tags.
     */
    static String dailyText(double lat, double lon) {
        Place p = Places.nearest(lat, lon);
        ZoneId zone = ZoneId.of(Places.zone(lat, lon));
        LocalDate today = LocalDate.now(zone);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><udsigt><reggyld>Udsigt for ")
                .append(p.name()).append(", ").append(DateTimeFormatter.ofPattern("EEEE d. MMMM", new Locale("da")).format(today))
                .append("</reggyld>");
        String[] names = {"I dag", "I morgen", "I overmorgen"};
        for (int d = 0; d < names.length; d++) {
            long first = today.plusDays(d).atStartOfDay(zone).toEpochSecond() / 3600;
            double min = 99, max = -99, wind = 0, rain = 0;
            for (long h = first + 6; h < first + 24; h++) {
                min = Math.min(min, Model.temp(lat, lon, h));
                max = Math.max(max, Model.temp(lat, lon, h));
                wind = Math.max(wind, Model.wind(lat, lon, h));
                rain += Model.precip(lat, lon, h);
            }
            xml.append("<tekst>").append(names[d]).append(": ").append(Model.skyText(Model.sky(lat, lon, first + 13)))
                    .append(String.format(Locale.ROOT, ", %.0f til %.0f grader, vind op til %.0f m/s, %.1f mm nedbør.", min, max, wind, rain))
                    .append("</tekst>");
        }
        xml.append("</udsigt>");
        Json product = new Json().put("text", xml.toString());
        return new Json().put("regiondata", List.of(new Json().put("products", List.of(product)))).toString();
    }

    private DmiService() {
    }
}
