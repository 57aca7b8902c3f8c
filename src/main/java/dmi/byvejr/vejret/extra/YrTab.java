/*
 * Shows an hourly forecast as rows grouped by local day, inside a pull-to-refresh container.
 * onCreateView keeps the inflater, parent and row container, and later rendering needs them.
 * onResume gets the shared WeatherData from the hosting activity and calls onKindofResume. That
 * method either starts a download with the spinner on, or builds an XmlCommonData from stored data
 * and passes it to showYrTab. showYrTab clears the container, adds a city header with a favorite
 * star, splits the hour lists into one XmlCommonData per local day, and calls addDayForecast for
 * each. Each call appends a day header and one row per hour.
 */
package dmi.byvejr.vejret.extra;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.Utils;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.data.XmlCommonData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the refresh listener, so a pull calls onRefresh. The static currentInstance
 * lets other code reach the fragment whose view was created last.
 */
public class YrTab extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    boolean refreshPending = false;
    boolean dataLoaded = false;
    /**
     * Shared app state. It is set through setWeatherData, or taken from the hosting activity in
     * onResume. addDayForecast and the favorite handling dereference it without checks.
     */
    WeatherData weatherData;
    /**
     * Zone used to turn UTC timestamps into local hours and local day boundaries. showYrTab
     * refreshes it from weatherData before each render, and onCreateView restores it from the
     * saved id.
     */
    TimeZone timeZone;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private int id = 450001000;
    private String country = "DK";
    ViewGroup parentGroup;
    LinearLayout rowContainer;
    /**
     * Set in onCreateView, so it holds the fragment whose view was inflated most recently. It is
     * null until the first view is created.
     */
    static YrTab currentInstance;
    LayoutInflater inflater;
    /**
     * Both header views are reassigned on every addDayForecast call, so after a render they hold
     * the last day's views.
     */
    View hourHeaderView = null;
    View dayHeaderView = null;

    /**
     * Hour-row height in pixels. onCreateView replaces the default with 50dp rounded, for example
     * 50 × 2.0 + 0.5 = 100 px at density 2.0.
     */
    private int pixels = 50;
    /**
     * Thickness of the grey divider above each hour row. onCreateView sets it to 1dp, which is 2
     * px at density 2.0.
     */
    private int pixelsview = 2;
    ImageView favoriteIcon;
    /**
     * Both values are written in onSaveInstanceState and read back in onCreateView. If weatherData
     * is already present, the timeZoneId from it wins over the saved one.
     */
    String savedCity = "";
    String timeZoneId = "";
    private int retries = 0;
    private long lastUpdatedTime = 0;

    /**
     * Pattern has no zone, so addDayForecast sets the forecast zone before each use, and the text
     * shows the local clock time.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The Z in the pattern is a literal, not a zone field, so the zone must be set to UTC before
     * parsing. Otherwise the default zone would shift every timestamp.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    //double conversions
    public static double round(double value, int places) {
        // Only zero or a positive number of places is accepted; a negative count throws before any
        // rounding.
        if (places < 0) throw new IllegalArgumentException();
        // The BigDecimal takes the exact binary value of the double. So a value stored slightly
        // below a half, such as 2.675 (really 2.67499…), rounds down to 2.67 at two places.
        BigDecimal bd = new BigDecimal(value);
        // HALF_UP rounds ties away from zero: round(-3.25, 1) gives -3.3, and round(4.05, 0) gives
        // 4.0.
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Maps a numeric symbol string and a day/night flag to a drawable id. It returns -1 when
     * nothing matches, and the caller then leaves the icon empty.
     */
    private int getIconImage(ImageView iconView, String symbol, boolean night) {
        int symbolid;
        try {
            // A null or non-numeric symbol prints a stack trace and yields -1, so the row shows no
            // icon instead of failing.
            symbolid = Integer.parseInt(symbol);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // Symbols above 100 share the icon of their base symbol
        if (symbolid > 100) symbolid -= 100;

        // Checks run top to bottom and the first match wins. For example, "103" at night becomes 3
        // and gives cloud_moon_1, while "101" by day becomes 1 and gives sun_1.
        if (symbolid == 3 && night)
        {
            return R.drawable.cloud_moon_1;
        }
        else if (symbolid == 3 && !night)
        {
            return R.drawable.sun_cloud_1;
        }
        else if (symbolid == 2 && night)
        {
            return R.drawable.cloud_moon_1;
        }
        else if (symbolid == 2 && !night)
        {
            return R.drawable.sun_light_cloud_1;
        }
        else if (symbolid == 4)
        {
            return R.drawable.cloud_1;
        }
        else if (symbolid == 9 || symbolid == 46)
        {
            // The values 9 and 46 get the same plain rain icon whether it is night or day.
            return R.drawable.rain_1;
        }
        else if (symbolid == 12 || symbolid == 7 || symbolid == 42 || symbolid == 43 || symbolid == 47 || symbolid == 48)
        {
            return R.drawable.sleet_1;
        }
        else if (symbolid == 13 || symbolid == 49 || symbolid == 50)
        {
            return R.drawable.snow_1;
        }
        else if (symbolid == 1 && night)
        {
            return R.drawable.moon_1;
        }
        else if (symbolid == 1 && !night)
        {
            return R.drawable.sun_1;
        }
        else if ((symbolid == 5 || symbolid == 40) && night)
        {
            return R.drawable.moon_rain_1;
        }
        else if ((symbolid == 5 || symbolid == 40) && !night)
        {
            return R.drawable.sun_rain_1;
        }
        // rainandthunder
        else if ((symbolid == 6 || (symbolid >= 24 && symbolid <= 29)) && !night)
        {
            // The values 6 and 24 to 29 use a sun or moon variant. The values 11, 14, 20 to 23 and
            // 30 to 34 further down share one icon for both day and night.
            return R.drawable.thunder_sun_1;
        }
        else if ((symbolid == 6 || (symbolid >= 24 && symbolid <= 29)) && night)
        {
            return R.drawable.thunder_moon_1;
        }
        else if ((symbolid == 8 || symbolid == 44 || symbolid == 45) && !night)
        {
            return R.drawable.snow_sun_1;
        }
        else if ((symbolid == 8 || symbolid == 44 || symbolid == 45) && night)
        {
            return R.drawable.sun_snow_moon_1;
        }
        else if (symbolid == 41 && night)
        {
            return R.drawable.moon_heavy_rain_1;
        }
        else if (symbolid == 11 || symbolid == 14 || (symbolid >= 20 && symbolid <= 23) || (symbolid >= 30 && symbolid <= 34))
        {
            return R.drawable.thunder_1;
        }
        else if (symbolid == 15)
        {
            return R.drawable.fog_1;
        }
        else if (symbolid == 41 && !night)
        {
            return R.drawable.heavy_rain_sun_1;
        }
        else if (symbolid == 10)
        {
            return R.drawable.heavy_rain_1;
        }
        // Unlisted values, such as 0 (the caller's default) or 17, give no icon.
        return -1;
    }

    /**
     * Appends one day block: a day header, an optional UV and min/max line, a column header, and
     * then one row per entry in the hour time list. It needs inflater, parentGroup, rowContainer
     * and weatherData to be set. A failure stops the rest of the day, but rows already added stay
     * visible.
     */
    void addDayForecast(XmlCommonData data, String day, String uvindex) {
        try {
            // The extremes start beyond any real reading, so the first parsed temperature replaces
            // both. If no temperature parses, the line shows these start values.
            double minTemp = Integer.MAX_VALUE;
            double maxTemp = Integer.MIN_VALUE;

            hourHeaderView = inflater.inflate(R.layout.hour_header_yr, parentGroup, false);
            dayHeaderView = inflater.inflate(R.layout.day_header, parentGroup, false);
            TextView rowDay = (TextView) dayHeaderView.findViewById(R.id.day);
            rowDay.setText(day);
            rowContainer.addView(dayHeaderView);
            // uvindex must not be null. showYrTab passes an empty string, so this block runs only
            // for callers that supply a UV value.
            if (uvindex.length()>0) {
                View uvHeaderView = inflater.inflate(R.layout.day_header, parentGroup, false);
                TextView rowDayUV = (TextView) uvHeaderView.findViewById(R.id.day);
                rowDayUV.setTextSize(12);
                String cmin = getString(R.string.mintemp);
                String cmax = getString(R.string.maxtemp);
                String cdegree = getString(R.string.degree);
                String uvs = getString(R.string.uv);
                for (int i = 0; i < data.getHourdatatemp().size(); i++) {
                    String temper = data.getHourdatatemp().get(i);
                    double temphour;
                    try {
                        // Unparsable entries are skipped, so only numeric hours count toward the
                        // minimum and maximum.
                        temphour = Double.parseDouble(temper);
                        if (temphour < minTemp)
                            minTemp = temphour;
                        if (temphour > maxTemp)
                            maxTemp = temphour;
                    }
                    catch (Exception e) {
                        
                    }
                }
                rowDayUV.setText(uvs + ": " + uvindex + " " +  cmin + " " + minTemp * 100.0 / 100.0 + cdegree + " " + cmax + " " + maxTemp * 100.0 / 100.0 + cdegree);
                rowContainer.addView(uvHeaderView);

            }
            // The column header goes after the day header and the optional UV line, so the column
            // labels sit directly above the hour rows.
            rowContainer.addView(hourHeaderView);
            List<String> hourDataSymbol = data.getHourdatasymbol();
            // Theme colors are resolved once per day and reused for every row. White and black are
            // used when the attributes cannot be resolved.
            int color = Utils.getColorByThemeAttr(weatherData.getMainActivity(),R.attr.bgColor,  android.R.color.white);
            int textColor = Utils.getColorByThemeAttr(weatherData.getMainActivity(),R.attr.textColor,  android.R.color.black);
            String symbol;
            // The time list sets the row count. The temperature list is read at the same index
            // without a guard, so a shorter list throws and ends this day's rows.
            for (int i = 0; i < data.getHourdatatime().size(); i++) {
                final long timeinmillis = System.currentTimeMillis();


                // Each hour is a vertical cell: a divider pixelsview tall on top of a horizontal
                // row pixels tall.
                LinearLayout cell = new LinearLayout(weatherData.getMainActivity());
                cell.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                cell.setLayoutParams(cellLayoutParams);
                View view = new View(weatherData.getMainActivity());
                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, pixelsview);
                view.setBackgroundColor(Color.rgb(187,187,187));
                view.setLayoutParams(mLayoutParams);
                cell.addView(view);

                LinearLayout row = new LinearLayout(weatherData.getMainActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,pixels);
                // Children use width 0 with weights, so each column's width is a share of the row:
                // hour 0.15, icon 0.15, temperature 0.20, rain 0.15, humidity 0.10, wind 0.30.
                row.setWeightSum(1);
                row.setLayoutParams(rowLayoutParams);

                LinearLayout celldegree = new LinearLayout(weatherData.getMainActivity());
                celldegree.setOrientation(LinearLayout.VERTICAL);
                celldegree.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,(float)0.20));
                celldegree.setGravity(Gravity.CENTER);

                TextView rowDatahour = new TextView(weatherData.getMainActivity());
                LinearLayout.LayoutParams rowData1Params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.15);
                rowData1Params.gravity = Gravity.CENTER;
                rowDatahour.setLayoutParams(rowData1Params);
                rowDatahour.setGravity(Gravity.CENTER);
                rowDatahour.setTextSize(12);
                rowDatahour.setPadding(0, 0, 3, 0);
                rowDatahour.setTextColor(textColor);

                //amountrain
                TextView rowRain = new TextView(weatherData.getMainActivity());
                rowRain.setGravity(Gravity.CENTER);
                rowRain.setTextSize(12);
                rowRain.setPadding(0, 0, 3, 0);
                rowRain.setTextColor(textColor);
                LinearLayout.LayoutParams rowDataRainParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.15);
                rowRain.setLayoutParams(rowDataRainParams);

                //degree
                TextView rowDatadegree = new TextView(weatherData.getMainActivity());
                rowDatadegree.setGravity(Gravity.CENTER);
                rowDatadegree.setTextSize(12);
                rowDatadegree.setPadding(0, 0, 3, 0);
                rowDatadegree.setTextColor(textColor);
                rowDatadegree.setTypeface(rowDatadegree.getTypeface(), Typeface.BOLD);

                // The felt-temperature label uses an explicit SP unit. Its color depends on the
                // sign of the value and is set further down.
                TextView rowDataFealDegree = new TextView(weatherData.getMainActivity());
                rowDataFealDegree.setGravity(Gravity.CENTER);
                rowDataFealDegree.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                rowDataFealDegree.setPadding(0, 0, 3, 0);

                //wind
                TextView rowDatawind= new TextView(weatherData.getMainActivity());
                rowDatawind.setGravity(Gravity.CENTER);
                rowDatawind.setTextSize(12);
                rowDatawind.setPadding(0, 0, 3, 0);
                rowDatawind.setTextColor(textColor);
                LinearLayout.LayoutParams rowDataWindParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.30);
                rowDatawind.setLayoutParams(rowDataWindParams);

                //humidity
                TextView rowDataHumidity = new TextView(weatherData.getMainActivity());
                rowDataHumidity.setGravity(Gravity.CENTER);
                rowDataHumidity.setTextSize(12);
                rowDataHumidity.setPadding(0, 0, 3, 0);
                rowDataHumidity.setTextColor(textColor);
                LinearLayout.LayoutParams rowDataHumidityParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.10);
                rowDataHumidity.setLayoutParams(rowDataHumidityParams);


                // Defaults to "0" when the symbol list is shorter. getIconImage has no match for
                // 0, so such rows show no icon.
                symbol = "0";
                try {
                    symbol = hourDataSymbol.get(i);
                }
                catch (Exception e) {

                }
                // The cast truncates toward zero: "12.9" shows as 12 and "-0.7" as 0. So a
                // slightly negative reading gets the non-positive blue color.
                int temphour = (int) Double.parseDouble(data.getHourdatatemp().get(i));
                String timehour = data.getHourdatatime().get(i);
                isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = isoDateFormat.parse(timehour);

                // The calendar is in the forecast zone, so HOUR_OF_DAY is local time. For example,
                // 13:00 UTC in a zone two hours ahead reads as 15.
                final Calendar calendar = new GregorianCalendar(timeZone);
                calendar.setTime(date);

                timeFormat.setTimeZone(timeZone);
                String timehourstr = timeFormat.format(calendar.getTime());
                boolean isnight = false;
                if (weatherData != null) {
                    // Sunrise and sunset are epoch millis, compared by local hour only. With a
                    // sunrise hour of 5 and a sunset hour of 21, hours 22 to 23 and 0 to 5 count
                    // as night, while 6 and 21 count as day.
                    Date datesunset = new Date(weatherData.getSunset());
                    Calendar sunsettime = Calendar.getInstance();
                    sunsettime.setTime(datesunset);

                    Date datesunrise = new Date(weatherData.getSunrise());
                    Calendar sunrisetime = Calendar.getInstance();
                    sunrisetime.setTime(datesunrise);
                    // getInstance starts in the default zone. Setting the weatherData zone
                    // afterwards makes HOUR_OF_DAY read in that zone.
                    sunrisetime.setTimeZone(TimeZone.getTimeZone(weatherData.getTimeZone()));
                    sunsettime.setTimeZone(TimeZone.getTimeZone(weatherData.getTimeZone()));

                    if (calendar.get(Calendar.HOUR_OF_DAY) > sunsettime.get(Calendar.HOUR_OF_DAY) || calendar.get(Calendar.HOUR_OF_DAY) <= sunrisetime.get(Calendar.HOUR_OF_DAY))
                        isnight = true;
                }

                ImageView iconView = new ImageView(weatherData.getMainActivity());
                // Padding shrinks the icon inside its cell: 9dp left and right, and 14dp top and
                // bottom.
                iconView.setPadding(dpToPx(9), dpToPx(14), dpToPx(9), dpToPx(14));
                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.15);

                int iconRes = getIconImage(iconView, symbol,isnight);
                // Nothing is set when the id is -1. The else belongs to the SDK check, not the -1
                // check, so it runs only for a valid id on Lollipop or later, using
                // ResourcesCompat without a theme.
                if (iconRes != -1) if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {iconView.setImageDrawable(getResources().getDrawable(iconRes));}
                else{iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconRes, null));}
                iconView.setLayoutParams(imageViewLayoutParams);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String rain = "";
                try{
                    // A missing rain value leaves an empty string. Parsing it later fails, and the
                    // rain column is hidden.
                    rain = data.getHourdatarain().get(i);
                }
                catch (Exception e) {

                }
                String humidity = "";
                try{
                    // Decimals are truncated, so "81.6" becomes "81". If parsing fails, the raw
                    // string, or "" when the entry is missing, is shown with " %".
                    humidity = data.getHourdataHumidity().get(i);
                    Double humi = Double.valueOf(Double.parseDouble(humidity));
                    humidity = Integer.toString(humi.intValue());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                String windspeed = "";
                try{
                    windspeed = data.getHourdatawindspeed().get(i);
                }
                catch (Exception e) {

                }
                double directionwind = 0;
                try{
                    // A missing or unparsable direction stays 0, which is shown as north.
                    directionwind =  Double.parseDouble(data.getHourdatawinddir().get(i));
                }
                catch (Exception e) {

                }
                String windgust = "-";
                try{
                    // The value is truncated to whole units, so "7.8" shows as 7. If the value
                    // exists but will not parse, the raw string is kept; if the list has no entry,
                    // "-" remains.
                    windgust = data.getHourdatawindgust().get(i);
                    windgust = Integer.toString((int) Double.parseDouble(data.getHourdatawindgust().get(i)));
                }
                catch (Exception e) {

                }
                // Felt temperature starts as the truncated reading and changes only when wind is
                // strong enough for the wind-chill formula.
                double fealTemperature = temphour;

                // Wind chill applies only above 1.2 m/s. An empty or non-numeric wind speed throws
                // here, so the catch shows the plain temperature and "--" for felt temperature.
                try{
                    // add feltdegree
                    if (Double.parseDouble(windspeed) > 1.2)
                        fealTemperature = WeatherData.getWindChill(temphour, Double.parseDouble(windspeed));
                    rowDataFealDegree.setText(round(fealTemperature, 1) + getString(R.string.degree));
                    rowDatadegree.setText(Integer.toString(temphour)+getString(R.string.degree));
                    // Values above zero get red and zero or below get blue. The same rule is
                    // applied to the main temperature after this block.
                    if (fealTemperature > 0)
                        rowDataFealDegree.setTextColor(weatherData.getRedColor());
                    else
                        rowDataFealDegree.setTextColor(weatherData.getBlueColor());
                }
                catch (Exception e) {
                    rowDatadegree.setText(Integer.toString(temphour)+getString(R.string.degree));
                    rowDataFealDegree.setText("--"+getString(R.string.degree));
                }
                if (temphour > 0) {
                    rowDatadegree.setTextColor(weatherData.getRedColor());
                } else {
                    rowDatadegree.setTextColor(weatherData.getBlueColor());
                }
                rowDatahour.setText(timehourstr);
                rowDataHumidity.setText(humidity+" %");
                celldegree.addView(rowDatadegree);
                celldegree.addView(rowDataFealDegree);
                // -1000 marks an unparsable amount. It is below the threshold, so the rain text is
                // hidden.
                Double liquid = -1000.0;
                try{
                    liquid = Double.valueOf(rain);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Amounts above 0.001 are shown, for example "0.2 mm", while "0.0" is hidden.
                // INVISIBLE keeps the column's width, so the columns in every row stay aligned.
                if (liquid > 0.001) {
                    rowRain.setText(rain+" mm");
                    // Dark mode uses a fixed lighter blue instead of the theme's blue.
                    if (WeatherData.getDarkmode(weatherData.getBaseActivity())) {
                        rowRain.setTextColor(Color.rgb(0,162,232));
                    } else {
                        rowRain.setTextColor(weatherData.getBlueColor());
                    }
                    rowRain.setVisibility(View.VISIBLE);
                } else {
                    rowRain.setVisibility(View.INVISIBLE);
                }
                String windDirectionText = "";
                // Eight 45° sectors centered on the compass points, with north wrapping past 360:
                // 350 gives north, 30 gives north-east, and 200 gives south. Negative values fall
                // into north. Only NaN fails every test and reaches "-".
                if (directionwind >= 337.5 || directionwind < 22.5) {
                    windDirectionText = getString(R.string.north_short);
                } else if (directionwind >= 22.5 && directionwind < 67.5) {
                    windDirectionText = getString(R.string.north_east);
                } else if (directionwind >= 67.5 && directionwind < 112.5) {
                    windDirectionText = getString(R.string.east);
                } else if (directionwind >= 112.5 && directionwind < 157.5) {
                    windDirectionText = getString(R.string.south_east);
                } else if (directionwind >= 157.5 && directionwind < 202.5) {
                    windDirectionText = getString(R.string.south);
                } else if (directionwind >= 202.5 && directionwind < 247.5) {
                    windDirectionText = getString(R.string.south_west);
                } else if (directionwind >= 247.5 && directionwind < 292.5) {
                    windDirectionText = getString(R.string.west);
                } else if (directionwind >= 292.5 && directionwind < 337.5) {
                    windDirectionText = getString(R.string.north_west);
                } else {
                    windDirectionText = "-";
                }

                // Two lines in one cell: speed and direction on the first, and gust on the second.
                rowDatawind.setText(windspeed + " m/s " + windDirectionText + "\n" + windgust + " m/s ");
                rowDatahour.setBackgroundColor(color);
                iconView.setBackgroundColor(color);
                celldegree.setBackgroundColor(color);
                rowRain.setBackgroundColor(color);
                rowDatawind.setBackgroundColor(color);
                rowDatahour.setTextColor(textColor);
                rowDatawind.setTextColor(textColor);
                row.addView(rowDatahour);
                row.addView(iconView);
                row.addView(celldegree);
                row.addView(rowRain);
                row.addView(rowDataHumidity);
                row.addView(rowDatawind);

                // Each row gets a newly generated id, so ids never repeat between days or renders.
                row.setId(newViewId());
                row.setBackgroundColor(color);
                cell.setBackgroundColor(color);
                cell.addView(row);
                // Cells are appended in list order, so rows appear in the order of the time list.
                rowContainer.addView(cell);

            }
        } catch (Exception e) {
            // Any failure, such as a bad timestamp, ends this day's rows. Earlier rows and earlier
            // days stay visible.
            e.printStackTrace();
        }
    }

    /**
     * Rounds dp times density to the nearest pixel: 9dp at density 2.625 is 23.625, which gives
     * 24.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Inflates the layout and keeps the inflater, parent and row container for later rendering. It
     * sizes rows for the screen density, restores saved zone data, picks the city, wires
     * pull-to-refresh, and shows an error line when there is no city or the water flag is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        View rootView = new View(getActivity());
        rootView = inflater.inflate(R.layout.tab2, parent, false);
        rowContainer = rootView.findViewById(R.id.layout);
        parentGroup = parent;
        this.inflater = inflater;

        final float scale = getContext().getResources().getDisplayMetrics().density;
        pixels = (int) (50 * scale + 0.5f);
        pixelsview = (int) (1 * scale + 0.5f);
        // weatherData's zone overrides the saved id when the fragment already has the shared
        // state.
        if (savedInstanceState != null) {
            savedCity = savedInstanceState.getString("savedcity");
            timeZoneId = savedInstanceState.getString("timezoneid");
            if(weatherData!=null) timeZoneId = weatherData.getTimeZone();
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }

        String city = null;
        // The stored first city is the default. It is kept when location is in use, and it is
        // replaced only when weatherData exists and location is not used.
        city = WeatherData.getCityOne(getActivity());
        if (weatherData != null) {
            boolean useLocation = false;
            if (weatherData.getMainActivity() != null) {
                if (weatherData.getCityLocation(weatherData.getMainActivity()) && !weatherData.isDonotsaveEnteredNumber()) {
                    useLocation = true;
                }
            }
            if (!useLocation) {
                // In entered-number mode, the entered city is used and the water flag is cleared.
                // Otherwise the first city and its own water flag are used.
                if (weatherData.isDonotsaveEnteredNumber()) {
                    city = weatherData.getCity();
                    weatherData.setWater(false);
                } else {
                    city = weatherData.getCityOne();
                    weatherData.setWater(weatherData.getCityOneWater());
                }
            }
        }
        setmSwipeRefreshLayout((SwipeRefreshLayout) rootView.findViewById(R.id.refreshtab));
        getmSwipeRefreshLayout().setOnRefreshListener(this);
        getmSwipeRefreshLayout().setColorSchemeResources(R.color.blue_bright, R.color.blue_dark, R.color.blue_light, android.R.color.darker_gray);

        // Set before any rendering, so getWeatherFrag returns this instance as soon as its view
        // exists.
        currentInstance = this;

        if (weatherData != null) weatherData.setYrTabFragment(this);

        // The error header is added on top of the empty layout, and the text shows the reason. The
        // water message takes priority over the missing-city message.
        if (city == null || (weatherData != null && weatherData.isWater())) {
            View errorHeaderView = inflater.inflate(R.layout.day_header, parent, false);
            TextView rowDayError = (TextView) errorHeaderView.findViewById(R.id.day);
            if (weatherData != null && weatherData.isWater()) {
                rowDayError.setText(R.string.watererror);
            } else {
                rowDayError.setText(R.string.tab_error);
            }
            rowDayError.setTextSize(12);
            rowContainer.addView(errorHeaderView);
        }

        return rootView;
    }

    /**
     * Decides between downloading and rendering stored data. When getNewData reports new data is
     * needed, or the stored temperature list is empty, the spinner starts and showsite(true)
     * downloads. Otherwise the stored data is rendered at once. Afterwards the favorite icon state
     * is refreshed if an icon is known.
     */
    public void onKindofResume() {
        if (weatherData != null) {
            if (XmlCommonData.getNewData(weatherData.getMainActivity().getApplicationContext(), "")) {
                getmSwipeRefreshLayout().setRefreshing(true);
                weatherData.getDownload().showsite(true);
            } else {
                // Built without a context and then given one, so its lists come from stored data
                // rather than a new download.
                XmlCommonData yrdat = new XmlCommonData(null, "");
                yrdat.setContext(weatherData.getMainActivity());
                if (yrdat.getHourdatatemp().size() == 0) {
                    Log.d("dmi", "yrday was null yrtab3");
                    getmSwipeRefreshLayout().setRefreshing(true);
                    weatherData.getDownload().showsite(true);
                } else {
                    Log.d("dmi", "yrday was null yrtab4");
                    showYrTab(yrdat, true);
                }
            }
        }
        if (weatherData != null && favoriteIcon != null) weatherData.handleFavorite(favoriteIcon, false);
    }

    @Override
    public void onRefresh() {
        // Pulling down asks the download object for fresh data. Without weatherData the pull does
        // nothing.
        if (weatherData != null) weatherData.getDownload().getYrData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (weatherData == null) {
            // The cast assumes the host is DMIbyvejrActivity; any other host throws
            // ClassCastException. This runs only when setWeatherData was not called earlier.
            weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
            weatherData.setYrTabFragment(this);
        }
        onKindofResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreateView reads back when it gets a saved state.
        outState.putString("savedcity", savedCity);
        outState.putString("timezoneid", timeZoneId);
    }

    /**
     * Stops the spinner and replaces all content with one error line. It needs the inflater and
     * row container from onCreateView.
     */
    public void showError() {
        if (getmSwipeRefreshLayout() != null) {
            getmSwipeRefreshLayout().setRefreshing(false);
        }

        View row = inflater.inflate(R.layout.day_header, parentGroup, false);
        final TextView txtDay = (TextView) row.findViewById(R.id.day);
        txtDay.setText(R.string.error_getting_city_yr);
        txtDay.setTextSize(12);
        rowContainer.removeAllViews();
        rowContainer.addView(row);
    }

    /**
     * Renders the full forecast from xmlfile. The guard stops the spinner and returns when the
     * fragment is detached or its view and shared state are not ready, so later steps can use them
     * directly.
     */
    public void showYrTab(final XmlCommonData xmlfile, Boolean daygot) {
        if(!isAdded() || weatherData == null ||inflater == null || weatherData.getBaseActivity() ==null) {
            if (getmSwipeRefreshLayout() != null) {
                getmSwipeRefreshLayout().setRefreshing(false);
            }
            return;
        }
        // The zone is refreshed on each render, so a changed location also changes the local hours
        // and day boundaries.
        timeZoneId = weatherData.getTimeZone();
        timeZone = TimeZone.getTimeZone(timeZoneId);
        final long timeinmillis = System.currentTimeMillis();

        // A null file appends an error line without clearing, so rows from an earlier render stay
        // above it.
        if (xmlfile == null) {
            View row = inflater.inflate(R.layout.day_header, parentGroup, false);
            final TextView txtDay = (TextView) row.findViewById(R.id.day);
            txtDay.setText(R.string.error_getting_city_yr);
            txtDay.setTextSize(12);
            rowContainer.addView(row);
        } else {
            if (rowContainer != null) rowContainer.removeAllViews();
            try {
                String cityname;
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                View row = inflater.inflate(R.layout.day_header, parentGroup, false);
                TextView txtDay = row.findViewById(R.id.day);
                String cityenteredbyuser = "";
                // The entered postal number is the default name. When weatherData exists, the mode
                // below overrides it.
                cityenteredbyuser = prefs.getString("postnummer", null);
                cityname = cityenteredbyuser;
                final ImageView favorite = row.findViewById(R.id.favorite);
                // The star turns selected right away, and then handleFavorite runs with true.
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favorite.setImageResource(R.drawable.ic_menu_star_selected);
                        if(weatherData != null ) {
                            weatherData.handleFavorite(favorite, true);
                        }
                    }
                });
                weatherData.handleFavorite(favorite, false);
                if (weatherData != null) {
                    if (weatherData.isDonotsaveEnteredNumber()) {
                        cityname = weatherData.getCity();
                        weatherData.setWater(false);
                    } else {
                        weatherData.getCityOne();
                        cityname = prefs.getString("city_one_name", null);
                        weatherData.setWater(weatherData.getCityOneWater());
                    }
                }
                String cityOne = prefs.getString("city_one", null);
                weatherData.handleFavorite(favorite, false);
                // The header is shown when the name equals the stored first-city key, when it has
                // exactly 4 characters, or when it is not a number. So "8000" and "Riverside" get
                // a header, while "12345" gets none.
                if (cityname != null && cityOne != null && cityname.contentEquals(cityOne)) {
                    txtDay.setText(prefs.getString("city_one_name", null));
                    row.setId(newViewId());
                    favorite.setVisibility(View.VISIBLE);
                    rowContainer.addView(row);
                } else if (cityname != null && cityname.length() == 4) {
                    txtDay.setText(cityname);
                    row.setId(newViewId());
                    favorite.setVisibility(View.VISIBLE);
                    rowContainer.addView(row);
                } else {
                    if (cityname != null) {
                        try {
                            Integer.parseInt(cityname);
                        } catch (Exception e) {
                            txtDay.setText(cityname);
                            row.setId(newViewId());
                            favorite.setVisibility(View.VISIBLE);
                            rowContainer.addView(row);
                        }
                    }
                }
                Calendar today = Calendar.getInstance();
                // today starts at the current time in the forecast zone, and it is later moved to
                // the first hour of each new day.
                if (timeZone != null)
                    today = new GregorianCalendar(timeZone);
                List<String> hourDataSymbol = null;
                List<String> hourDatatemp = null;
                List<String> hourDatatime = null;
                List<String> hourDataWindSpeed = null;
                List<String> hourDataWindDir = null;
                List<String> hourDataRain = null;
                List<String> hourDataWindGust = null;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat simpleDateFormatHeaderUtc = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
                simpleDateFormatHeaderUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    hourDataSymbol = xmlfile.getHourdatasymbol();
                    hourDatatemp = xmlfile.getHourdatatemp();
                    hourDatatime = xmlfile.getHourdatatime();
                    hourDataWindSpeed = xmlfile.getHourdatawindspeed();
                    hourDataWindDir = xmlfile.getHourdatawinddir();
                    hourDataRain = xmlfile.getHourdatarain();
                    hourDataWindGust = xmlfile.getHourdatawindgust();
                    Log.d("dmi", "datatime" + hourDatatime.size());
                    Log.d("dmi", "datatemp" + hourDatatemp.size());
                    // l is the read position in the full hour lists. It is shared across passes,
                    // so each day continues where the previous one stopped.
                    int l = 0;
                    // Each outer pass fills dayData with one local day's hours and then
                    // renders it. With an empty or one-entry list, the inner loop never runs and
                    // the outer loop ends after the first pass.
                    while (true) {
                        // A fresh container for each pass, filled only through the setters below.
                        // A day that collects nothing is not rendered.
                        XmlCommonData dayData = new XmlCommonData(weatherData.getMainActivity(), "");
                        // Collect the upcoming hours of one day, then show them as one block
                        while (l < xmlfile.getHourdatatime().size() - 1) {
                            String datetocomparestring = xmlfile.getHourdatatime().get(l);
                            Date datetocompare = simpleDateFormat.parse(datetocomparestring);
                            GregorianCalendar gc = new GregorianCalendar(timeZone);
                            datetocompare.setTime(datetocompare.getTime());
                            gc.setTime(datetocompare);
                            // An entry counts as over once an hour past its start has passed. At
                            // 14:20, a 13:00 entry is skipped, while a 14:00 entry is kept.
                            if (today.getTimeInMillis() >= (gc.getTimeInMillis() + 3600000L)) {
                                l++;
                                continue;
                            }
                            // At a date change, today moves to the new day and l steps back one.
                            // On the next pass that previous entry is skipped by the check above,
                            // because it ended no later than the new day's start when entries are
                            // at least an hour apart. At l == 0 the index stays, so it never goes
                            // to -1 and the first entry starts the new day.
                            if (today.get(Calendar.DATE) != gc.get(Calendar.DATE)) {
                                if (l > 0) {
                                    l--;
                                }
                                today = gc;
                                break;
                            }
                            // Temperature, time and wind come from entry l, but rain and symbol
                            // come from the next entry. A missing rain value becomes "0" and a
                            // missing gust becomes "-".
                            dayData.setHourdatatemp(hourDatatemp.get(l));
                            dayData.setHourdatatime(hourDatatime.get(l));
                            dayData.setHourdatawindspeed(hourDataWindSpeed.get(l));
                            dayData.setHourdatawinddir(hourDataWindDir.get(l));
                            try {
                                dayData.setHourdatarain(hourDataRain.get(l + 1));
                            } catch (Exception e) {
                                dayData.setHourdatarain("0");
                            }
                            try {
                                dayData.setHourdatawindgust(hourDataWindGust.get(l));
                            } catch (Exception e) {
                                dayData.setHourdatawindgust("-");
                            }

                            try {
                                // A missing symbol is left out. Such entries can only be at the
                                // end, so addDayForecast falls back to symbol 0 for the last rows.
                                dayData.setHourdatasymbol(hourDataSymbol.get(l + 1));
                            } catch (Exception e) {

                            }
                            l++;
                        }
                        if (dayData.getHourdatatime().size() > 0 && dayData.getRealHourdatatime().size() > 0) {
                            // The day label comes from the first collected hour's UTC timestamp,
                            // shown in the forecast zone. It gives the weekday, day number, short
                            // month and year in the default locale.
                            String datestring = dayData.getHourdatatime().get(0);
                            SimpleDateFormat simpleDateFormatCompare = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                            simpleDateFormatCompare.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat simpleDateFormatHeaderCompare = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
                            Date headerDate = simpleDateFormatCompare.parse(datestring);
                            GregorianCalendar headerCalendar = new GregorianCalendar(timeZone);
                            headerCalendar.setTime(headerDate);
                            simpleDateFormatHeaderCompare.setTimeZone(timeZone);
                            // An empty UV index means addDayForecast adds no UV or min/max line
                            // for this day.
                            addDayForecast(dayData, simpleDateFormatHeaderCompare.format(headerCalendar.getTime()), "");
                        }
                        // Ends when the read position reaches the last entry. Otherwise the next
                        // pass starts the following day.
                        if (l >= xmlfile.getHourdatatime().size() - 1) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The spinner stops on every path that gets past the guard, including a null file and
        // failed parsing.
        if (getmSwipeRefreshLayout() != null) {
            getmSwipeRefreshLayout().setRefreshing(false);
        }
    }

    private void getcitydata() {
        return;
    }

    /**
     * Returns the fragment whose view was created last, or null before any view was created.
     */
    public static YrTab getWeatherFrag() {
        return currentInstance;
    }

    /**
     * generateViewId returns ids that are unique in the process and do not clash with resource
     * ids; it needs API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int newViewId() {
        return View.generateViewId();
    }

    /**
     * If this is set before onResume, the fragment keeps this object and does not take the
     * activity's field.
     */
    public void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void resume() {

    }

    public void pause() {

    }

    public void destroy() {

    }

    public void loadAd() {

    }

    /**
     * This is null until onCreateView runs, which is why showError and showYrTab check it before
     * stopping the spinner.
     */
    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setmSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
    }
}
