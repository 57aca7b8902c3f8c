/*
 * Renders the graph tab as an html page of hand-built SVG in a WebView, from two forecast sources
 * held as XmlCommonData. Data arrives through setDMIData and refreshGraphs or is reloaded in
 * onKindofResume, and every change ends in drawPage, which picks either a message or the graphs
 * and hands the html to load; the page is rebuilt from scratch each time. section lays each source
 * out in fixed pixel bands: it maps temperatures with tempY, scales rain bars to the largest
 * amount and labels every third entry. The fragment also shows a separate sun and moon line in a
 * TextView and passes ad and refresh calls on to WeatherData.
 */
package dmi.byvejr.vejret.graphs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.Download;
import dmi.byvejr.vejret.GetWorldCityDmi;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.Utils;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.data.XmlCommonData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graph tab (DMI_YR). It draws the DMI forecast handed to setDMIData and the yr forecast handed
 * to refreshGraphs as one page of inline SVG graphs (temperature, wind arrows, precipitation) in its
 * WebView. The page is built here and loads nothing from outside.
 */
public class Graph extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static so other classes can reach the tab without holding a reference; set in onCreateView
     * and null until the first view is made.
     */
    static Graph weatherFrag;

    /**
     * True from a page load request until GraphPageLoadClient sees the page finished.
     */
    boolean loading = false;

    /**
     * Set by setWeatherData or taken from the activity in onResume; most methods return early
     * while it is null.
     */
    WeatherData weatherData;
    private WebView webView;
    private TextView sunsetView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Null when no DMI forecast with temperatures has been parsed; drawPage then leaves out the
     * DMI section.
     */
    private XmlCommonData dmiData;
    private XmlCommonData yrData;
    /**
     * True only after refreshGraphs received null, so drawPage shows the yr error text instead of
     * waiting.
     */
    private boolean yrFailed = false;
    /**
     * The zone in which yr's UTC times are shown as hours and days.
     */
    private TimeZone yrZone = TimeZone.getDefault();
    private String city = "";
    /**
     * Html shown under the city name; set by refreshGraphs.
     */
    private String note = "";
    /**
     * The last sun line, kept so that onCreateView can show it on a view made after the line
     * arrived.
     */
    private String sunsetText;

    // Horizontal step per forecast entry and the vertical bands of the graph, in CSS pixels.
    private static final int STEP = 18, LEFT = 34, TEMP_TOP = 34, TEMP_BOTTOM = 124;
    /**
     * Rain bars fill RAIN_TOP to RAIN_BOTTOM, 58 px; wind arrows and speeds sit between the bands
     * at y 146 and 160, and hour labels at HEIGHT - 6 = 246.
     */
    private static final int RAIN_TOP = 172, RAIN_BOTTOM = 230, HEIGHT = 252;

    public Graph() {
    }

    public static Graph getWeatherFrag() {
        return weatherFrag;
    }

    /**
     * Shows the search warning until it has been accepted once; its button opens the city search.
     * Afterwards the search opens directly.
     */
    public static void openSearch(WeatherData weatherData) {
        if (weatherData.getSearchCityWarnBeta()) {
            // Started from the main activity, so the picked city comes back in its
            // onActivityResult under ACTIVITY_GET_WORLD_CITY_DMI.
            Intent intent = new Intent(weatherData.getMainActivity(), GetWorldCityDmi.class);
            weatherData.getMainActivity().startActivityForResult(intent, WeatherData.ACTIVITY_GET_WORLD_CITY_DMI);
            return;
        }
        GraphSearchCityClickListener listener = new GraphSearchCityClickListener();
        listener.weatherData = weatherData;
        new AlertDialog.Builder(weatherData.getMainActivity())
                .setTitle(R.string.graph_search_title)
                .setMessage(R.string.graph_search_text)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * The arrow points where the wind blows to: wind from north (0 degrees) gives a down arrow,
     * wind from west (270) a right arrow.
     */
    public static String getWindSymbol(Double degrees) {
        final String[] arrows = {"\u2193", "\u2199", "\u2190", "\u2196", "\u2191", "\u2197", "\u2192", "\u2198"};
        // Normalizing to 0..360 first makes negative degrees work, e.g. -45 gives 315 and index 7;
        // rounding can reach 8 (350 / 45 = 7.8), which % 8 wraps back to the north entry, index 0.
        return arrows[(int) Math.round(((degrees % 360) + 360) % 360 / 45.0) % 8];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.graph, container, false);
        sunsetView = v.findViewById(R.id.graphsunset);
        webView = v.findViewById(R.id.graphwebview);
        // GraphPageLoadClient gets this fragment so it can clear loading when a page finishes.
        webView.setWebViewClient(new GraphPageLoadClient(this));
        mSwipeRefreshLayout = v.findViewById(R.id.graphrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_bright, R.color.blue_dark, R.color.blue_light, android.R.color.darker_gray);
        // Holds the latest created instance for getWeatherFrag.
        weatherFrag = this;
        // Registers with weatherData when that was set before the view existed.
        if (weatherData != null)
            weatherData.setGraphTabFragment(this);
        if (sunsetText != null)
            updateSunsetview(sunsetText);
        // Draws whatever data arrived before the view; with none, drawPage shows the waiting
        // message.
        drawPage();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing weatherData, or one without a base activity, is replaced by the hosting
        // activity's, so the fragment keeps working after it is recreated.
        if (weatherData == null || weatherData.getBaseActivity() == null) {
            weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
            weatherData.setGraphTabFragment(this);
        }
        onKindofResume();
    }

    /**
     * Starts a download when there is no DMI data or it is older than an hour; otherwise the page
     * is redrawn, from the stored DMI and yr data when it holds none yet.
     */
    public void onKindofResume() {
        // The WebView is resumed before the data checks, so this happens even when the method
        // returns early.
        if (webView != null)
            webView.onResume();
        if (weatherData == null || weatherData.getMainActivity() == null)
            return;
        if (weatherData.getNewDmiData().length() == 0 || XmlCommonData.getNewData(weatherData.getMainActivity().getApplicationContext(), "dmi")) {
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(true);
            weatherData.getDownload().showsite(true);
            return;
        }
        if (yrData == null) {
            // An XmlCommonData made without a response and given the context is used only when it
            // has temperatures; otherwise yrData stays null and the yr section waits for
            // refreshGraphs.
            XmlCommonData stored = new XmlCommonData(null, "");
            stored.setContext(weatherData.getMainActivity());
            if (stored.getHourdatatemp().size() > 0) {
                yrData = stored;
                yrZone = TimeZone.getTimeZone(weatherData.getTimeZone());
            }
        }
        // The sun line that Download pushed before this tab existed is asked for again.
        if (sunsetText == null)
            Download.calculateSunsetNew(-1, weatherData);
        // DMI data that is already parsed is just redrawn; the JSON is parsed again only when none
        // is held.
        if (dmiData != null) {
            drawPage();
            return;
        }
        try {
            // A stored string that is not valid JSON leaves the page as it was and is only logged.
            setDMIData(new JSONObject(weatherData.getNewDmiData()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onkindofPause() {
        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onRefresh() {
        if (weatherData != null)
            weatherData.getDownload().showsite(true);
    }

    /**
     * The DMI forecast (the llj JSON) of the shown city.
     */
    public void setDMIData(JSONObject json) {
        city = json.optString("city", "");
        // Cleared first, so a reply that parses to no temperatures removes the previous forecast
        // instead of showing it under the new city name.
        dmiData = null;
        if (weatherData != null && weatherData.getMainActivity() != null) {
            XmlCommonData data = new XmlCommonData(weatherData.getMainActivity(), "dmi");
            data.parseDmiData(json.toString());
            if (data.getHourdatatemp().size() > 0)
                dmiData = data;
        }
        drawPage();
    }

    /**
     * The yr forecast; null when it could not be fetched. Its times are UTC and are shown in
     * timeZone.
     */
    public void refreshGraphs(XmlCommonData xmlData, String timeZone, String note) {
        yrData = xmlData;
        // e.g. refreshGraphs(null, zone, note) sets yrFailed, and drawPage shows the yr error text
        // while still drawing the DMI section.
        yrFailed = xmlData == null;
        // An unknown zone id makes getTimeZone return GMT.
        yrZone = TimeZone.getTimeZone(timeZone);
        this.note = note;
        drawPage();
    }

    /**
     * Forgets the shown forecast and shows the waiting message until new data arrives.
     */
    public void clearData() {
        dmiData = null;
        yrData = null;
        yrFailed = false;
        city = "";
        // isAdded guards getString, which needs an attached fragment.
        if (webView != null && isAdded())
            showMessage(getString(R.string.graph_wait));
    }

    /**
     * The html line of sun and moon times. Download also calls this from a worker thread, so the
     * view is set on the UI thread.
     */
    public void updateSunsetview(final String text) {
        // Stored before the checks, so a text that arrives while there is no view is shown later
        // by onCreateView.
        sunsetText = text;
        Activity activity = getActivity();
        if (activity == null || sunsetView == null)
            return;
        activity.runOnUiThread(() -> {
            // Checked again inside the post, because the view or the attachment can go away before
            // the post runs.
            if (sunsetView != null && getContext() != null) {
                sunsetView.setText(Html.fromHtml(text, imageGetter, null));
                sunsetView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The icons named in the sun line (sunrise, sunset, moonrise, moonset, and the moon phase as
     * file:///android_asset/moon_phase_symbolN.png) are drawables of the same name.
     */
    private final Html.ImageGetter imageGetter = source -> {
        if (getContext() == null)
            return null;
        String name = source.substring(source.lastIndexOf('/') + 1).replace(".png", "");
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        // An unknown name returns null, so Html gets no drawable for that icon.
        if (id == 0)
            return null;
        Drawable d = ResourcesCompat.getDrawable(getResources(), id, null);
        // Icons are 20 dp square, e.g. 40 px at density 2.
        int size = Math.round(20 * getResources().getDisplayMetrics().density);
        d.setBounds(0, 0, size, size);
        return d;
    };

    void drawPage() {
        // Nothing is drawn before onCreateView, after destroy or while detached, since load and
        // getString need an attached view.
        if (webView == null || weatherData == null || !isAdded())
            return;
        if (weatherData.isWater()) {
            showMessage(getString(R.string.watererror));
            return;
        }
        // Waits until DMI or yr data exists or yr has failed.
        if (dmiData == null && yrData == null && !yrFailed) {
            showMessage(getString(R.string.graph_wait));
            return;
        }
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
        StringBuilder body = new StringBuilder();
        if (city.length() > 0)
            body.append("<h2>").append(TextUtils.htmlEncode(city)).append("</h2>");
        if (note != null && note.length() > 0)
            body.append("<p>").append(note).append("</p>");
        body.append("<p><span style=\"color:").append(hex(weatherData.getRedColor())).append("\">")
                .append(getString(R.string.temperature)).append(" (\u00B0C)</span> &middot; ")
                .append(getString(R.string.wind)).append(" (m/s) &middot; <span style=\"color:")
                .append(hex(weatherData.getBlueColor())).append("\">").append(getString(R.string.precip))
                .append(" (mm)</span></p>");
        // DMI times are parsed and shown in the device zone; yr times are parsed as UTC and shown
        // in yrZone, with rain shifted by one entry.
        if (dmiData != null)
            body.append(section("DMI", dmiData, TimeZone.getDefault(), TimeZone.getDefault(), 0));
        if (yrData != null)
            body.append(section("YR", yrData, TimeZone.getTimeZone("UTC"), yrZone, 1));
        else if (yrFailed)
            body.append("<h3>YR</h3><p>").append(getString(R.string.error_getting_city_yr)).append("</p>");
        load(body.toString());
    }

    /**
     * One source's graphs, one column per forecast entry. DMI times are local clock times; yr
     * times are UTC, and yr keeps each entry's rain with the following entry.
     */
    private String section(String title, XmlCommonData data, TimeZone parseZone, TimeZone showZone, int rainOffset) {
        List<String> times = data.getHourdatatime();
        List<String> temps = data.getHourdatatemp();
        List<String> rains = data.getHourdatarain();
        List<String> speeds = data.getHourdatawindspeed();
        List<String> dirs = data.getHourdatawinddir();
        // Entries beyond the shorter of the time and temperature lists are not drawn; the rain,
        // wind and direction lists are read through value, so a shorter list gives NaN instead of
        // an exception.
        int n = Math.min(times.size(), temps.size());
        // The 'Z' is matched literally, so the zone set below decides how the clock time is read.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        parseFormat.setTimeZone(parseZone);
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
        hourFormat.setTimeZone(showZone);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d/M", Locale.getDefault());
        dayFormat.setTimeZone(showZone);
        // maxRain starts at 1.0, so light rain is drawn against a 1 mm scale instead of filling
        // the band.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, maxRain = 1.0;
        for (int i = 0; i < n; i++) {
            double t = value(temps, i);
            if (!Double.isNaN(t)) {
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
            // With yr's offset of 1, the last entry reads past the end of the list and gets NaN,
            // which fails both comparisons and adds no bar.
            double r = value(rains, i + rainOffset);
            if (r > maxRain)
                maxRain = r;
        }
        // With no usable temperature (n zero or all NaN), min stays above max; a range of 0 to 1
        // gives a valid scale.
        if (min > max) {
            min = 0;
            max = 1;
        }
        // A flat or nearly flat series is widened to 1 degree so tempY never divides by zero, e.g.
        // all 5 gives a range of 5 to 6.
        if (max - min < 1)
            max = min + 1;
        // e.g. 48 entries give 34 + 864 + 10 = 908 px; the graph div scrolls sideways when it is
        // wider than the screen.
        int width = LEFT + n * STEP + 10;
        String red = hex(weatherData.getRedColor()), blue = hex(weatherData.getBlueColor());
        StringBuilder svg = new StringBuilder();
        svg.append("<h3>").append(title).append("</h3><div class=\"graph\"><svg width=\"").append(width)
                .append("\" height=\"").append(HEIGHT).append("\">");
        text(svg, LEFT / 2, TEMP_TOP + 4, Math.round(max) + "\u00B0");
        text(svg, LEFT / 2, TEMP_BOTTOM + 4, Math.round(min) + "\u00B0");
        text(svg, LEFT / 2, RAIN_TOP + 4, String.format(Locale.getDefault(), "%.1f", maxRain));
        text(svg, LEFT / 2, RAIN_BOTTOM, "mm");
        line(svg, LEFT, RAIN_BOTTOM, width, RAIN_BOTTOM, "");
        // The dashed zero line is drawn only when the range crosses zero.
        if (min < 0 && max > 0)
            line(svg, LEFT, tempY(0, min, max), width, tempY(0, min, max), " stroke-dasharray=\"4\"");
        StringBuilder points = new StringBuilder();
        String lastDay = "";
        for (int i = 0; i < n; i++) {
            // x is the centre of column i, e.g. i = 2 gives 34 + 36 + 9 = 79.
            int x = LEFT + i * STEP + STEP / 2;
            Date date;
            try {
                date = parseFormat.parse(times.get(i));
            } catch (Exception e) {
                // An unparsable time skips the whole column, but later columns still take their x
                // from i, which leaves a gap.
                continue;
            }
            String day = dayFormat.format(date);
            // A new day draws a separator at the column's left edge and its label at y 12.
            if (!day.equals(lastDay)) {
                line(svg, x - STEP / 2, 16, x - STEP / 2, RAIN_BOTTOM, "");
                svg.append("<text x=\"").append(x - STEP / 2 + 2).append("\" y=\"12\" font-weight=\"bold\">").append(day).append("</text>");
                lastDay = day;
            }
            double t = value(temps, i);
            if (!Double.isNaN(t)) {
                int y = tempY(t, min, max);
                points.append(x).append(',').append(y).append(' ');
                // Labels go on every third entry only, so they do not overlap at 18 px per column.
                if (i % 3 == 0)
                    text(svg, x, y - 5, Math.round(t) + "\u00B0");
            }
            double r = value(rains, i + rainOffset);
            if (r > 0) {
                // e.g. 0.4 mm against maxRain 1.0 gives round(0.4 * 58) = 23 px, from y 207 to
                // 230; any positive amount gets at least 1 px.
                int h = Math.max(1, (int) Math.round(r / maxRain * (RAIN_BOTTOM - RAIN_TOP)));
                svg.append("<rect x=\"").append(x - STEP / 2 + 3).append("\" y=\"").append(RAIN_BOTTOM - h).append("\" width=\"")
                        .append(STEP - 6).append("\" height=\"").append(h).append("\" fill=\"").append(blue).append("\"/>");
            }
            if (i % 3 == 0) {
                double dir = value(dirs, i);
                if (!Double.isNaN(dir))
                    svg.append("<text x=\"").append(x).append("\" y=\"146\" text-anchor=\"middle\" class=\"arrow\">")
                            .append(getWindSymbol(dir)).append("</text>");
                double speed = value(speeds, i);
                if (!Double.isNaN(speed))
                    text(svg, x, 160, Long.toString(Math.round(speed)));
                text(svg, x, HEIGHT - 6, hourFormat.format(date));
            }
        }
        // The polyline joins only the points that have a temperature, so a missing value is
        // bridged by a straight segment.
        svg.append("<polyline points=\"").append(points).append("\" fill=\"none\" stroke=\"").append(red)
                .append("\" stroke-width=\"2\"/></svg></div>");
        return svg.toString();
    }

    private static int tempY(double t, double min, double max) {
        // Maps min to TEMP_BOTTOM (124) and max to TEMP_TOP (34); with min 2 and max 12, a
        // temperature of 7 gives 124 - 0.5 * 90 = 79.
        return (int) Math.round(TEMP_BOTTOM - (t - min) / (max - min) * (TEMP_BOTTOM - TEMP_TOP));
    }

    private static void line(StringBuilder svg, int x1, int y1, int x2, int y2, String extra) {
        svg.append("<line x1=\"").append(x1).append("\" y1=\"").append(y1).append("\" x2=\"").append(x2)
                .append("\" y2=\"").append(y2).append("\" stroke=\"#bbbbbb\"").append(extra).append("/>");
    }

    private static void text(StringBuilder svg, int x, int y, String s) {
        svg.append("<text x=\"").append(x).append("\" y=\"").append(y).append("\" text-anchor=\"middle\">").append(s).append("</text>");
    }

    /**
     * NaN when the entry is missing or not a number.
     */
    private static double value(List<String> list, int i) {
        try {
            return Double.parseDouble(list.get(i));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String hex(int color) {
        // Drops the alpha byte, e.g. 0xFFFF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private void showMessage(String message) {
        load("<p>" + TextUtils.htmlEncode(message) + "</p>");
    }

    private void load(String body) {
        // Page colors follow the theme attributes, with white and black passed as the fallbacks.
        String bg = hex(Utils.getColorByThemeAttr(requireContext(), R.attr.bgColor, Color.WHITE));
        String fg = hex(Utils.getColorByThemeAttr(requireContext(), R.attr.textColor, Color.BLACK));
        String html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><style>"
                + "body{background:" + bg + ";color:" + fg + ";font-family:sans-serif;font-size:13px;margin:6px}"
                + "h2{font-size:16px;margin:4px 0}h3{font-size:14px;margin:10px 0 2px}.graph{overflow-x:auto}"
                + "svg text{fill:" + fg + ";font-size:10px}svg text.arrow{font-size:14px}</style></head><body>"
                + body + "</body></html>";
        loading = true;
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void showAd() {
        if (weatherData != null)
            weatherData.getAds().showAd(null);
    }

    public void hideAd() {
        if (weatherData != null)
            weatherData.getAds().hideAd();
    }

    public void destroy() {
        if (webView != null) {
            // The WebView is nulled after destroy, so drawPage and onKindofResume skip it from
            // then on.
            webView.destroy();
            webView = null;
        }
    }

    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }
}
