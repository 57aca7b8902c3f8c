/*
 * Answers place lookups from a fixed table of Danish postal districts, Nuuk and thirteen world
 * cities, and sea-level lookups from seven fixed stations, with no outside lookup. A position more
 * than 800 km from every entry gets no place, and its time zone then comes from the longitude
 * alone. Location ids are not looked up: they encode the position itself, "1" then lat+90 and
 * lon+180 in hundredths, so position() inverts locationId() with no stored state. Besides those,
 * only København's fixed GeoNames id is accepted.
 */
package stubs.server;

import java.util.List;

/**
 * Stand-in data shared by the stand-in weather services: a small table of real places (the Danish
 * postal districts of the app's postnumre_widget.csv with approximate coordinates, Nuuk, and some
 * world cities), DMI's sea-level stations (the ids of the app's waterlevel.csv),
 * and the DMI location id, which here encodes a position so that no state is kept between requests.
 */
final class Places {

    /** A place; Danish postal districts cover the codes from..to. */
    record Place(int from, int to, String name, String country, String country3, double lat, double lon, String zone) {
        String postalCode() {
            return from == 0 ? null : String.format("%04d", from);
        }
    }

    /** A sea-level station; the tide at the station is amp * cos(2pi (t - phase) / 12.42 h). */
    record Station(String id, String name, double lat, double lon, double amp, double phase, boolean hasSeaLevel) {
    }

    static final String DK = "Europe/Copenhagen";

    static final List<Place> PLACES = List.of(
            dk(1000, 1499, "København K", 55.679, 12.578),
            dk(1500, 1799, "København V", 55.668, 12.545),
            dk(2000, 2000, "Frederiksberg", 55.680, 12.520),
            dk(2100, 2100, "København Ø", 55.713, 12.577),
            dk(2200, 2200, "København N", 55.696, 12.548),
            dk(2300, 2300, "København S", 55.660, 12.600),
            dk(2400, 2400, "København NV", 55.708, 12.528),
            dk(2500, 2500, "Valby", 55.661, 12.516),
            dk(2600, 2600, "Glostrup", 55.666, 12.402),
            dk(2700, 2700, "Brønshøj", 55.706, 12.490),
            dk(2800, 2800, "Kongens Lyngby", 55.770, 12.503),
            dk(2900, 2900, "Hellerup", 55.731, 12.570),
            dk(3000, 3000, "Helsingør", 56.036, 12.612),
            dk(3400, 3400, "Hillerød", 55.927, 12.300),
            dk(3700, 3700, "Rønne", 55.101, 14.707),
            new Place(3900, 3900, "Nuuk", "GL", "GRL", 64.181, -51.694, "America/Nuuk"),
            dk(4000, 4000, "Roskilde", 55.642, 12.080),
            dk(4200, 4200, "Slagelse", 55.403, 11.354),
            dk(4300, 4300, "Holbæk", 55.716, 11.713),
            dk(4400, 4400, "Kalundborg", 55.680, 11.089),
            dk(4600, 4600, "Køge", 55.458, 12.182),
            dk(4700, 4700, "Næstved", 55.230, 11.761),
            dk(4800, 4800, "Nykøbing F", 54.769, 11.874),
            dk(5000, 5000, "Odense C", 55.396, 10.388),
            dk(5500, 5500, "Middelfart", 55.506, 9.731),
            dk(5700, 5700, "Svendborg", 55.060, 10.607),
            dk(5800, 5800, "Nyborg", 55.313, 10.790),
            dk(6000, 6000, "Kolding", 55.491, 9.472),
            dk(6100, 6100, "Haderslev", 55.250, 9.489),
            dk(6200, 6200, "Aabenraa", 55.044, 9.418),
            dk(6400, 6400, "Sønderborg", 54.909, 9.792),
            dk(6700, 6700, "Esbjerg", 55.476, 8.459),
            dk(6800, 6800, "Varde", 55.621, 8.481),
            dk(7000, 7000, "Fredericia", 55.566, 9.753),
            dk(7100, 7100, "Vejle", 55.709, 9.536),
            dk(7400, 7400, "Herning", 56.139, 8.974),
            dk(7500, 7500, "Holstebro", 56.360, 8.616),
            dk(7700, 7700, "Thisted", 56.957, 8.694),
            dk(7800, 7800, "Skive", 56.567, 9.027),
            dk(8000, 8000, "Aarhus C", 56.157, 10.211),
            dk(8500, 8500, "Grenaa", 56.416, 10.878),
            dk(8600, 8600, "Silkeborg", 56.170, 9.548),
            dk(8700, 8700, "Horsens", 55.861, 9.850),
            dk(8800, 8800, "Viborg", 56.453, 9.402),
            dk(8900, 8900, "Randers C", 56.461, 10.036),
            dk(9000, 9000, "Aalborg", 57.048, 9.919),
            dk(9400, 9400, "Nørresundby", 57.059, 9.923),
            dk(9800, 9800, "Hjørring", 57.464, 9.982),
            dk(9900, 9900, "Frederikshavn", 57.441, 10.537),
            dk(9990, 9990, "Skagen", 57.721, 10.583),
            world("Oslo", "NO", "NOR", 59.913, 10.752, "Europe/Oslo"),
            world("Stockholm", "SE", "SWE", 59.329, 18.069, "Europe/Stockholm"),
            world("Berlin", "DE", "DEU", 52.520, 13.405, "Europe/Berlin"),
            world("Hamburg", "DE", "DEU", 53.551, 9.994, "Europe/Berlin"),
            world("London", "GB", "GBR", 51.507, -0.128, "Europe/London"),
            world("Paris", "FR", "FRA", 48.857, 2.352, "Europe/Paris"),
            world("Madrid", "ES", "ESP", 40.417, -3.704, "Europe/Madrid"),
            world("Rome", "IT", "ITA", 41.903, 12.496, "Europe/Rome"),
            world("Reykjavik", "IS", "ISL", 64.147, -21.943, "Atlantic/Reykjavik"),
            world("Tórshavn", "FO", "FRO", 62.009, -6.772, "Atlantic/Faroe"),
            world("New York", "US", "USA", 40.713, -74.006, "America/New_York"),
            world("Tokyo", "JP", "JPN", 35.690, 139.692, "Asia/Tokyo"),
            world("Sydney", "AU", "AUS", -33.869, 151.209, "Australia/Sydney"));

