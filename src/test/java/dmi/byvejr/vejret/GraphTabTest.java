/*
 * Checks the graph tab, whose WebView page is read back from the last loadDataWithBaseURL call
 * recorded by Robolectric's shadow. The tests pick a postal code, select tab 4 and poll the page
 * until the city's DMI and YR sections appear. They also check the toolbar's search dialog, the
 * sun line with its icon spans, and how Graph.getWindSymbol turns degrees into arrows.
 */
package dmi.byvejr.vejret;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;


import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.graphs.Graph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphTabTest {
    @Test
    public void graphTabFollowsTheShownCityAndOpensTheSearch() {
        DMIbyvejrActivity main = AppHost.startMain();
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 4 is the graph tab; idling lets its fragment be created before the WebView is looked
        // up.
        tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.graphwebview);
        AppHost.idleUntil("the Aarhus graphs", () -> page(web).contains("<h2>Aarhus C</h2>") && page(web).contains("<h3>YR"), 60000);
        assertTrue(page(web).contains("<h3>DMI</h3><div class=\"graph\"><svg"));

        // A new city: the old graphs go at once (clearData), the new ones come with its data.
        AppHost.pickPostalCode(main, "6700", "Esbjerg");
        // This check runs straight after the pick with no idling, so the waiting text must be
        // shown before any data arrives.
        assertTrue(page(web).contains(main.getString(R.string.graph_wait)));
        assertFalse(page(web).contains("Aarhus"));
        AppHost.idleUntil("the Esbjerg graphs", () -> page(web).contains("<h2>Esbjerg</h2>") && page(web).contains("<h3>YR"), 60000);

        // The toolbar's search: the beta warning once, its button opens the city search.
        MaterialToolbar toolbar = main.findViewById(R.id.topAppBar);
        toolbar.getMenu().performIdentifierAction(R.id.action_websearch, 0);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.graph_search_title), shadowOf(warning).getTitle());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GetWorldCityDmi.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(WeatherData.ACTIVITY_GET_WORLD_CITY_DMI, search.requestCode);
        // A second search shows no new dialog: the latest dialog is still the same instance, and
        // the search activity starts directly.
        toolbar.getMenu().performIdentifierAction(R.id.action_websearch, 0);
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertEquals(GetWorldCityDmi.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aMissingYrForecastKeepsTheDmiGraphsAndSaysSo() {
        DMIbyvejrActivity main = AppHost.startMain();
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.graphwebview);
        AppHost.idleUntil("the Aarhus graphs", () -> page(web).contains("<h3>DMI") && page(web).contains("<h3>YR"), 60000);

        // With null as its first argument, refreshGraphs keeps the DMI svg and shows the YR error
        // text in place of the YR graphs.
        main.weatherData.getGraphTabFragment().refreshGraphs(null, "Europe/Copenhagen", "");
        assertTrue(page(web).contains("<h3>DMI</h3><div class=\"graph\"><svg"));
        assertTrue(page(web).contains("<h3>YR</h3><p>" + main.getString(R.string.error_getting_city_yr)));
    }

    @Test
    public void graphTabOpenedAfterTheForecastShowsTheSunLineWithItsIcons() {
        DMIbyvejrActivity main = AppHost.startMain();
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        TextView mainLine = main.findViewById(R.id.sunset);
        AppHost.idleUntil("the main tab's sun line", () -> mainLine.getText().toString().contains(main.getString(R.string.moonset)), 60000);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        AppHost.idleUntil("the graph tab's sun line", () -> main.findViewById(R.id.graphsunset) != null
                && ((TextView) main.findViewById(R.id.graphsunset)).getText().length() > 0, 30000);
        TextView line = main.findViewById(R.id.graphsunset);
        Spanned text = (Spanned) line.getText();
        ImageSpan[] icons = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(5, icons.length); // sunrise, sunset, moonrise, moonset, the moon phase
        // The last span must be a moon phase picture from the app's assets, named with a number.
        assertTrue(icons[4].getSource(), icons[4].getSource().matches("file:///android_asset/moon_phase_symbol\\d+\\.png"));
        for (ImageSpan icon : icons) {
            // The folders and ".png" are stripped from the source, so each span's drawable must
            // come from the drawable resource with that name; getIdentifier returns 0 for an
            // unknown name, which then fails.
            String name = icon.getSource().replaceAll(".*/|\\.png", "");
            assertEquals(name, main.getResources().getIdentifier(name, "drawable", main.getPackageName()),
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void windArrowsPointWhereTheWindBlows() {
        // Each arrow points the way the wind blows, so a wind from the north gives a down arrow.
        assertEquals("\u2193", Graph.getWindSymbol(0.0));     // from north: down
        assertEquals("\u2190", Graph.getWindSymbol(90.0));    // from east: left
        assertEquals("\u2191", Graph.getWindSymbol(180.0));   // from south: up
        assertEquals("\u2192", Graph.getWindSymbol(270.0));   // from west: right
        // 310° lies nearer 315° than 270°, so the arrow is the north-west one.
        assertEquals("\u2198", Graph.getWindSymbol(310.0));   // from north-west: down right
        assertEquals("\u2193", Graph.getWindSymbol(350.0));   // rounds to north
        assertEquals("\u2193", Graph.getWindSymbol(720.0));   // whole turns
        assertEquals("\u2198", Graph.getWindSymbol(-45.0));   // negative degrees
    }

    private static String page(WebView web) {
        // Before any page is loaded this returns "", so the contains checks inside the waits
        // simply stay false.
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(web).getLastLoadDataWithBaseURL();
        return last == null ? "" : last.data;
    }
}
