package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * The weather behind all stand-in services (DMI, met.no): every value is a fixed function of
 * position and time, so the DMI series, the met.no series and the images agree with each other
 * and a test can recompute what it should see. Sun and moon come from simple astronomical
 * formulas, good to a few minutes and about a day.
 */
final class Model {

    /** The kinds of weather the symbols tell apart. */
    enum Sky { CLEAR, FAIR, PARTLY, CLOUDY, FOG, SHOWERS, RAIN, HEAVY_RAIN, SLEET, SNOW }

    /** Temperature in °C for the hour starting at epoch hour h (hours since 1970 UTC). */
    static double temp(double lat, double lon, long h) {
        double season = Math.cos(2 * Math.PI * (dayOfYear(h) - 200) / 365.25) * Math.signum(lat == 0 ? 1 : lat);
        double day = -3.5 * Math.cos(2 * Math.PI * (solarHour(lon, h) - 3) / 24);
        double change = 3 * Math.sin(h / 37.0 + lat * 0.9) + 1.5 * Math.sin(h / 11.0 + lon * 1.3);
        return round1(30 - 0.4 * Math.abs(lat) + 0.11 * Math.abs(lat) * season + day + change);
    }

    /** Mean wind in m/s. */
    static double wind(double lat, double lon, long h) {
        return round1(Math.max(0.3, 5 + 3.5 * Math.sin(h / 29.0 + lon * 0.8) + 2 * Math.sin(h / 7.0 + lat * 1.7)));
    }

    static double gust(double lat, double lon, long h) {
        return round1(wind(lat, lon, h) * 1.45 + 1.5 * Math.abs(Math.sin(h / 3.0 + lat)));
    }

    /** Direction the wind comes from, degrees. */
    static double windDir(double lat, double lon, long h) {
        double d = 200 + 90 * Math.sin(h / 41.0 + lat) + 60 * Math.sin(h / 13.0 + lon);
        return round1((d % 360 + 360) % 360);
    }

    /** Precipitation in mm during the hour. */
    static double precip(double lat, double lon, long h) {
        double p = 2.2 * Math.sin(h / 17.0 + lon * 0.6 + lat * 0.3) + 1.1 * Math.sin(h / 5.0 + lat) - 2.0;
        return p > 0 ? round1(p) : 0;
    }