    static final List<Station> STATIONS = List.of(
            new Station("90001", "København", 55.702, 12.600, 10, 2.0, true),
            new Station("90002", "Aarhus", 56.152, 10.228, 12, 2.5, true),
            new Station("90003", "Esbjerg", 55.460, 8.441, 75, 4.0, true),
            new Station("90004", "Frederikshavn", 57.437, 10.547, 15, 1.0, true),
            new Station("90005", "Korsør", 55.330, 11.140, 9, 3.0, true),
            new Station("90006", "Hirtshals", 57.594, 9.963, 20, 0.5, true),
            new Station("90007", "Drogden", 55.536, 12.711, 0, 0, false));

    private static Place dk(int from, int to, String name, double lat, double lon) {
        return new Place(from, to, name, "DK", "DNK", lat, lon, DK);
    }

    private static Place world(String name, String cc, String cc3, double lat, double lon, String zone) {
        return new Place(0, 0, name, cc, cc3, lat, lon, zone);
    }

    /** The postal district of a four-digit code (leading zeros of longer codes ignored), or null. */
    static Place byPostalCode(String code) {
        try {
            int n = Integer.parseInt(code.trim());
            for (Place p : PLACES)
                if (p.from() != 0 && p.from() <= n && n <= p.to())
                    return p;
        } catch (NumberFormatException e) {
            // not a code
        }
        return null;
    }

    /** A place by its name ("Aarhus" also finds "Aarhus C"), or null. */
    static Place byName(String name) {
        for (Place p : PLACES)
            if (p.name().equalsIgnoreCase(name))
                return p;
        for (Place p : PLACES)
            if (p.name().toLowerCase().startsWith(name.toLowerCase() + " "))
                return p;
        return null;
    }

    static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place p : PLACES)
            if (best == null || km(lat, lon, p.lat(), p.lon()) < km(lat, lon, best.lat(), best.lon()))
                best = p;
        return best;
    }

    /** The nearest place if it lies within 800 km, else null (open sea, other continents). */
    static Place near(double lat, double lon) {
        Place p = nearest(lat, lon);
        return km(lat, lon, p.lat(), p.lon()) < 800 ? p : null;
    }

    /** The time zone at a position: the nearby place's, else one from the longitude. */
    static String zone(double lat, double lon) {
        Place p = near(lat, lon);
        if (p != null)
            return p.zone();
        long h = Math.round(lon / 15);
        return h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
    }

    static Station station(String id) {
        for (Station s : STATIONS)
            if (s.id().equals(id))
                return s;
        return null;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371;
    }

    /**
     * DMI location id of a position: "1", then (lat + 90) and (lon + 180) in hundredths of a
     * degree, five digits each. Aarhus (56.157, 10.211) is "11461519021".
     */
    static String locationId(double lat, double lon) {
        return String.format("1%05d%05d", Math.round((lat + 90) * 100), Math.round((lon + 180) * 100));
    }

    /** DMI's own id (a GeoNames id) of København, the app's default city. */
    static final String KOBENHAVN_ID = "2618425";

    /**
     * The position {lat, lon} of a location id, or København's for its DMI id; null when the text
     * is no such id.
     */
    static double[] position(String id) {
        if (KOBENHAVN_ID.equals(id))
            return new double[]{55.676, 12.568};
        if (id == null || !id.matches("1\\d{10}"))
            return null;
        double lat = Integer.parseInt(id.substring(1, 6)) / 100.0 - 90;
        double lon = Integer.parseInt(id.substring(6)) / 100.0 - 180;
        if (lat > 90 || lon > 180)
            return null;
        return new double[]{lat, lon};
    }

    private Places() {
    }
}
