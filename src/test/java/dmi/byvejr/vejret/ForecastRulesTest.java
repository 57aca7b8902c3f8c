/*
 * Checks how XmlCommonData.parseDmiData turns a series into per-hour lists. It also checks how the
 * hour and day tabs render a series handed to weatherData.setNewDmiData, and how
 * Download.getMoonPhaseString names a symbol for an angle and hemisphere. The tab test starts the
 * main screen through AppHost and selects tabs so their fragments exist. It then calls the
 * fragments' update methods directly and reads the rows back through hourRows and icon, which turn
 * views into text and drawable resource entry names.
 */
package dmi.byvejr.vejret;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import dmi.byvejr.vejret.data.XmlCommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the forecast tabs read DMI's series and the moon phase by.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {

    @Test
    public void dmiSeriesIsReadEntryByEntryWithThreeHourRainSplitOnlyInsideAWindow() {
        // The parser is built on the application context with the source string "dmi".
        XmlCommonData data = new XmlCommonData(RuntimeEnvironment.getApplication(), "dmi");
        data.parseDmiData("{\"timezone\":\"Europe/Copenhagen\",\"timeserie\":["
                + "{\"time\":\"20260105000000\",\"temp\":1.6,\"symbol\":1,\"windSpeed\":4.4,\"windDegree\":90,\"windGust\":7.6,\"precip1\":0.5},"
                + "{\"time\":\"20260105010000\",\"temp\":-2.5,\"symbol\":2,\"windSpeed\":5.5,\"windDegree\":95,\"windGust\":0,\"precip1\":0},"
                + "{\"time\":\"20260105020000\",\"temp\":3,\"symbol\":2,\"windSpeed\":5,\"precip1\":1},"
                + "{\"time\":\"20260105030000\",\"temp\":2,\"symbol\":3,\"windSpeed\":5,\"windDegree\":100,\"precip3\":1.2},"
                + "{\"time\":\"20260105040000\",\"temp\":2,\"symbol\":3,\"windSpeed\":5,\"windDegree\":100,\"precip3\":1.5},"
                + "{\"time\":\"20260105070000\",\"temp\":2,\"symbol\":60,\"windSpeed\":5,\"windDegree\":100,\"precip3\":0.9},"
                + "{\"time\":\"20260105080000\",\"temp\":2,\"symbol\":60,\"windSpeed\":5,\"windDegree\":100,\"precip6\":6}]}");

        // the entry without a wind direction is left out of every list
        assertEquals(List.of("2026-01-05T00:00:00Z", "2026-01-05T01:00:00Z", "2026-01-05T03:00:00Z",
                "2026-01-05T04:00:00Z", "2026-01-05T07:00:00Z", "2026-01-05T08:00:00Z"), data.getHourdatatime());
        // Temperatures are rounded to whole numbers and then written as decimals: 1.6 becomes 2.0,
        // and -2.5 rounds half up to -2.0.
        assertEquals(List.of("2.0", "-2.0", "2.0", "2.0", "2.0", "2.0"), data.getHourdatatemp());
        // Wind speeds are rounded the same way: 4.4 becomes 4.0 and 5.5 becomes 6.0.
        assertEquals(List.of("4.0", "6.0", "5.0", "5.0", "5.0", "5.0"), data.getHourdatawindspeed());
        // a gust counts only when given and above zero
        assertEquals(List.of("8.0"), data.getHourdatawindgust());
        // hourly rain as given; a three-hour amount whole when it opens a window, a third inside
        // one; a six-hour amount after it a sixth
        assertEquals(List.of("0.5", "0.0", "1.2", "0.5", "0.9", "1.0"), data.getHourdatarain());
        // Symbols are kept as the integers given, written as strings.
        assertEquals(List.of("1", "2", "3", "3", "60", "60"), data.getHourdatasymbol());
    }

    @Test
    public void dmiTabsShowEachHoursOwnValuesAndTheThunderOfItsSymbols() {
        DMIbyvejrActivity main = AppHost.startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Selecting tabs 1 and 2, then idling, creates the tab fragments whose views are read
        // below.
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // thunder with sun (-25) on the 5th, thunder (-21) and heavy rain with sun (-41) on the 6th;
        // 21:00 has no humidity or gust, and six-hour rain follows three-hour rain
        main.weatherData.setNewDmiData("{\"timezone\":\"Europe/Copenhagen\",\"timeserie\":["
                + "{\"time\":\"20260105200000\",\"temp\":1,\"symbol\":-25,\"windSpeed\":4,\"windDegree\":90,\"windGust\":6,\"humidity\":70,\"precip1\":0},"
                + "{\"time\":\"20260105210000\",\"temp\":1,\"symbol\":-25,\"windSpeed\":4,\"windDegree\":90,\"precip3\":3},"
                + "{\"time\":\"20260105220000\",\"temp\":1,\"symbol\":-25,\"windSpeed\":4,\"windDegree\":90,\"windGust\":9,\"humidity\":80,\"precip6\":6},"
                + "{\"time\":\"20260106000000\",\"temp\":1,\"symbol\":-21,\"windSpeed\":4,\"windDegree\":90,\"windGust\":7,\"humidity\":90,\"precip1\":0},"
                + "{\"time\":\"20260106010000\",\"temp\":1,\"symbol\":-41,\"windSpeed\":4,\"windDegree\":90,\"windGust\":7,\"humidity\":90,\"precip1\":0},"
                + "{\"time\":\"20260106020000\",\"temp\":1,\"symbol\":-21,\"windSpeed\":4,\"windDegree\":90,\"windGust\":7,\"humidity\":90,\"precip1\":0}]}");

        // DMI's hours: icon, rain, humidity and gust of each hour
        main.weatherData.getHourTabFragment().updateHourTabData();
        Map<String, String> hours = hourRows(main.weatherData.getHourTabFragment().getView().findViewById(R.id.layout));
        // At 21:00 the three-hour 3 is shown whole and the missing humidity and gust show as "-".
        // At 22:00 the six-hour 6 after it shows as 1.0 mm. At 00:00 the rain field is hidden, so
        // its part is empty.
        assertEquals("thunder_sun_1|3.0 mm|- %|- m/s ", hours.get("21:00"));
        assertEquals("thunder_sun_1|1.0 mm|80 %|9 m/s ", hours.get("22:00"));
        assertEquals("thunder_1||90 %|7 m/s ", hours.get("00:00"));
        assertEquals("heavy_rain_sun_1||90 %|7 m/s ", hours.get("01:00"));

        // DMI's days: the icon scores every symbol of the day
        main.weatherData.getYrDayTabFragment().showYrDayTab(true, false);
        // This layout holds one child per day, so the two icons belong to the two days.
        ViewGroup days = main.weatherData.getYrDayTabFragment().getView().findViewById(R.id.layoutdaydmi);
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < days.getChildCount(); i++) icons.add(icon(days.getChildAt(i).findViewById(R.id.weathericon)));
        // The second day holds -21, -41 and -21, and scores as thunder_1 rather than the
        // heavy_rain_sun_1 of its 01:00 hour.
        assertEquals(List.of("thunder_sun_1", "thunder_1"), icons);
    }

    @Test
    public void moonPhaseSymbolRunsBackwardsInTheSouth() {
        assertEquals("moon_phase_symbol0", Download.getMoonPhaseString(5, false));
        assertEquals("moon_phase_symbol15", Download.getMoonPhaseString(90, false));
        // The same angle gives a different name in the south: 90 gives 15 in the north and 4 in
        // the south.
        assertEquals("moon_phase_symbol4", Download.getMoonPhaseString(90, true));
        assertEquals("moon_phase_symbol10", Download.getMoonPhaseString(180, false));
        assertEquals("moon_phase_symbol9", Download.getMoonPhaseString(180, true));
        assertEquals("moon_phase_symbol1", Download.getMoonPhaseString(350, true));
    }

    /** The DMI hour table's rows by their time: icon, rain (when shown), humidity and gust. */
    private static Map<String, String> hourRows(ViewGroup table) {
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Skips every child that is not a vertical LinearLayout, so only hour rows are read.
            if (!(row instanceof LinearLayout) || ((LinearLayout) row).getOrientation() != LinearLayout.VERTICAL) continue;
            // The row's second child holds the cells. Cell 0 is the time used as the key, 1 the
            // icon, 3 the rain, 4 the humidity and 5 the gust, and only the second line of the
            // gust text is kept.
            ViewGroup cells = (ViewGroup) ((ViewGroup) row).getChildAt(1);
            TextView rain = (TextView) cells.getChildAt(3);
            rows.put(((TextView) cells.getChildAt(0)).getText().toString(), icon(cells.getChildAt(1)) + "|"
                    + (rain.getVisibility() == View.VISIBLE ? rain.getText() : "") + "|" + ((TextView) cells.getChildAt(4)).getText()
                    + "|" + ((TextView) cells.getChildAt(5)).getText().toString().split("\n")[1]);
        }
        return rows;
    }

    /** The name of the icon an image shows, or "none". */
    private static String icon(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // The name comes from the resource id the drawable was created from, for example
        // thunder_1.
        return drawable == null ? "none" : RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
