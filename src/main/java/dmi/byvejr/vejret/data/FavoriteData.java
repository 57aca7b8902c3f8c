/*
 * Holds a starred city's id and display name as two independent nullable strings.
 */
package dmi.byvejr.vejret.data;

/**
 * One starred city: the id that loads it and the name shown for it. WeatherData stores these
 * under "favoriteid" + index and "favoritecity" + index.
 */
public class FavoriteData {
    /**
     * Both stay null until set, and nothing here ties the two setters together.
     */
    private String cityId = null;
    private String cityName = null;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
