package dmi.byvejr.vejret;

import dmi.byvejr.vejret.data.XmlCommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules the forecast tabs read DMI's series and the moon phase by.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {

    @Test
    public void dmiSeriesIsReadEntryByEntryWithThreeHourRainSplitOnlyInsideAWindow() {
        XmlCommonData data = new XmlCommonData(RuntimeEnvironment.getApplication(), "dmi");
        data.parseDmiData("{\"timezone\":\"Europe/Copenhagen\",\"timeserie\":["
                + "{\"time\":\"20260105000000\",\"temp\":1.6,\"symbol\":1,\"windSpeed\":4.4,\"windDegree\":90,\"windGust\":7.6,\"precip1\":0.5},"
                + "{\"time\":\"20260105010000\",\"temp\":-2.5,\"symbol\":2,\"windSpeed\":5.5,\"windDegree\":95,\"windGust\":0,\"precip1\":0},"
                + "{\"time\":\"20260105020000\",\"temp\":3,\"symbol\":2,\"windSpeed\":5,\"precip1\":1},"
                + "{\"time\":\"20260105030000\",\"temp\":2,\"symbol\":3,\"windSpeed\":5,\"windDegree\":100,\"precip3\":1.2},"
                + "{\"time\":\"20260105040000\",\"temp\":2,\"symbol\":3,\"windSpeed\":5,\"windDegree\":100,\"precip3\":1.5},"
                + "{\"time\":\"20260105070000\",\"temp\":2,\"symbol\":60,\"windSpeed\":5,\"windDegree\":100,\"precip3\":0.9}]}");

        // the entry without a wind direction is left out of every list
        assertEquals(List.of("2026-01-05T00:00:00Z", "2026-01-05T01:00:00Z", "2026-01-05T03:00:00Z",
                "2026-01-05T04:00:00Z", "2026-01-05T07:00:00Z"), data.getHourdatatime());
        assertEquals(List.of("2.0", "-2.0", "2.0", "2.0", "2.0"), data.getHourdatatemp());
        assertEquals(List.of("4.0", "6.0", "5.0", "5.0", "5.0"), data.getHourdatawindspeed());
        // a gust counts only when given and above zero
        assertEquals(List.of("8.0"), data.getHourdatawindgust());
        // hourly rain as given; a three-hour amount whole when it opens a window, a third inside one
        assertEquals(List.of("0.5", "0.0", "1.2", "0.5", "0.9"), data.getHourdatarain());
        assertEquals(List.of("1", "2", "3", "3", "60"), data.getHourdatasymbol());
    }

    @Test
    public void moonPhaseSymbolRunsBackwardsInTheSouth() {
        assertEquals("moon_phase_symbol0", Download.getMoonPhaseString(5, false));
        assertEquals("moon_phase_symbol15", Download.getMoonPhaseString(90, false));
        assertEquals("moon_phase_symbol4", Download.getMoonPhaseString(90, true));
        assertEquals("moon_phase_symbol10", Download.getMoonPhaseString(180, false));
        assertEquals("moon_phase_symbol9", Download.getMoonPhaseString(180, true));
        assertEquals("moon_phase_symbol1", Download.getMoonPhaseString(350, true));
    }
}
