/*
 * Shows an hourly forecast as a scrolling list built from a JSON string that the shared
 * weatherData holds (getNewDmiData). onCreateView keeps the inflater, container and list layout
 * for later use and decides whether an error header or the refresh spinner is shown. onResume
 * takes weatherData from the hosting DMIbyvejrActivity, then either asks for a new download or
 * calls refreshHourTabDmi. refreshHourTabDmi retries briefly while the JSON is still empty and
 * hands it to showDmiHourTab. showDmiHourTab parses the time series into parallel lists, adds a
 * city header, groups the hours by day and calls addDaySection once for each day.
 */
package dmi.byvejr.vejret.extra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmiHourTab extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Returns the fragment that last ran onCreateView, or null if none has yet.
	 */
	public static DmiHourTab getWeatherFrag() {
		return weatherFrag;
	}

	/**
	 * Assigned in onCreateView, so it refers to the most recently created view.
	 */
	static DmiHourTab weatherFrag;
    /**
     * Replaced on each addDaySection call, so these hold the headers of the day that was added
     * last.
     */
    View hourHeaderView=null,dayHeaderView=null;
     boolean isDataLoaded=false;

	boolean isWaiting=false;

	private int id = 450001000;
	private String country = "DK";

	/**
	 * Height of one hour row in pixels; onCreateView replaces the default with 50dp scaled by
	 * screen density, e.g. density 2.0 gives (int)(100 + 0.5) = 100.
	 */
	private int pixels = 50;
	/**
	 * Height of the grey separator above each row; onCreateView sets it to 1dp, e.g. density 3.0
	 * gives 3.
	 */
	private int pixelsview = 2;
    /**
     * Read from the "savedcity" key of the saved state bundle in onCreateView.
     */
    String savedCity="";
    String cityname="";
    /**
     * Multiplies by the screen density and rounds to the nearest pixel, e.g. 9dp at density 1.5 is
     * 13.5, which rounds to 14. It needs getResources, so it works only while the fragment is
     * attached.
     */
    public int dpToPx(int dp)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return Math.round((float)dp * scale);
    }

    /**
     * Shared model that supplies the JSON, city, colours and sun times. It comes from
     * setWeatherData or, in onResume, from the activity; addDaySection and showDmiHourTab
     * dereference it in places without a null check.
     */
    WeatherData weatherData ;
	/**
	 * Stored by onCreateView so that later methods can inflate headers; refreshHourTabDmi and
	 * showDmiHourTab rely on it being set.
	 */
	LayoutInflater inflater;
	ViewGroup container;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Target for every header and hour row; refreshHourTabDmi clears it before each redraw so
	 * sections do not pile up.
	 */
	LinearLayout listLayout;
    /**
     * Star icon in the city header made by showDmiHourTab; it stays null until that header exists,
     * which is why onKindofResume checks it.
     */
    ImageView favoriteIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = new View(getActivity());

		// attachToRoot is false because the fragment returns the view and does not attach it
		// itself.
		v = inflater.inflate(R.layout.tab2, container, false);
		this.listLayout = (LinearLayout) v.findViewById(R.id.layout);
		this.container=container;
		this.inflater=inflater;

		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		float density = getContext().getResources().getDisplayMetrics().density;
		pixels = (int) (50 * density + 0.5f);
		pixelsview = (int) (1 * density + 0.5f);

		if(savedInstanceState!=null)
		{
			savedCity=savedInstanceState.getString("savedcity");
		}
		// Default city; the block below may replace it with the entered city or city one.
		String city=WeatherData.getCityOne(getActivity());
		if(weatherData !=null )
		{
			// The override is skipped only when the main activity exists, getCityLocation is true
			// and the entered number is saved. Otherwise an unsaved entered number takes the
			// entered city and clears the water flag, and a saved one takes city one and its water
			// flag.
			if(!(weatherData.getMainActivity() != null && weatherData.getCityLocation(weatherData.getMainActivity()) && !weatherData.isDonotsaveEnteredNumber()))
			{
				if(weatherData.isDonotsaveEnteredNumber())
				{
					city=weatherData.getCity();
					weatherData.setWater(false);
				}
				else
				{
					city=weatherData.getCityOne();
					weatherData.setWater(weatherData.getCityOneWater());
				}
			}
		}

		// Swipe-to-refresh calls onRefresh on this fragment.
		setmSwipeRefreshLayout((SwipeRefreshLayout) v.findViewById(R.id.refreshtab));
		getmSwipeRefreshLayout().setOnRefreshListener(this);
		getmSwipeRefreshLayout().setColorSchemeResources(R.color.blue_bright, R.color.blue_dark, R.color.blue_light, android.R.color.darker_gray);
		weatherFrag = this;
		if(weatherData !=null)
			weatherData.setHourTabFragment(this);
		// With no city, or with the water flag set, one error header is shown and no data is
		// requested. The water message takes precedence over the general tab error.
		if(city==null || (weatherData !=null && weatherData.isWater()))
		{
			View headerView = inflater.inflate(R.layout.day_header, container, false);
			TextView head=(TextView) headerView.findViewById(R.id.day);
			if(weatherData !=null && weatherData.isWater())
				head.setText(R.string.watererror);
			else
				head.setText(R.string.tab_error);
			head.setTextSize(12);
			listLayout.addView(headerView);
		}
		else
		{
			// The spinner runs until showDmiHourTab or the error branch of refreshHourTabDmi turns
			// it off; retries resets so the new view gets its full set of retry attempts.
			getmSwipeRefreshLayout().setRefreshing(true);
			retries=0;
		}

		return v;
	}

	/**
	 * Counts delayed retries in refreshHourTabDmi; only onCreateView resets it, and the limit used
	 * is the literal 5 there.
	 */
	private int retries = 0;
	private final int RETRY = 4;

	/**
	 * Set from the JSON "timezone" field in showDmiHourTab and used for the first day calendar.
	 */
	TimeZone timeZone;
	/**
	 * Starts a download when no JSON is stored or XmlCommonData.getNewData reports new "dmi" data;
	 * otherwise it redraws from the stored JSON. Because of the short-circuit, getNewData is
	 * called only when the stored JSON is not empty.
	 */
	public void onKindofResume()
    {
        if(this.weatherData != null && ( this.weatherData.getNewDmiData().length() == 0||XmlCommonData.getNewData(this.weatherData.getMainActivity().getApplicationContext(),"dmi")))
		{
			getmSwipeRefreshLayout().setRefreshing(true);
			this.weatherData.getDownload().showsite(true);
		}
		else
		{
			refreshHourTabDmi();
		}
        // Brings the star icon up to date with the current favourite state, without toggling it.
        if(this.weatherData != null && favoriteIcon != null)
            this.weatherData.handleFavorite(favoriteIcon, false);
    }

	@Override
	public void onResume()
	{
		super.onResume();
		// Takes weatherData from the hosting activity when it is missing or has lost its base
		// activity, and registers this fragment with it before anything is drawn.
		if(this.weatherData == null || this.weatherData.getBaseActivity() == null)
		{
			this.weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
			this.weatherData .setHourTabFragment(this);
		}
		onKindofResume();
	}

	@SuppressLint("StaticFieldLeak")
    public void refreshHourTabDmi()
    {
		if(weatherData != null)
			weatherData.setHourTabFragment(this);
    	if(listLayout != null)
    	if(this.weatherData != null && !this.weatherData .isWater() && this.weatherData.getBaseActivity() != null)
		{
			if(this.weatherData == null)
				return;
			listLayout.removeAllViews();
			// While the JSON is empty, it posts itself again 10 ms later on a Handler bound to the
			// calling thread's looper, at most 5 times. For example, calls one to five raise
			// retries to 5. On the sixth call with the JSON still empty, the error header is
			// shown.
			if (retries < 5 && this.weatherData.getNewDmiData().length() == 0) {
				// the data is not there yet, so try again shortly
				retries++;
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						refreshHourTabDmi();
					}
				};
				Log.d("dni", "response" + retries);
				handler.postDelayed(runnable, 10);
				return;
			} else if (this.weatherData.getNewDmiData().length() != 0)
	    	{
				// flag is false here; showDmiHourTab does not read it.
				showDmiHourTab(this.weatherData.getNewDmiData(), false);
	    	}
	    	else
	    	{
		    	// The spinner is stopped here because showDmiHourTab, which normally stops it, is
		    	// not called.
		    	getmSwipeRefreshLayout().setRefreshing(false);
				View headerView = inflater.inflate(R.layout.day_header, container, false);
				TextView head=(TextView) headerView.findViewById(R.id.day);
				head.setText(R.string.error_with_internet);
				head.setTextSize(12);
				listLayout.addView(headerView);
	    	}
		}
    }

	@Override
	public void onRefresh() {
		if(weatherData != null && weatherData.getGraphTabFragment() != null)
		{
			weatherData.setvTargetBitmap(null);
			weatherData.getDownload().showsite(true);
			if (getmSwipeRefreshLayout() != null)
				getmSwipeRefreshLayout().setRefreshing(true);
		}
    }

	private long lastUpdatedTime = 0;

    /**
     * BigDecimal takes the exact binary value of the double, and HALF_UP rounds ties away from
     * zero, e.g. round(-3.25, 1) gives -3.3. A negative places throws IllegalArgumentException.
     */
    public static double round(double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

	SimpleDateFormat hourFormat=new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * The Z is a quoted literal, so these strings are read and written in the device's default
	 * time zone, not as UTC.
	 */
	SimpleDateFormat isoFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

	/**
	 * Parses the symbol as an integer; a non-numeric symbol prints its stack trace and gives -1.
	 * The first matching branch picks the drawable, e.g. "3" gives cloud_1, "172" falls in
	 * 169..173 and gives snow_1, and "-27" falls in -29..-24 and gives thunder_sun_1. A code that
	 * matches no branch is logged and also gives -1.
	 */
	private int getIconImage(ImageView iconView,String symbol, boolean night)
	{

         int icon;
        try{
            icon = Integer.parseInt(symbol);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
	 // These first checks are separate ifs, but each one returns, so they behave like the else-if
	 // chain after them.
	 if( icon==3 ||   icon==103)
	    {
	        return R.drawable.cloud_1;

	    }
	    if(   icon==102)
        {
            return R.drawable.cloud_moon_1;

        }

	 if( icon==2)
        {
            return R.drawable.sun_cloud_1;

        }
	
else  if( icon==-4  )
        {
            return R.drawable.cloud_1;
        }
else  if( icon==-9 ||icon==-46||icon==160||icon==60)
        {
            return R.drawable.rain_1;
        }
else  if(icon==-12||icon==-7||icon==-42||icon==-43||icon==-47||icon==-48) // snowrain
        {
            return R.drawable.sleet_1;
        }

else  if( (icon>=169 && icon<=173) ||(icon>=69 && icon<=73)) // snow
        {
            return R.drawable.snow_1;
        }


else  if( icon==101  )
        {
            return R.drawable.moon_1;
        }

	
else  if( icon==1)
		{
		    return R.drawable.sun_1;
		}

else  if( icon==-105||icon==180||icon==181  ) // moon
        {
            return R.drawable.moon_rain_1;
        }

else  if( icon==-5||icon==80||icon==81  )
        {
            return R.drawable.sun_rain_1;
        }

else  if( icon==-6|| (icon>=-29 &&icon<=-24) ) // thunder sun
        {
            return R.drawable.thunder_sun_1;
        }

else  if( icon==-106|| (icon>=-129 &&icon<=-124) ) // moon
        {
            return R.drawable.thunder_moon_1;
        }

else  if( icon==85||icon==-44||icon==-45)
        {
            return R.drawable.snow_sun_1;
        }

else  if( icon==185||icon==-144||icon==-145  ) // moon
        {
            return R.drawable.sun_snow_moon_1;
        }


else  if( icon==-141 ) // moon
        {
            return R.drawable.moon_heavy_rain_1;
        }



else  if( (icon==-11 || icon==-14) ||  (icon>=-23 && icon<=-20 ) ||(icon>=-34 &&icon<=-30))
        {
            return R.drawable.thunder_1;
        }

else  if( icon==-15 || icon==145 || icon==45 ) // fog
        {
            return R.drawable.fog_1;
        }
else  if( icon==-41 )
        {
            return R.drawable.heavy_rain_sun_1;
        }
else  if( icon==83||icon==183 || icon==68||icon==168)
        {
            return R.drawable.sleet_1;
        }
else  if( icon==63||icon==163)
        {
            return R.drawable.heavy_rain_1;
        }

	    else
	        Log.d("dmi", "symbol is wrong" + icon);
	return -1;
	}

	/**
	 * Appends a day header, an optional UV and min/max line, the column header and one row per
	 * hour in xc. All the lists in xc are indexed by the same position. The whole body is in one
	 * try, so a failure, such as an unparseable temperature or time, ends the section after the
	 * rows already added.
	 */
	void addDaySection(XmlCommonData xc, String date, String uv)
	{
	    try
        {

            int i;
            double currentvalue,min,max;
            // Starting at the int extremes lets the first parsed value replace both; unparseable
            // values are skipped. If none parse, those extremes are printed.
            min=Integer.MAX_VALUE;
            max=Integer.MIN_VALUE;


            hourHeaderView = inflater.inflate(R.layout.hour_header_yr, container, false);
            dayHeaderView = inflater.inflate(R.layout.day_header, container, false);
            ((TextView) dayHeaderView.findViewById(R.id.day)).setText(date);
            listLayout.addView(dayHeaderView);


            // The summary line and its min and max appear only when a UV value was found for the
            // day.
            if (uv.length() > 0) {
                View headerView = inflater.inflate(R.layout.day_header, container, false);
                TextView tx = (TextView) headerView.findViewById(R.id.day);
                tx.setTextSize(12);
                for (i = 0; i < xc.getHourdatatemp().size(); i++) {
                    String currenttemp = xc.getHourdatatemp().get(i);
                    try {

                        currentvalue = Double.parseDouble(currenttemp);
                        if (currentvalue < min)
                            min = currentvalue;
                        if (currentvalue > max)
                            max = currentvalue;
                    } catch (Exception ignored) {

                    }
                }

                // The temperatures are whole numbers held as strings, so a value such as "7"
                // prints as "7.0" followed by the degree sign.
                tx.setText(getString(R.string.uv) +": "+ uv + " " + getString(R.string.mintemp) + " " + min * 100.0 / 100.0 + getString(R.string.degree) + " " + getString(R.string.maxtemp) + " " + max * 100.0 / 100.0 + getString(R.string.degree));
                listLayout.addView(headerView);
            }
            listLayout.addView(hourHeaderView);

            // Both calendars keep the current time if weatherData is null.
            final Calendar calSunSet = Calendar.getInstance();
            final Calendar calSunRise = Calendar.getInstance();
	      
	      // sunset and sunrise decide whether an hour counts as night
            if (weatherData != null) {
                calSunSet.setTime(new Date(weatherData.getSunset()));
                calSunRise.setTime(new Date(weatherData.getSunrise()));
            }
            List<String> hourDataSymbol = xc.getHourdatasymbol();

            int backgroundChange = Utils.getColorByThemeAttr(weatherData.getMainActivity(), R.attr.bgColor, android.R.color.white);
            int textColor = Utils.getColorByThemeAttr(weatherData.getMainActivity(), R.attr.textColor, android.R.color.black);
            // One row per time entry; the other lists are read at the same index, and a missing
            // entry in most of them is caught below.
            for (i = 0; i < xc.getHourdatatime().size(); i++) {

                final LinearLayout cell = new LinearLayout(this.weatherData.getMainActivity());

                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View line = new View(this.weatherData.getMainActivity());
                LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelsview);
                line.setBackgroundColor(Color.rgb(187, 187, 187));
                listLayout.setBackgroundColor(backgroundChange);
                line.setLayoutParams(lineParam);
                cell.addView(line);
                LinearLayout row = new LinearLayout(this.weatherData.getMainActivity());

                row.setOrientation(LinearLayout.HORIZONTAL);
                // The six columns share the row by weight: hour 0.15, icon 0.15, temperatures 0.2,
                // rain 0.15, humidity 0.1 and wind 0.3.
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);
                row.setWeightSum(1);
                row.setLayoutParams(rowParams);
                LinearLayout celldegree = new LinearLayout(this.weatherData.getMainActivity());
                celldegree.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams degreeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);

                celldegree.setLayoutParams(degreeParams);


                celldegree.setGravity(Gravity.CENTER);
                TextView hourView = new TextView(this.weatherData.getMainActivity());

                LinearLayout.LayoutParams hourParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f);
                hourParams.gravity = Gravity.CENTER;
                hourView.setLayoutParams(hourParams);

                hourView.setGravity(Gravity.CENTER);
                hourView.setTextSize(12);
                hourView.setPadding(0, 0, 3, 0);
                hourView.setTextColor(textColor);


                TextView rain = new TextView(this.weatherData.getMainActivity());
                rain.setGravity(Gravity.CENTER);
                rain.setTextSize(12);
                rain.setPadding(0, 0, 3, 0);
                rain.setTextColor(textColor);

                LinearLayout.LayoutParams rainParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f);
                rain.setLayoutParams(rainParams);

                TextView temp;

                temp = new TextView(this.weatherData.getMainActivity());
                temp.setGravity(Gravity.CENTER);
                temp.setTextSize(12);
                temp.setPadding(0, 0, 3, 0);
                temp.setTextColor(textColor);

                TextView apparenttemp;

                apparenttemp = new TextView(this.weatherData.getMainActivity());
                apparenttemp.setGravity(Gravity.CENTER);
                apparenttemp.setTextSize(12);
                apparenttemp.setPadding(0, 0, dpToPx(3), 0);
                apparenttemp.setTextColor(textColor);

                TextView humidity = new TextView(this.weatherData.getMainActivity());
                humidity.setGravity(Gravity.CENTER);
                humidity.setTextSize(12);
                humidity.setPadding(0, 0, 3, 0);
                humidity.setTextColor(textColor);
                humidity.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));

                TextView winddir = new TextView(this.weatherData.getMainActivity());
                winddir.setGravity(Gravity.CENTER);
                winddir.setTextSize(12);

                winddir.setPadding(0, 0, 3, 0);
                winddir.setTextColor(textColor);
                winddir.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));


                // Stays "0" when the symbol list is shorter; "0" matches no icon, so the icon cell
                // stays empty.
                String symbol = "0";


                try {
                    symbol = hourDataSymbol.get(i);
                } catch (Exception ignored) {

                }


                // Not guarded, so an unparseable temperature aborts the rest of the day. The cast
                // truncates toward zero.
                int temperature = (int) (Double.parseDouble((xc.getHourdatatemp().get(i))));
                String time = (xc.getHourdatatime().get(i));
                Date inputDate = isoFormat.parse(time);

                Calendar calday=Calendar.getInstance();
                calday.setTime(inputDate);
                time = hourFormat.format(inputDate);

                // Only the hour fields are compared: with sunset at 21:xx and sunrise at 05:xx,
                // 22:00 and 05:00 count as night and 21:00 does not.
                boolean night = weatherData != null && (calday.get(Calendar.HOUR_OF_DAY) > calSunSet.get(Calendar.HOUR_OF_DAY) || calday.get(Calendar.HOUR_OF_DAY) <= calSunRise.get(Calendar.HOUR_OF_DAY));

                ImageView iconView = new ImageView(this.weatherData.getMainActivity());
                iconView.setPadding(dpToPx(9), dpToPx(14), dpToPx(9),dpToPx(14));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f);
                // -1 means no drawable was found, so no image is set.
                int symbolicon = getIconImage(iconView, symbol, night);
                if(symbolicon != -1)
                {
                    // Before Lollipop, the older Resources.getDrawable is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        iconView.setImageDrawable(getResources().getDrawable(symbolicon));
                    else
                        iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), symbolicon, null));
                }
                iconView.setLayoutParams(iconParams);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Each optional value is read in its own try, so a shorter list leaves only that
                // cell at its default, with "-" for the gust.
                String rainvalue = "";
                try {
                    rainvalue = xc.getHourdatarain().get(i);
                } catch (Exception ignored) {
                }
                String windspeed = "";
                try {
                    windspeed = xc.getHourdatawindspeed().get(i);
                } catch (Exception ignored) {
                }
                String winddirection = "";
                try {
                    winddirection = xc.getHourdatawinddir().get(i);
                } catch (Exception ignored) {
                }
                String windgust = "-";
                try {
                    windgust = xc.getHourdatawindgust().get(i);
                } catch (Exception ignored) {
                }
                try {
                    humidity.setText(xc.getHourdataHumidity().get(i) + " %");
                } catch (Exception ignored) {
                }

                // apparent temperature, with wind chill when there is wind
                double apparent = temperature;
                String apparentText = null;
                boolean apparentShown = false;
                try {
                    if (Double.parseDouble(windspeed) > 1.2)
                        apparent = WeatherData.getWindChill(apparent, Double.parseDouble(windspeed));
                    apparentText = round(apparent, 1) + getString(R.string.degree);
                } catch (Exception ignored) {
                }
                if (apparentText != null) {
                    try {
                        apparenttemp.setText(apparentText);
                        apparenttemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        temp.setText(Integer.toString(temperature) + getString(R.string.degree));
                        temp.setTypeface(temp.getTypeface(), Typeface.BOLD);
                        // Above zero is drawn red and zero or below blue; the same rule colours
                        // the main temperature below.
                        if (apparent > 0)
                            apparenttemp.setTextColor(weatherData.getRedColor());
                        else
                            apparenttemp.setTextColor(weatherData.getBlueColor());
                        apparentShown = true;
                    } catch (Exception ignored) {
                    }
                }
                if (!apparentShown) {
                    temp.setText(Integer.toString(temperature) + getString(R.string.degree));
                    apparenttemp.setText("--" + getString(R.string.degree));
                }

                if(temperature > 0)
                    temp.setTextColor(weatherData.getRedColor());
                else
                    temp.setTextColor(weatherData.getBlueColor());

                hourView.setText(time);
                celldegree.addView(temp);
                celldegree.addView(apparenttemp);

                // The -1000 sentinel hides the rain cell when the value does not parse. Above
                // 0.001 is shown, so "0.0" is hidden and "0.1" appears as "0.1 mm".
                Double precval = -1000.0;
                try
                {
                    precval = Double.valueOf(rainvalue);
                }
                catch(Exception ignored)
                {
                }
                if(precval > 0.001)
                {
                    rain.setText(rainvalue + " mm");
                    rain.setTextColor(weatherData.getBlueColor());
                    rain.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE, not GONE, keeps the column width so the rows stay aligned.
                    rain.setVisibility(View.INVISIBLE);
                }

                // Speed and direction go on the first line and the gust on the second.
                winddir.setText(windspeed + " m/s " + winddirection + "\n" + windgust + " m/s ");
                hourView.setBackgroundColor(backgroundChange);
                iconView.setBackgroundColor(backgroundChange);
                celldegree.setBackgroundColor(backgroundChange);
                rain.setBackgroundColor(backgroundChange);
                winddir.setBackgroundColor(backgroundChange);

                row.addView(hourView);
                row.addView(iconView);
                row.addView(celldegree);
                row.addView(rain);
                row.addView(humidity);
                row.addView(winddir);
                row.setId(newViewId());
                row.setBackgroundColor(backgroundChange);
                cell.addView(row);
                cell.setBackgroundColor(backgroundChange);
                listLayout.addView(cell);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Does nothing if the fragment is not attached. "timeserie" and "timezone" are required; a
	 * missing one, or any unparseable time, jumps to the outer catch, so nothing is drawn and only
	 * the spinner is stopped. "aggData" is optional and only supplies UV values.
	 */
	public void showDmiHourTab(String json, Boolean flag)
	{
		Log.d("dmi", "showDmiHourTab");
		if (!isAdded())
			return;
		try
		{
			JSONObject root = new JSONObject(json);
			JSONArray timeserie = root.getJSONArray("timeserie");
			JSONArray aggData;
			try {
				aggData = root.getJSONArray("aggData");
			} catch (Exception e) {
				e.printStackTrace();
				aggData = null;
			}
			// These lists run in parallel, with one element for each kept entry, so the same index
			// refers to the same hour in all of them.
			List<String> times = new ArrayList<>();
			List<String> isoTimes = new ArrayList<>();
			List<Double> temps = new ArrayList<>();
			List<Integer> symbols = new ArrayList<>();
			List<Double> windSpeeds = new ArrayList<>();
			List<Double> rains = new ArrayList<>();
			List<String> windDirs = new ArrayList<>();
			List<Double> gusts = new ArrayList<>();
			List<Double> humidities = new ArrayList<>();
			timeZone = TimeZone.getTimeZone(root.getString("timezone"));
			// No locale or time zone is given, so the default ones apply, the same as for the
			// parse below, and the wall-clock time is kept.
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Starting at the epoch lets the first three- or six-hour entry pass the gap test
			// below.
			Date lastRainDate = new Date(0L);
			boolean threeHourRain = false;
			boolean sixHourRain = false;
			for (int i = 0; i < timeserie.length(); i++)
			{
				JSONObject item = timeserie.getJSONObject(i);
				double temperature;
				String time;
				int symbol;
				double windSpeed;
				double windDegree;
				// An entry that lacks any of these five fields is skipped entirely and adds to
				// none of the lists.
				try {
					temperature = item.getDouble("temp");
					time = item.getString("time");
					symbol = item.getInt("symbol");
					windSpeed = item.getDouble("windSpeed");
					windDegree = item.getDouble("windDegree");
				} catch (JSONException e) {
					continue;
				}
				double windGust = -1.0;
				try {
					windGust = item.getDouble("windGust");
				} catch (JSONException ignored) {
				}
				double humidity = -1.0;
				try {
					humidity = item.getDouble("humidity");
				} catch (JSONException ignored) {
				}
				// precipitation is given for 1, 3 or 6 hours; entries without any are skipped
				Double rain;
				// precip1 resets both flags, so an hourly entry ends any three- or six-hour run, and
				// precip6 ends a three-hour run. Because the flags persist across entries
				// otherwise, how an entry is split depends on the entries before it.
				try {
					rain = item.getDouble("precip1");
					threeHourRain = false;
					sixHourRain = false;
				} catch (JSONException e) {
					try {
						rain = item.getDouble("precip3");
						threeHourRain = true;
					} catch (JSONException e1) {
						try {
							rain = item.getDouble("precip6");
						} catch (JSONException e2) {
							continue;
						}
						threeHourRain = false;
						sixHourRain = true;
					}
				}
				temps.add(temperature);
				windSpeeds.add(windSpeed);
				// The degrees are turned into a direction symbol by Graph.getWindSymbol.
				windDirs.add(Graph.getWindSymbol(Double.valueOf(windDegree)));
				// humidities and gusts get an entry for every kept entry, -1 where the value is
				// missing; a missing humidity or a gust not above zero is shown as "-".
				humidities.add(humidity);
				gusts.add(windGust);
				// The raw time is "yyyyMMddHHmmss" in the default time zone; a parse failure
				// leaves this method through the outer catch.
				Date itemDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(time);
				// A three-hour value more than 2 h plus 1 s after the last mark is kept whole; a
				// closer one is divided by 3, and the mark moves in both cases. With entries at
				// 12:00 and 15:00 each carrying 3.0, both are kept whole. With 12:00 and 13:00,
				// the second one becomes 1.0.
				if (threeHourRain && itemDate.getTime() > lastRainDate.getTime() + 7200000L + 1000L) {
					rains.add(rain);
					lastRainDate = itemDate;
				} else if (sixHourRain && !threeHourRain && itemDate.getTime() > lastRainDate.getTime() + 18000000L + 1000L) {
					rains.add(rain);
					lastRainDate = itemDate;
				} else if (!sixHourRain && !threeHourRain) {
					rains.add(rain);
				} else {
					if (threeHourRain)
						rains.add(rain / 3.0);
					else if (sixHourRain)
						rains.add(rain / 6.0);
					lastRainDate = itemDate;
				}
				Date outputDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(time);
				// Rewritten to the format that addDaySection and the day loop parse.
				times.add(outputFormat.format(outputDate));
				isoTimes.add(outputFormat.format(outputDate));
				symbols.add(symbol);
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(weatherData.getMainActivity());
			View headerView = inflater.inflate(R.layout.day_header, container, false);
			TextView head = (TextView) headerView.findViewById(R.id.day);
			favoriteIcon = (ImageView) headerView.findViewById(R.id.favorite);
			// "postnummer" is the fallback; the block below replaces it whenever weatherData is
			// present.
			String city = prefs.getString("postnummer", null);
			if (weatherData != null)
			{
				if (weatherData.isDonotsaveEnteredNumber())
				{
					city = weatherData.getCity();
					weatherData.setWater(false);
				}
				else
				{
					// The return value is not used; the city name is read from the "city_one_name"
					// preference instead.
					weatherData.getCityOne();
					city = prefs.getString("city_one_name", null);
					weatherData.setWater(weatherData.getCityOneWater());
				}
			}
			String savedFavorite = prefs.getString("city_one", null);
			// A tap marks the star selected and then lets weatherData toggle the favourite.
			favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					favoriteIcon.setImageResource(R.drawable.ic_menu_star_selected);
					if (weatherData != null)
						weatherData.handleFavorite(favoriteIcon, true);
				}
			});
			weatherData.handleFavorite(favoriteIcon, false);
			// A header is added in three cases. If the city matches the saved "city_one", it shows
			// "city_one_name". A city of exactly 4 characters is shown as it is. Any other
			// non-numeric city is also shown as it is. A numeric city of another length, such as
			// "12345", gets no header.
			if (city != null && savedFavorite != null && city.contentEquals(savedFavorite))
			{
				head.setText(prefs.getString("city_one_name", null));
				headerView.setId(newViewId());
				favoriteIcon.setVisibility(View.VISIBLE);
				listLayout.addView(headerView);
			}
			else if (city != null && city.length() == 4)
			{
				head.setText(city);
				headerView.setId(newViewId());
				favoriteIcon.setVisibility(View.VISIBLE);
				listLayout.addView(headerView);
			}
			else if (city != null)
			{
				// a name rather than a number is shown as it is
				try {
					Integer.parseInt(city);
				} catch (Exception e) {
					head.setText(city);
					headerView.setId(newViewId());
					favoriteIcon.setVisibility(View.VISIBLE);
					listLayout.addView(headerView);
				}
			}

			// Starting at the epoch puts the first day in the far past, so the first entry is
			// never skipped and starts a new day.
			Calendar dayCal = Calendar.getInstance();
			if (timeZone != null)
				dayCal = new GregorianCalendar(timeZone);
			dayCal.setTime(new Date(0L));
			SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			try
			{
				Log.d("dmi", "datatime" + times.size());
				Log.d("dmi", "datatemp" + temps.size());
				int index = 0;
				XmlCommonData data = new XmlCommonData(weatherData.getMainActivity(), "dmi");
				// collect the hours of one day, then show them as a section
				while (true)
				{
					// Indexes up to the last entry are read, and the loop ends once index passes it.
					if (index < times.size())
					{
						Date hourDate = parseFormat.parse(times.get(index));
						Calendar hourCal = Calendar.getInstance();
						hourCal.setTime(hourDate);
						// Skips an entry at least an hour before the current day mark. After a day
						// change, the index stepped back to the previous day's last entry, which
						// is skipped here. With hourly entries at 23:00 and 00:00, the mark is
						// 00:00, 00:00 >= 23:00 + 1 h holds, and 23:00 is not shown twice.
						if (dayCal.getTimeInMillis() >= hourCal.getTimeInMillis() + 3600000L)
						{
							index++;
							continue;
						}
						if (dayCal.get(Calendar.DAY_OF_MONTH) == hourCal.get(Calendar.DAY_OF_MONTH))
						{
							// Values are rounded to whole numbers and rain to one decimal in US
							// format, so the decimal separator is always a dot.
							data.setHourdatatemp(String.valueOf(Math.round(temps.get(index))));
							data.setHourdatatime(times.get(index));
							data.setHourdatawindspeed(String.valueOf(Math.round(windSpeeds.get(index))));
							data.setHourdatawinddir(windDirs.get(index));
							try {
								data.setHourdatarain(String.format(Locale.US, "%.1f", rains.get(index)));
								data.setHourdatawindgust(gusts.get(index) > 0.0 ? String.valueOf(Math.round(gusts.get(index))) : "-");
							} catch (Exception ignored) {
							}
							try {
								data.setHourdatasymbol(String.valueOf(symbols.get(index)));
							} catch (Exception ignored) {
							}
							try {
								data.setHourdataHumidity(humidities.get(index) != -1.0 ? String.valueOf(Math.round(humidities.get(index))) : "-");
							} catch (Exception ignored) {
							}
							index++;
							continue;
						}
						// On a day change the index steps back one and dayCal moves to this hour.
						// The new day's entries are collected on the next passes. At index 0 the
						// index stays, so it cannot go negative and the first entry starts the day.
						if (index > 0)
							index--;
						dayCal = hourCal;
					}
					// A section is added only when the collected data holds times in both
					// getHourdatatime and getRealHourdatatime; for an empty times list, the first
					// pass adds nothing and the loop ends.
					if (data.getHourdatatime().size() > 0 && data.getRealHourdatatime().size() > 0)
					{
						String firstTime = data.getHourdatatime().get(0);
						SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
						SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
						Date firstDate = inputFormat.parse(firstTime);
						String dayText = dayFormat.format(firstDate);
						// The day key in yyyyMMdd form is matched with the "time" of the aggData
						// entries, and the first match supplies the UV text.
						String dayKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(firstDate);
						String uvText = "";
						if (aggData != null)
						{
							try {
								for (int k = 0; k < aggData.length(); k++) {
									JSONObject agg = aggData.getJSONObject(k);
									if (agg.getString("time").contentEquals(dayKey)) {
										uvText = "" + agg.getString("uvRadiation");
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						addDaySection(data, dayText, uvText);
					}
					if (index >= times.size())
						break;
					// A new XmlCommonData is started for the next day's hours.
					data = new XmlCommonData(weatherData.getMainActivity(), "dmi");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Stores the current time as "dmilastdate" once parsing has succeeded, even if the day
			// loop stopped on an exception.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(weatherData.getMainActivity()).edit();
			editor.putLong("dmilastdate", new Date().getTime());
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The spinner is stopped after a successful draw and after errors, but not when the
		// fragment was not attached.
		if (getmSwipeRefreshLayout() != null)
			getmSwipeRefreshLayout().setRefreshing(false);
	}

	private void getcitydata() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	public SwipeRefreshLayout getmSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	public void setmSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout) {
		this.mSwipeRefreshLayout = mSwipeRefreshLayout;
	}
	public void setWeatherData(WeatherData weatherData) {
		this.weatherData = weatherData;
	}


	public void resume() {
	}
	public void pause() {
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	public void destroy() {
	}

	public void loadAd() {
	}

	/**
	 * Same as refreshHourTabDmi, including its retry limit.
	 */
	public void updateHourTabData() {
		refreshHourTabDmi();
	}

	/**
	 * View.generateViewId needs API 17 and gives an id that does not clash with the ids generated
	 * for resources.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int newViewId()
	{
		return View.generateViewId();
	}
}
