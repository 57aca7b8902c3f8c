/*
 * Shows a day-by-day forecast summary from two sources, labelled YR and DMI, as stacks of day
 * cards inside a swipe-to-refresh layout. onCreateView inflates the tab and keeps the inflater and
 * container that later inflation relies on. onResume takes the shared WeatherData from the host
 * activity and calls onKindofResume, which either starts a download when new data is flagged or
 * redraws both lists through showYrDayTab. showYrDayTab walks the hourly lists of an XmlCommonData
 * one calendar day at a time and gathers min/max temperature, wind range, rain total, sampled wind
 * directions and symbol codes. It hands each day to addDayView, which builds one card and picks
 * its icon with setIconImage or setIconImageDMI. The instance fields timeZone, first, inflater,
 * container and the static weatherFrag are shared across these calls.
 */
package dmi.byvejr.vejret.extra;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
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
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.data.XmlCommonData;
import dmi.byvejr.vejret.graphs.Graph;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Tab showing the YR and DMI day forecasts
 **/


public class YrDayTab extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the instance whose view was last created; onCreateView assigns it and getWeatherFrag
     * returns it.
     */
    static YrDayTab weatherFrag;
    ImageView favoriteIcon;
    WeatherData weatherData;
    LinearLayout yrLayout, dmiLayout, fiveDayLayout, relativeLayout;
    ViewGroup container;
    LayoutInflater inflater;
    TimeZone timeZone;
    boolean pendingYr = false, pendingDmi = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private int id = 450001000;
    private String country = "DK";
    View placeholderView = null;
    String savedCity = "", timeZoneId = "";
    private long lastUpdatedTime = 0;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
     SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    /**
     * Rounds through a BigDecimal built from the exact binary value, so the result follows HALF_UP
     * on that value. For example, round(1.25, 1) gives 1.3 because 1.25 is exact in binary. A
     * negative places value throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Turns a list of yr symbol codes into one icon: each code adds points to the six counters,
     * then a fixed priority tree picks the drawable. An empty list leaves every counter at zero
     * and ends at sun_rain_1.
     */
    private void setIconImage(ImageView imageview, ArrayList<Integer> list) { //yr symbols
        int maxThunder = 0, maxSnow = 0, maxRain = 0, maxFog = 0, maxSun = 0, maxCloud = 0;
        for (int item : list) {
            // Codes above 100 are folded down by 100, so 101 and 1 score the same way.
            if (item > 100) {
                item = item - 100;
            }
            if (item == 3) {
                maxSun++;
                maxCloud += 2;
            } else if (item == 2) {
                maxCloud++;
                maxSun += 2;
            } else if (item == 4) {
                maxCloud += 2;
            } else if (item == 9) {
                maxRain++;
            } else if (item == 12 || item == 7 || item == 42 || item == 43 || item == 47 || item == 48) {
                maxRain++;
                maxSnow++;
            } else if (item == 13 || item == 49 || item == 50) {
                maxSnow += 2;
            } else if (item == 1) { // clear
                maxSun += 2;
            } else if (item == 5 || item == 40) {//rain sun
                maxRain++;
                maxSun++;
            } else if ((item == 6) || (item >= 24 && item <= 29)) {
                maxThunder++;
                maxSun++;
            } else if ((item == 8) || (item == 44) || (item == 45)) {
                maxSnow++;
                maxSun++;
            } else if (item == 41) {
                maxRain++;
                maxSun++;
            } else if ((item == 11) || (item == 14) || (item >= 20 && item <= 23) || (item >= 30 && item <= 34)) {
                maxThunder++;
            } else if ((item == 15)) {
                maxFog++;
            } else if (item == 10 || item == 46) {
                maxRain += 2;
            }
        }

        // Default kept when no branch overrides it. Trace for [1, 1, 3]: the two 1s give sun 4,
        // and the 3 gives sun 5 and cloud 2. Cloud is above 1, sun is not below 2, and sun-1 = 4
        // is above cloud = 2, so this icon stays.
        int iconId = R.drawable.sun_light_cloud_1;
        // Priority order is thunder, then snow, then fog, then rain, then the cloud/sun balance; a
        // single thunder point outranks everything else in the list.
        if (maxThunder != 0) {
            if (maxSun != 0) {
                iconId = R.drawable.thunder_sun_1;
            } else {
                iconId = R.drawable.thunder_1;
            }
        } else if (maxSnow != 0) {
            if (maxRain != 0) {
                iconId = R.drawable.sleet_1;
            } else {
                if (maxSun != 0) {
                    iconId = R.drawable.snow_sun_1;
                } else {
                    iconId = R.drawable.snow_1;
                }
            }
        } else if (maxFog > 2) { //fog
            iconId = R.drawable.fog_1;
        } else {
            if (maxRain > 0) {
                // Heavy rain needs more than three rain points. For example, two entries that each
                // add 2 give 4.
                if (maxRain > 3 && maxSun != 0) {
                    iconId = R.drawable.heavy_rain_sun_1;
                } else {
                    if (maxSun != 0) {
                        iconId = R.drawable.sun_rain_1;
                    } else {
                        if (maxRain > 3) {
                            iconId = R.drawable.heavy_rain_1;
                        } else {
                            iconId = R.drawable.rain_1;
                        }
                    }
                }
            } else {
                // Two or more cloud points mean cloud when sun is under 2, and sun_cloud_1 when
                // sun does not exceed cloud by more than one.
                if (maxCloud > 1) {
                    if (maxSun < 2) {
                        iconId = R.drawable.cloud_1;
                    } else if ((maxSun - 1) <= maxCloud) {
                        iconId = R.drawable.sun_cloud_1;
                    }
                } else {
                    if (maxSun != 0) {
                        if (maxFog != 0) {
                            iconId = R.drawable.fog_1;
                        } else {
                            if (maxCloud == 0) {
                                iconId = R.drawable.sun_1;
                            }
                        }
                    } else {
                        iconId = R.drawable.sun_rain_1;
                    }
                }
            }
        }
        // Below Lollipop the theme-less Resources.getDrawable is used; from Lollipop on,
        // ResourcesCompat is called with a null theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            imageview.setImageDrawable(this.getResources().getDrawable(iconId));
        else
            imageview.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), iconId, null));
    }

    /**
     * Same scoring idea for DMI codes, which use their own code sets, including negative codes.
     * Every rain, fog and cloud threshold is divided by the division factor set just below.
     */
    private void setIconImageDMI(ImageView imageview, ArrayList<Integer> list) { //dmi icons
        int maxThunder = 0, maxSnow = 0, maxRain = 0, maxFog = 0, maxSun = 0, maxCloud = 0;
        // Lists shorter than 12 symbols halve the thresholds with integer division: 6/2 = 3, 12/2
        // = 6, 2/2 = 1 and 1/2 = 0.
        int division = 1;
        if (list.size() < 12) {
            division = 2;
        }
        for (int item : list) {
            if (item == 3 || item == 103) { // cloudy
                maxCloud += 2;
            } else if (item == 102 || item == 2) { // partial cloudy
                maxCloud += 1;
                maxSun += 1;
            } else if (item == 160 || item == 60) { // drizzle
                maxRain += 1;
            } else
                // snow and rain mixed: -12,-7,-42,-43,-47,-48
                if (item == -12 || item == -7 || item == -42 || item == -43 || item == -47 || item == -48) {
                    maxRain += 1;
                    maxSnow += 1;
                } else {
                    if (item >= 169 && item <= 173 || item >= 69 && item <= 73) { // snow
                        maxSnow += 2;
                    } else {
                        if (item == 101 || item == 1) { // clear
                            maxSun += 2;
                        } else {
                            if (item == -105 || item == 180 || item == 181) { // rain, some sun
                                maxRain += 1;
                                maxSun += 1;
                            } else {
                                if (item == -5 || item == 80 || item == 81) { // rain+sun showers
                                    maxSun += 1;
                                    maxRain += 1;
                                } else {
                                    if (item == -6 || item >= -29 && item <= -24 || item == -106 || (item >= -129 && item <= -124)) { // thunder+sun
                                        maxThunder += 1;
                                        maxSun += 1;
                                    } else {
                                        if (item == 85 || item == -44 || item == -45 || item == 185 || item == -144 || item == -145) { // snow+sun
                                            maxSnow += 1;
                                            maxSun += 1;
                                        } else {
                                            if (item == -41) {
                                                maxRain += 2;
                                            } else {
                                                if (item == -11 || item == -14 || item >= -23 && item <= -20 || item >= -34 && item <= -30) { // thunder
                                                    maxThunder += 1;
                                                } else {
                                                    if (item == -15 || item == 145 || item == 45) {
                                                        maxFog += 1;
                                                    } else if (item == 83 || item == 183 || item == 68 || item == 168) {
                                                        maxSnow += 1;
                                                        maxRain += 1;
                                                    } else if (item == 63 || item == 163) {
                                                        maxRain += 2;
                                                    } else {
                                                        // A code matching no set is only logged and adds no
                                                        // points.
                                                        Log.d("dmi", "symbol is wrong" + item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

        }

        int iconId = R.drawable.sun_light_cloud_1;
        if (maxThunder != 0) {
            // Unlike the yr variant, sun must exceed 1 here before thunder or snow gets the sun
            // icon.
            if (maxSun > 1) {
                iconId = R.drawable.thunder_sun_1;
            } else {
                iconId = R.drawable.thunder_1;
            }
        } else if (maxSnow != 0) {
            if (maxRain != 0) {
                iconId = R.drawable.sleet_1;
            } else {
                if (maxSun > 1) {
                    iconId = R.drawable.snow_sun_1;
                } else {
                    iconId = R.drawable.snow_1;
                }
            }
        } else if (maxFog > 6 / division) { //fog
            iconId = R.drawable.fog_1;
        } else {
            // Rain needs at least 2 points, so one drizzle entry (1 point) falls through to the
            // cloud/sun branch.
            if (maxRain > 1) {
                if (maxRain > 12 / division && maxSun > 1) {
                    iconId = R.drawable.heavy_rain_sun_1;
                } else {
                    if (maxSun > 1) {
                        iconId = R.drawable.sun_rain_1;
                    } else {
                        if (maxRain > 12 / division) {
                            iconId = R.drawable.heavy_rain_1;
                        } else
                            iconId = R.drawable.rain_1;
                    }
                }
            } else {
                // With division 2 any cloud point passes, and the cloud icon needs sun at 0. Trace
                // [3, 2] in a short list: cloud 3 and sun 1; sun is not below 1, and sun-1 = 0 ≤ 3
                // gives sun_cloud_1. In a list of 12 or more, the same points give cloud_1.
                if (maxCloud > 1 / division) {
                    if (maxSun < 2 / division) {
                        iconId = R.drawable.cloud_1;
                    } else if ((maxSun - 1) <= maxCloud) {
                        iconId = R.drawable.sun_cloud_1;
                    }
                } else {
                    if (maxSun > 0) {
                        if (maxFog != 0) {
                            iconId = R.drawable.fog_1;
                        } else {
                            if (maxCloud == 0) {
                                iconId = R.drawable.sun_1;
                            }
                        }
                    } else {
                        // No sun and at most one cloud point, which includes an empty list, gives
                        // the plain cloud drawable.
                        iconId = R.drawable.cloud;
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            imageview.setImageDrawable(this.getResources().getDrawable(iconId));
        else
            imageview.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), iconId, null));
    }

    /**
     * True until the first card has been added; showYrDayTab sets it back to true on each call so
     * that each list's top card has no divider.
     */
    private boolean first = true;

    /**
     * Inflates one day card and appends it to the given layout. Numbers are shown rounded with
     * Math.round, so rain 2.5 shows "3 mm" and wind 3.4–7.6 shows "3-8 m/s". Any exception is
     * caught and printed, so a failing card is dropped while the caller carries on with the next
     * day.
     */
    void addDayView(double minTemp, double maxTemp, String day, double rain, double windmin, double windmax, ArrayList<Double> windArr, ArrayList<Integer> symbolIds, boolean dmi, LinearLayout layout) {
        try {
            View dayView = inflater.inflate(R.layout.day_weather_vertical, container, false);
            TextView tempDayView = (TextView) dayView.findViewById(R.id.tempday);
            TextView tempNightView = (TextView) dayView.findViewById(R.id.tempnight);
            TextView dayNameView = (TextView) dayView.findViewById(R.id.day);
            TextView rainView = (TextView) dayView.findViewById(R.id.rain);
            rainView.setText(Integer.toString((int) Math.round(rain)) + " mm");
            TextView windView = (TextView) dayView.findViewById(R.id.wind);
            ImageView weathericonImageView = (ImageView) dayView.findViewById(R.id.weathericon);
            // Padding is given in dp and converted with dpToPx so the icon inset scales with
            // screen density.
            weathericonImageView.setPadding(dpToPx(9),dpToPx(14),dpToPx(9),dpToPx(14));
            weathericonImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            windView.setText(Integer.toString((int) Math.round(windmin)) + "-" + Integer.toString((int) Math.round(windmax)) + " m/s");
            dayNameView.setText(day);
            tempDayView.setText(Integer.toString((int) Math.round(maxTemp)) + "" +
                    "\u00B0");
            // The colour test uses the unrounded value, so maxTemp -0.4 shows "0°" in blue. The
            // night temperature is never recoloured.
            if (maxTemp<0)
                tempDayView.setTextColor(weatherData.getBlueColor());
            tempNightView.setText(Integer.toString((int) Math.round(minTemp)) + "" +
                    "" + "\u00B0");
            TextView windDirView = (TextView) dayView.findViewById(R.id.winddir);
            String windDirs = "";
            // Each sampled direction becomes one symbol from Graph.getWindSymbol, concatenated in
            // sampling order.
            for (Double item : windArr) {
                windDirs += Graph.getWindSymbol(item);
            }
            windDirView.setText(windDirs);
            // Only the first card after a reset has its divider hidden; later cards keep it.
            if (first) {
                View line = dayView.findViewById(R.id.linedivider);
                line.setVisibility(View.GONE);
                first = false;
            }
            if (dmi) {
                // The dmi flag from the caller selects the icon scorer, because the two sources
                // use different code sets.
                setIconImageDMI(weathericonImageView, symbolIds);
            } else
                setIconImage(weathericonImageView, symbolIds);
            layout.addView(dayView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel. For example, 9
     * dp at density 1.5 is 13.5, which becomes 14 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Builds the empty tab; the day cards are added later by showYrDayTab. An error header is
     * added only when no city is known or the water flag is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = new View(getActivity());
        rootView = inflater.inflate(R.layout.tabyr_weather, container, false);
        yrLayout = rootView.findViewById(R.id.layoutdayyr);
        dmiLayout = rootView.findViewById(R.id.layoutdaydmi);
        fiveDayLayout = rootView.findViewById(R.id.five_dayview);
        relativeLayout = (LinearLayout) rootView.findViewById(R.id.relative_tabyr);
        TextView yr = (TextView) rootView.findViewById(R.id.yrtext);
        TextView dmi = (TextView) rootView.findViewById(R.id.dmitext);
        // The YR label is underlined and bold, and the DMI label is underlined only.
        SpannableString text = new SpannableString("YR");
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        yr.setText(text);
        text = new SpannableString("DMI");
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        dmi.setText(text);
        // The container and inflater are kept for addDayView, showError and showYrDayTab, which
        // inflate outside this method; before this runs they are null and showError draws nothing.
        this.container = container;
        this.inflater = inflater;
        boolean useLocation = true;
        String newCity = WeatherData.getCityOne(getActivity());
        // Restores the saved city and zone id; when weatherData is already set, its time zone
        // replaces the saved one.
        if (savedInstanceState != null) {
            savedCity = savedInstanceState.getString("savedcity");
            timeZoneId = savedInstanceState.getString("timezoneid");
            if (weatherData != null)
                timeZoneId = weatherData.getTimeZone();
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }
        if (weatherData != null) {
            // The location-based city applies only when the main activity exists, getCityLocation
            // reports true and no typed-in number is kept unsaved.
            if (weatherData.getMainActivity() != null && weatherData.getCityLocation(weatherData.getMainActivity()) && !weatherData.isDonotsaveEnteredNumber()) {
                useLocation = true;
            } else {
                useLocation = false;
            }
            if (!useLocation) {
                // A typed-in city clears the water flag; otherwise the first saved city is used
                // and its stored water flag is applied.
                if (weatherData.isDonotsaveEnteredNumber()) {
                    newCity = weatherData.getCity();
                    weatherData.setWater(false);
                } else {
                    newCity = weatherData.getCityOne();
                    weatherData.setWater(weatherData.getCityOneWater());
                }
            }
        }

        weatherFrag = this;
        if (weatherData != null) {
            weatherData.setYrDayTabFragment(this);
        }

        mSwipeRefreshLayout = rootView.findViewById(R.id.refreshtabyr);
        setmSwipeRefreshLayout(mSwipeRefreshLayout);
        getmSwipeRefreshLayout().setOnRefreshListener(this);
        getmSwipeRefreshLayout().setColorSchemeResources(R.color.blue_bright, R.color.blue_dark, R.color.blue_light, android.R.color.darker_gray);
        // Normal path: the layouts stay empty here and are filled by showYrDayTab from onResume.
        if (newCity != null && (weatherData == null || !weatherData.isWater())) {
            return rootView;
        }
        View layout = inflater.inflate(R.layout.day_header, container, false);
        TextView dayNameView = (TextView) layout.findViewById(R.id.day);
        if (weatherData != null && weatherData.isWater())
            dayNameView.setText(R.string.watererror);
        else
            dayNameView.setText(R.string.tab_error);
        dayNameView.setTextSize(12);
        yrLayout.addView(layout);
        return rootView;
    }

    /**
     * If either source has new data flagged, the refresh spinner is shown and a download is
     * started; that path draws nothing here. Otherwise both lists are redrawn from stored data, yr
     * first and then DMI, and the favourite star is refreshed.
     */
    public void onKindofResume() {
        if (weatherData != null) {
            boolean newYrData = XmlCommonData.getNewData(weatherData.getMainActivity().getApplicationContext(), "");
            if (newYrData || XmlCommonData.getNewData(weatherData.getMainActivity().getApplicationContext(), "dmi")) {
                getmSwipeRefreshLayout().setRefreshing(true);
                weatherData.getDownload().showsite(true);

            } else {
                showYrDayTab(false, true);
                showYrDayTab(true, false);
            }
        }
        if (weatherData != null && favoriteIcon != null)
            weatherData.handleFavorite(favoriteIcon, false);
    }

    /**
     * Swipe-to-refresh starts the yr download; the spinner stays on until a later draw or
     * showError turns it off.
     */
    @Override
    public void onRefresh() {
        if (weatherData != null)
            weatherData.getDownload().getYrData();
    }

    /**
     * A missing WeatherData, or one whose base activity is gone, is replaced by the host
     * activity's instance; requireActivity throws when detached, and the cast assumes the host is
     * a DMIbyvejrActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (weatherData == null || weatherData.getBaseActivity() == null) {
            weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
            weatherData.setYrDayTabFragment(this);

        }
        onKindofResume();

    }

    public void destroy() {

    }

    /**
     * Saves the city and zone id that onCreateView reads back from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("savedcity", savedCity);
        outState.putString("timezoneid", timeZoneId);
    }

    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    public void setmSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
    }

    /**
     * Stops the spinner and replaces the yr list with an error header; only the yr layout is
     * touched, and nothing is drawn before onCreateView has stored the inflater.
     */
    public void showError() {
        if (getmSwipeRefreshLayout() != null) {
            getmSwipeRefreshLayout().setRefreshing(false);
        }
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.day_header, container, false);
            TextView dayNameView = (TextView) layout.findViewById(R.id.day);
            dayNameView.setText(R.string.error_getting_city_yr);
            Log.d("Dmi", "internet errro. retry daytab");
            dayNameView.setTextSize(12);

            yrLayout.removeAllViews();
            yrLayout.addView(layout);
        }
    }


     /**
      * Redraws one list: the DMI list when showDmiDay is true, otherwise the yr list. It rebuilds
      * the shared city header and then emits up to five day cards by scanning the hourly
      * timestamps in order. When no usable data is found, it stops the spinner and, for DMI only,
      * shows an error text.
      */
     public void showYrDayTab(boolean showDmiDay, boolean resetShownError) {
        // A detached fragment has no resources or activity, which the inflation and preference
        // reads below need.
        if(!isAdded())
            return;
        first=true;
         LinearLayout layout = yrLayout;
         if (showDmiDay) {
             Log.d("dmi","draw dmi");
             layout=dmiLayout;
         }else
             Log.d("dmi","draw yr");
         if (layout!=null)
         layout.removeAllViews();
         // The city header area is shared by both lists and is cleared on every call, so only the
         // header from the latest draw remains.
         if (relativeLayout != null)
         relativeLayout.removeAllViews();
         if (weatherData !=null){
             timeZoneId =weatherData.getTimeZone();
             timeZone = TimeZone.getTimeZone(timeZoneId);
         }

         XmlCommonData data = null;
         if (!showDmiDay) {
             // yr data is read from the store with an empty key and is discarded when it holds no
             // hourly temperatures.
             data = new XmlCommonData(null, "");
             Log.d("dmi","yrday was null yrtab");
             if(weatherData==null||weatherData.getMainActivity()==null)
             return;
             data.setContext(weatherData.getMainActivity());
             if(data.getHourdatatemp().size()==0) {
                 Log.d("dmi","arraylist was null");
                 data=null;
             }
         }
         String result = "";
        if (showDmiDay){
            result=  weatherData.getNewDmiData();
            try {
                // A "timezone" field in the DMI JSON overrides the zone taken from weatherData; if
                // parsing fails, the earlier zone is kept.
                JSONObject timezone=  new JSONObject(result);
                timeZone = TimeZone.getTimeZone(timezone.getString("timezone"));
            } catch (Exception e) {
            }
            if(weatherData==null||weatherData.getMainActivity()==null)
                return;
             result=  weatherData.getNewDmiData();
            // An empty DMI string leaves data null, which leads to the error branch at the end.
            if (result.length() > 0) {
                 data = new XmlCommonData(weatherData.getMainActivity(), "dmi");
                 data.parseDmiData(result);
             }
             if(data!=null&& data.getHourdatatemp().size()==0) {
                 Log.d("dmi","arraylist was null");
                 data=null;
             }
         }
        if (data != null) {
            if (getmSwipeRefreshLayout()!=null)
                getmSwipeRefreshLayout().setRefreshing(false);
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                View headerView = inflater.inflate(R.layout.day_header, container, false);
                favoriteIcon = headerView.findViewById(R.id.favorite);
                // A tap marks the star selected at once, then lets handleFavorite apply the change
                // with true; the call after the listener only syncs the star's state.
                favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        YrDayTab.this.favoriteIcon.setImageResource(R.drawable.ic_menu_star_selected);
                        if (weatherData != null)
                            weatherData.handleFavorite(favoriteIcon, true);
                    }
                });
                weatherData.handleFavorite(favoriteIcon, false);
                TextView dayNameView = (TextView) headerView.findViewById(R.id.day);
                dayNameView.setPadding(0, 0, 0, 0);
                // The city starts from the "postnummer" preference and is then replaced by the
                // typed-in city or by the "city_one_name" preference.
                String city = prefs.getString("postnummer", null);
                if (weatherData != null) {
                    if (weatherData.isDonotsaveEnteredNumber()) {
                        city = weatherData.getCity();
                        weatherData.setWater(false);
                    } else {
                        weatherData.getCityOne();
                        city = prefs.getString("city_one_name", null);
                        weatherData.setWater(weatherData.getCityOneWater());
                    }
                }

                String numbercity = prefs.getString("city_one", null);

                // Header rules: a city equal to the saved number shows the saved name; a
                // 4-character city is shown as is, for example "8000"; any other value that parses
                // as an integer, such as "12345", shows no header; and a non-numeric value such as
                // a town name is shown as text.
                if (city != null && numbercity != null && city.contentEquals(numbercity)) {
                    dayNameView.setText(prefs.getString("city_one_name", null));
                    // generateViewId needs API 17, hence the TargetApi on newViewId.
                    headerView.setId(newViewId());
                    favoriteIcon.setVisibility(View.VISIBLE);
                    relativeLayout.addView(headerView);
                } else if (city != null && city.length() == 4) {
                    dayNameView.setText(city);
                    headerView.setId(newViewId());
                    favoriteIcon.setVisibility(View.VISIBLE);
                    relativeLayout.addView(headerView);
                } else {
                    if (city != null) {
                        try {
                            Integer.parseInt(city);
                            //city is a number, no header is shown
                        } catch (Exception ee) {
                            dayNameView.setText(city);
                            headerView.setId(newViewId());
                            favoriteIcon.setVisibility(View.VISIBLE);
                            relativeLayout.addView(headerView);
                        }
                    }
                }
                // The scan clock starts at the epoch. In the usual case the first pass sees a
                // different day at index 0, which only moves currentTime onto the first entry's
                // date without drawing a card.
                Calendar currentTime = Calendar.getInstance();
                if (timeZone != null) {
                    currentTime = new GregorianCalendar(timeZone);
                }

                currentTime.setTime(new Date(0));


                // DMI timestamps are parsed in the device's default zone (set in the loop), while
                // yr timestamps are parsed as UTC and then read in the forecast zone.
                SimpleDateFormat timedataFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                if (!showDmiDay)
                    timedataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                List<String> temperatures = data.getHourdatatemp(); // temp
                List<String> timestamp = data.getHourdatatime();
                List<String> windspeed = data.getHourdatawindspeed();
                List<String> windDirection = data.getHourdatawinddir();
                List<String> rain = data.getHourdatarain();
                List<String> sixHourDatatime = data.getSixhourdatatime();
                List<String> sixHourDatasymbol = data.getSixHourdatasymbol();
                List<String> hourdataSymbol = data.getHourdatasymbol();
                try {
                    int addedDays = 0;
                    int i = 0;
                    boolean changeSixHour = false;
                    // one pass of the outer loop per shown day
                    while (true) {
                        // Per-day accumulators are reset at the start of each outer pass;
                        // addedDays counts the passes.
                        double maxTemp = -Double.MAX_VALUE;
                        double maxWindSpeed = Double.MIN_VALUE;
                        double rainThisDay = 0;
                        ArrayList<Double> windList = new ArrayList<>();
                        ArrayList<Integer> symbol = new ArrayList<>();
                        addedDays++;
                        double minTemp = Double.MAX_VALUE;
                        String firstTime = null;
                        double minwindSpeed = Double.MAX_VALUE;
                        boolean symbolsAdded = false;
                        while (true) {
                            Calendar pDate;
                            // The final timestamp is never read as an entry; reaching it flushes
                            // the day in progress, using currentTime as pDate, and then ends the
                            // method.
                            if (i < timestamp.size() - 1) {
                                String time = timestamp.get(i);
                                if (showDmiDay)
                                    timedataFormat.setTimeZone(TimeZone.getDefault());
                                Date parse = timedataFormat.parse(time);
                                pDate = Calendar.getInstance();
                                if (!showDmiDay)
                                    pDate = new GregorianCalendar(timeZone);
                                pDate.setTime(parse);
                                // skip entries lying an hour or more before the current day
                                if (currentTime.getTimeInMillis() >= pDate.getTimeInMillis() + 3600000) {
                                    i++;
                                    continue;
                                }
                                // The day label comes from the first entry counted in this pass,
                                // not from currentTime.
                                if (firstTime == null)
                                    firstTime = timestamp.get(i);
                                // Days are matched by day of month only.
                                if (currentTime.get(Calendar.DAY_OF_MONTH) == pDate.get(Calendar.DAY_OF_MONTH)) {
                                    // Symbols are gathered once per day: from the six-hour list
                                    // when it has entries, otherwise for DMI from the hourly
                                    // symbols. For yr with no six-hour times, every same-day entry
                                    // is passed over without being counted.
                                    if (!symbolsAdded) {
                                        if (sixHourDatatime.size() == 0) {
                                            if (!showDmiDay) {
                                                i++;
                                                continue;
                                            }
                                            for (int x = 0; x < timestamp.size(); x++) {
                                                Date symbolDate = timedataFormat.parse(timestamp.get(x));
                                                Calendar temp = Calendar.getInstance();
                                                temp.setTime(symbolDate);
                                                // The size check keeps x inside the symbol list when
                                                // it is shorter than the timestamp list.
                                                if (temp.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH) && hourdataSymbol.size() > x) {
                                                    symbol.add(Integer.parseInt(hourdataSymbol.get(x)));
                                                }
                                            }
                                        } else {
                                            for (int x = 0; x < sixHourDatatime.size(); x++) {
                                                Date symbolDate = timedataFormat.parse(sixHourDatatime.get(x));
                                                Calendar temp = Calendar.getInstance();
                                                if (!showDmiDay)
                                                    temp = new GregorianCalendar(timeZone);
                                                temp.setTime(symbolDate);
                                                if (temp.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH) && sixHourDatasymbol.size() > x) {
                                                    symbol.add(Integer.parseInt(sixHourDatasymbol.get(x)));
                                                }
                                            }
                                        }
                                        symbolsAdded = true;
                                    }
                                    // A parse failure skips the rest of this entry's values
                                    // silently; the rain value is read one index ahead of the
                                    // temperature.
                                    try {
                                        double temp = Double.parseDouble(temperatures.get(i));
                                        if (temp < minTemp)
                                            minTemp = temp;
                                        if (temp > maxTemp)
                                            maxTemp = temp;
                                        double wind = Double.parseDouble(windspeed.get(i));
                                        if (wind < minwindSpeed)
                                            minwindSpeed = wind;
                                        if (wind > maxWindSpeed)
                                            maxWindSpeed = wind;
                                        rainThisDay += Double.parseDouble(rain.get(i + 1));
                                    } catch (Exception e) {
                                    }
                                    // The first entry starts at -10, and since -9 never equals an
                                    // hour of the day, it always counts as a gap.
                                    int previousHour = -10;
                                    if (i > 0) {
                                        Date previousDate = timedataFormat.parse(timestamp.get(i - 1));
                                        Calendar previous = Calendar.getInstance();
                                        if (!showDmiDay)
                                            previous = new GregorianCalendar(timeZone);
                                        previous.setTime(previousDate);
                                        previousHour = previous.get(Calendar.HOUR_OF_DAY);
                                    }
                                    int newHour = pDate.get(Calendar.HOUR_OF_DAY);
                                    // true when this entry does not directly follow the previous hour
                                    boolean hourGap;
                                    // Consecutive hours are not a gap: 5 to 6 or 23 to 0. A jump
                                    // such as 6 to 12 is a gap.
                                    if ((previousHour == 23 && newHour == 0)
                                            || (previousHour + 1) == newHour) {
                                        hourGap = false;
                                    } else {
                                        hourGap = true;
                                    }
                                    // Toggles on each counted entry; DMI uses it to take only
                                    // every other gap entry.
                                    changeSixHour = !changeSixHour;
                                    // yr samples a direction at each gap entry and at hours 3, 9,
                                    // 15 and 21. DMI samples at those hours for consecutive
                                    // entries, and on alternate gap entries. A full DMI day from
                                    // 00 to 23 gives four arrows.
                                    if (!showDmiDay) {
                                        if ((hourGap || newHour == 3 || newHour == 9 || newHour == 15 || newHour == 21)
                                                && windDirection.size() > i) {
                                            windList.add(Double.parseDouble(windDirection.get(i)));
                                        }
                                    } else if ((hourGap && changeSixHour
                                            || !hourGap && (newHour == 3 || newHour == 9 || newHour == 15 || newHour == 21))
                                            && windDirection.size() > i) {
                                        windList.add(Double.parseDouble(windDirection.get(i)));
                                    }
                                    i++;
                                    continue;
                                }
                                // a new day starts here
                                if (i == 0) {
                                    i++;
                                    addedDays--;
                                } else {
                                    i--;
                                }
                            } else {
                                pDate = currentTime;
                            }
                            // A card is drawn only for a counted pass that saw at least one entry
                            // and did not stop at index 0.
                            if (firstTime != null && addedDays != 0 && i != 0) {
                                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                                        Locale.getDefault());
                                if (!showDmiDay)
                                    dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // The "E" pattern gives the short weekday name in the device
                                // locale; for yr it is formatted in the forecast zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());
                                Date parse = dayFormat.parse(firstTime);
                                if (!showDmiDay)
                                    sdf.setTimeZone(timeZone);
                                String day = sdf.format(parse);
                                if (minwindSpeed != -1.0)
                                    addDayView(minTemp,maxTemp,day,rainThisDay,minwindSpeed,maxWindSpeed,windList,symbol,showDmiDay,layout);
                            } else if (i == 0) {
                                addedDays = 0;
                            }
                            // Scanning continues while entries remain and fewer than five counted
                            // passes have run, so at most five cards are drawn, each pass starting
                            // from the date that ended the previous one.
                            if (i < timestamp.size() - 1 && addedDays < 5) {
                                currentTime = pDate;
                                break;
                            }
                            // Leaving here ends the whole method, not only the inner loop.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without data the spinner is stopped; the DMI list gets an error text, while the yr
            // list stays empty after being cleared above.
            if (getmSwipeRefreshLayout()!=null)

                getmSwipeRefreshLayout().setRefreshing(false);
            if (inflater != null && showDmiDay) {
                TextView text = new TextView(getContext());
                text.setText(R.string.error_with_internet);
                text.setPadding(dpToPx(20),0,dpToPx(20),0);
                Log.d("Dmi", "internet errro. retry daytab");
                text.setTextSize(12);
                if (layout != null)
                    layout.addView(text);
            }
        }
    }

    /**
     * Gets the Frag
     *
     * @return the weatherFrag
     */
    public static YrDayTab getWeatherFrag() {
        return weatherFrag;
    }

    /**
     * Each header gets a fresh id from View.generateViewId, which gives values that do not collide
     * with resource ids.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int newViewId() {
        return View.generateViewId();
    }

}
