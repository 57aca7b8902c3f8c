package stubs.server;

import stubs.server.Places.Place;
import stubs.server.WeatherServers.Answer;
import stubs.server.WeatherServers.Json;
import stubs.server.WeatherServers.Request;

import java.util.List;

/**
 * Stand-in for the place services: GeoNames on secure.geonames.org (timezoneJSON,
 * postalCodeLookupJSON) and HERE on geocode.search.hereapi.com (v1/geocode?q=) and
 * revgeocode.search.hereapi.com (v1/revgeocode?at=lat,lon), answered from the place table.
 */
final class GeoService {

    static Answer answer(Request r) {
        return switch (r.path()) {
            case "/timezoneJSON" -> {
                double lat = r.number("lat"), lng = r.number("lng");
                Place p = Places.near(lat, lng);
                // Gives only the zone id, country code and the echoed position; GeoNames'
                // timezoneJSON also returns the offsets, local time, sunrise, sunset and country
                // name.
                yield Answer.json(new Json().put("timezoneId", Places.zone(lat, lng))
                        .put("countryCode", p == null ? "" : p.country()).put("lat", lat).put("lng", lng).toString());
            }
            case "/postalCodeLookupJSON" -> {
                // Looks up Danish postal codes only and answers every other country with an empty
                // list, while GeoNames covers many countries.
                Place p = "DK".equalsIgnoreCase(r.get("country")) ? Places.byPostalCode(r.get("postalcode")) : null;
                List<Json> codes = p == null ? List.of() : List.of(new Json()
                        .put("postalcode", r.get("postalcode")).put("placeName", p.name())
                        .put("countryCode", p.country()).put("lat", p.lat()).put("lng", p.lon()));
                yield Answer.json(new Json().put("postalcodes", codes).toString());
            }
            case "/v1/geocode" -> Answer.json(new Json().put("items", geocode(r.get("q"))).toString());
            case "/v1/revgeocode" -> {
                String[] at = r.get("at").split(",");
                double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
                Place p = Places.nearest(lat, lon);
                if (Places.km(lat, lon, p.lat(), p.lon()) > 100)
                    p = null;
                yield Answer.json(new Json().put("items", p == null ? List.of() : List.of(item(p))).toString());
            }
            default -> Answer.notFound();
        };
    }

    /**
     * "8000,DK", "Aarhus,DK" or "New+York" (form-encoded, '+' is a space): a postal code (Danish
     * only) or a place name; unknown gives no items.
     */
    static List<Json> geocode(String q) {
        String query = q.replace('+', ' ').trim();
        boolean denmark = query.toUpperCase().endsWith(",DK");
        if (denmark)
            query = query.substring(0, query.length() - 3).trim();
        Place p = query.matches("\\d{4}") ? Places.byPostalCode(query) : Places.byName(query);
        if (p == null || (denmark && !p.country().equals("DK")))
            return List.of();
        return List.of(item(p));
    }

    private static Json item(Place p) {
        Json address = new Json().put("label", p.name()).put("countryCode", p.country3()).put("city", p.name());
        if (p.postalCode() != null)
            address.put("postalCode", p.postalCode());
        return new Json().put("title", p.name()).put("resultType", "locality")
                .put("address", address)
                .put("position", new Json().put("lat", p.lat()).put("lng", p.lon()));
    }

    private GeoService() {
    }
}