    /** Precipitation over n hours from epoch hour h. */
    static double precip(double lat, double lon, long h, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++)
            sum += precip(lat, lon, h + i);
        return round1(sum);
    }

    /** Cloud cover 0..1; full when it rains. */
    static double cloud(double lat, double lon, long h) {
        return precip(lat, lon, h) > 0 ? 1 : 0.5 + 0.5 * Math.sin(h / 23.0 + lat * 0.5 + lon * 0.4);
    }

    static double humidity(double lat, double lon, long h) {
        return round1(Math.min(100, 55 + 35 * cloud(lat, lon, h) + 8 * Math.sin(h / 9.0 + lon)));
    }

    static Sky sky(double lat, double lon, long h) {
        double p = precip(lat, lon, h);
        double t = temp(lat, lon, h);
        if (p > 0) {
            if (t < 0) return Sky.SNOW;
            if (t < 1.5) return Sky.SLEET;
            if (p >= 2) return Sky.HEAVY_RAIN;
            return p > 0.8 ? Sky.RAIN : Sky.SHOWERS;
        }
        if (humidity(lat, lon, h) >= 96 && wind(lat, lon, h) < 2) return Sky.FOG;
        double c = cloud(lat, lon, h);
        return c < 0.25 ? Sky.CLEAR : c < 0.5 ? Sky.FAIR : c < 0.8 ? Sky.PARTLY : Sky.CLOUDY;
    }

    /** DMI's symbol number; night symbols are the day symbol plus 100. */
    static int dmiSymbol(double lat, double lon, long h) {
        int s = switch (sky(lat, lon, h)) {
            case CLEAR -> 1;
            case FAIR -> 2;
            case PARTLY, CLOUDY -> 3;
            case FOG -> 45;
            case SHOWERS -> 80;
            case RAIN -> 60;
            case HEAVY_RAIN -> 63;
            case SLEET -> 68;
            case SNOW -> 71;
        };
        return sunElevation(lat, lon, h * 3600_000L + 1800_000L) < 0 ? s + 100 : s;
    }

    /** met.no's (legacy) symbol number. */
    static int yrSymbol(double lat, double lon, long h) {
        return switch (sky(lat, lon, h)) {
            case CLEAR -> 1;
            case FAIR -> 2;
            case PARTLY -> 3;
            case CLOUDY -> 4;
            case FOG -> 15;
            case SHOWERS -> 5;
            case RAIN -> 9;
            case HEAVY_RAIN -> 10;
            case SLEET -> 12;
            case SNOW -> 13;
        };
    }

    /** Danish words for the sky, used in texts and images. */
    static String skyText(Sky sky) {
        return switch (sky) {
            case CLEAR -> "sol";
            case FAIR -> "sol og enkelte skyer";
            case PARTLY -> "skiftende skydække";
            case CLOUDY -> "skyet";
            case FOG -> "tåge";
            case SHOWERS -> "byger";
            case RAIN -> "regn";
            case HEAVY_RAIN -> "kraftig regn";
            case SLEET -> "slud";
            case SNOW -> "sne";
        };
    }

    /** Daily maximum UV index on the date: from the noon sun height and the day's clouds. */
    static double uv(double lat, double lon, LocalDate date) {
        double noonHeight = 90 - Math.abs(lat - declination(date.getDayOfYear()));
        double clear = noonHeight <= 0 ? 0 : 11 * Math.pow(Math.sin(Math.toRadians(noonHeight)), 2.5);
        long noon = date.atStartOfDay(ZoneId.of("UTC")).toEpochSecond() / 3600 + 12 - Math.round(lon / 15);
        return round1(clear * (1 - 0.6 * cloud(lat, lon, noon)));
    }

    /** Sea level in cm at a station: the tide plus a slow surge. */
    static double seaLevel(Places.Station s, long millis) {
        double hours = millis / 3600_000.0;
        double tide = s.amp() * Math.cos(2 * Math.PI * (hours - s.phase()) / 12.42);
        double surge = (10 + s.amp() / 2) * Math.sin(hours / 53.0 + Integer.parseInt(s.id()) % 7);
        return round1(tide + surge);
    }

    // --- sun ---

    static double declination(int dayOfYear) {
        return 23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365);
    }

    /** Equation of time in minutes. */
    static double equationOfTime(int dayOfYear) {
        double b = 2 * Math.PI * (dayOfYear - 81) / 364;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    /** Height of the sun over the horizon in degrees. */
    static double sunElevation(double lat, double lon, long millis) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC"));
        int doy = t.getDayOfYear();
        double solar = t.getHour() + t.getMinute() / 60.0 + lon / 15 + equationOfTime(doy) / 60;
        double phi = Math.toRadians(lat), delta = Math.toRadians(declination(doy));
        double hourAngle = Math.toRadians(15 * (solar - 12));
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle)));
    }

    /** Sunrise and sunset on the local date as instants, or null in polar day or night. */
    static Instant[] sunriseSunset(double lat, double lon, LocalDate date) {
        int doy = date.getDayOfYear();
        double phi = Math.toRadians(lat), delta = Math.toRadians(declination(doy));
        double cos = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
        if (Math.abs(cos) > 1)
            return null;
        double half = Math.toDegrees(Math.acos(cos)) / 15;
        double noonUtc = 12 - lon / 15 - equationOfTime(doy) / 60;
        // Solar noon UTC lies within the same calendar date as local noon wherever the zone
        // follows the longitude.
        Instant day = date.atStartOfDay(ZoneId.of("UTC")).toInstant();
        return new Instant[]{
                day.plusSeconds(Math.round((noonUtc - half) * 3600)),
                day.plusSeconds(Math.round((noonUtc + half) * 3600))};
    }

    // --- moon ---

    static final double SYNODIC = 29.530588853;
    /** A new moon: 2000-01-06 18:14 UTC. */
    static final long NEW_MOON = 947182440000L;

    /** Moon phase in degrees: 0 new moon, 90 first quarter, 180 full moon, 270 last quarter. */
    static double moonPhase(long millis) {
        double days = (millis - NEW_MOON) / 86400_000.0;
        double f = days / SYNODIC - Math.floor(days / SYNODIC);
        return round1(f * 360);
    }

    /**
     * Moonrise (or with set = true moonset) on the date as minutes after local midnight, or -1
     * when the moon does not rise (set) that day. The moon rises with the sun at new moon and
     * about 50 minutes later each day; it sets about 12 h 25 min after rising.
     */
    static int moonMinutes(double lat, double lon, LocalDate date, int offsetMinutes, boolean set) {
        long noon = date.atStartOfDay(ZoneId.of("UTC")).toEpochSecond() * 1000 + 12 * 3600_000L - offsetMinutes * 60_000L;
        double f = moonPhase(noon) / 360;
        double hours = 6 + f * 24.84 + (set ? 12.42 : 0) + offsetMinutes / 60.0 - lon / 15 + (lat - 55) / 30;
        hours = (hours % 24.84 + 24.84) % 24.84;
        return hours >= 24 ? -1 : (int) (hours * 60);
    }

    // --- helpers ---

    static int dayOfYear(long h) {
        return Instant.ofEpochSecond(h * 3600).atZone(ZoneId.of("UTC")).getDayOfYear();
    }

    static double solarHour(double lon, long h) {
        double s = (h % 24) + 0.5 + lon / 15;
        return (s % 24 + 24) % 24;
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private Model() {
    }
}
