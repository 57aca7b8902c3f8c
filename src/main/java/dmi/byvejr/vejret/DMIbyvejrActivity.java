/*
 * Runs the app's main screen: a six-page ViewPager2 with tabs, a navigation drawer and a toolbar,
 * all working against the shared weatherData object. onCreate builds the views, reads widget
 * extras, chooses the start page and creates the ad, purchase, research and Tutela helpers that
 * later callbacks rely on. Pickers started for a result return to onActivityResult. There the
 * chosen place becomes either the temperature-warning city or the shown city, and shown cities go
 * through OrderFavorites into a three-slot recent list that createAdapter turns into drawer
 * entries. onResume hands weatherData to every tab fragment that exists, resumes only the one on
 * the current page, and shows one-time dialogs based on a stored version number.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velnotix.ChangeLogDialog;

import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.extra.ResultActivity;
import dmi.byvejr.vejret.extra.UpdateNoticeJobService;
import dmi.byvejr.vejret.extra.ViewPagerAdapter;
import dmi.byvejr.vejret.graphs.Graph;
import dmi.byvejr.vejret.mobileservices.Ads;
import dmi.byvejr.vejret.mobileservices.BaseActivity;
import dmi.byvejr.vejret.mobileservices.DMIResearch;
import dmi.byvejr.vejret.mobileservices.HandleLocation;
import dmi.byvejr.vejret.mobileservices.IAP;
import dmi.byvejr.vejret.mobileservices.Tutela;
import dmi.byvejr.vejret.settings.AlertSettingsActicity;
import dmi.byvejr.vejret.settings.SettingsActicity;
import dmi.byvejr.vejret.widget.CurrentWidgetProvider;
import dmi.byvejr.vejret.widget.MyWidgetProvider;
import dmi.byvejr.vejret.widget.MyWidgetProvider3_9;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class DMIbyvejrActivity extends BaseActivity implements SensorEventListener, NavigationView.OnNavigationItemSelectedListener {

    private final static int PLUS_ONE_REQUEST_CODE = 0;
    /**
     * Index of the last page (radar and lightning), the same position selectItem reaches with
     * pageCount - 1; onResume compares the current page with it before resuming the radar
     * fragment.
     */
    public static final int RADAR = 5;
    TabLayout tabLayout;
    ViewPagerAdapter pagerAdapter;
    IAP inAppPurchase;
    ChooseDialog chooseDialog;
    /**
     * Six placeholder titles, replaced in onCreate by string resources before the adapter is
     * built; the TabLayoutMediator reads them by page position, so the order must match the page
     * constants.
     */
    CharSequence[] pageTitles = {"Home", "Events", "KK", "s", "m", "m"};
    /**
     * Computed once from the array length, so it is 6; adding a title without growing the array
     * leaves the pager at six pages.
     */
    int pageCount = pageTitles.length;
    /**
     * onResume compares the stored "version" preference with this value and stores VERSION_NUMBER
     * + 1 (51) afterwards, so the changelog check storedVersion <= 50 is true only once per
     * installed build.
     */
    public final static int VERSION_NUMBER = 50;
    /**
     * Page indices, in the order of pageTitles: 0 DMI_OLD, 1 FIVEDAYS, 2 DMI_TABLE, 3 YR_TABLE, 4
     * DMI_YR and 5 RADAR.
     */
    public static final int FIVEDAYS = 1;
    public static final int DMI_OLD = 0;
    public static final int DMI_TABLE = 2;
    public static final int YR_TABLE = 3;
    public static final int DMI_YR = 4;
    /**
     * Set to the newest instance in onCreate; getMain returns it, and dialogs, toasts and
     * favourite clicks use it as their Context.
     */
    private static DMIbyvejrActivity myapp;
    /**
     * Created in onCreate; onStop stops it and onDestroy destroys it, so both callbacks assume
     * onCreate got that far.
     */
    public HandleLocation handleLocation = null;
    public boolean WelcomeAdded = false;
    public ViewPager2 pager;
    /**
     * Holds the spinner that showMessageList opens while notices are still loading;
     * showMessageList closes it on a later call, and onDestroy closes it if it is still open.
     */
    Dialog progressDialog = null;
    Dialog pendingDialog = null;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Dialog numberDialog;
    /**
     * Written by the TextWatcher that setText installs and read by dismissDialog, which applies it
     * as the DMI city.
     */
    private String enteredNumber;
    private LinearLayout linearLayoutParent;
    /**
     * The inflated number-entry view; setText reads its R.id.number child and clears this field
     * once four characters are entered.
     */
    private View viewNumber = null;
    private DMIResearch dmiResearch;
    private Tutela tutela;
    private FragmentTabHost mTabHost = null;
    private ImageView facebookLogo = null;
    private CharSequence mTitle;
    private boolean openMessageCenter = false;
    public static final int PURCHASE_REQUEST_CODE = 27;
    public static final int PURCHASE_REQUEST_LOGIN_CODE = 28;
    /**
     * -1 means the unmodified touch slop has not been read yet; the first page selection records
     * it so later changes never multiply an already enlarged value.
     */
    private int baseTouchSlop = -1;

    /**
     * Registered in onCreate after the adapter is set. It reaches private fields of ViewPager2 and
     * RecyclerView by reflection; any lookup or cast failure is caught and printed, so paging
     * keeps working with the slop unchanged.
     */
    ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            Log.d("dmi", " position " + position);
            try {
                // raise the inner RecyclerView's touch slop sixfold on page 4, restore it on the others
                Field fRecyclerView = ViewPager2.class.getDeclaredField("mRecyclerView");
                fRecyclerView.setAccessible(true);
                RecyclerView recyclerView = (RecyclerView) fRecyclerView.get(pager);

                Field fTouchSlop = RecyclerView.class.getDeclaredField("mTouchSlop");
                fTouchSlop.setAccessible(true);
                int touchSlop = (int) fTouchSlop.get(recyclerView);

                // The first read happens before this callback has changed anything, so it gives
                // the stock value. Later reads may return the enlarged value, which is why newSlop
                // is always derived from baseTouchSlop. Example: base 10 gives 60 on page 4, and
                // moving to page 1 reads 60 but writes 10 back.
                if (baseTouchSlop == -1)
                    baseTouchSlop = touchSlop;
                int newSlop = touchSlop;
                if (position == DMI_YR)
                    newSlop = baseTouchSlop * 6;
                else
                    newSlop = baseTouchSlop;
                Log.d("dmi", " position touch " + newSlop);
                fTouchSlop.set(recyclerView, newSlop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static Intent getOpenFacebookIntent(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/ExamplePage"));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
        }
    }


    /**
     * Accuracy changes are ignored; only readings are passed on.
     */
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Every sensor reading goes straight to dmiResearch, which onCreate creates before calling
     * startBarometerStuff.
     */
    public final void onSensorChanged(SensorEvent event) {
        dmiResearch.handleSensorChanged(event);
    }

    public static final String AD_FREE_PURCHASE = "adfree";
    /**
     * Updated only from a purchase result in onActivityResult, where IAP.handleResponse receives
     * the old value and returns the new one.
     */
    private boolean isAdfree = false;
    /**
     * True between onResume and onPause.
     */
    boolean resumed = false;

    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Guards showLocationAlert so it appears at most once per activity instance, even when
     * onResume runs again before the user has answered, because isLocationAlertAsked is set only
     * by the dialog buttons.
     */
    private boolean locationRunned = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on requestCode. The first chain (purchase, login, world city, world DMI city)
        // is if/else-if, while the Danish/water and notice/message checks after it are separate
        // ifs. In every city branch, getGettingTempCity decides the outcome: when true, the pick
        // becomes the temperature-warning city; otherwise it becomes the shown city and a
        // favourite.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PURCHASE_REQUEST_CODE) {
            isAdfree = inAppPurchase.handleResponse(isAdfree, data);
        }
        else if (requestCode == PURCHASE_REQUEST_LOGIN_CODE) {
            inAppPurchase.handleLoginResponse(data);
        }
        else if (requestCode == WeatherData.ACTIVITY_GET_WORLD_CITY) {
            if (resultCode == RESULT_OK) {
                // Clears the flag that onCreate sets when a widget's own place is shown.
                this.weatherData.setDonotsaveEnteredNumber(false);
                // Only a shown-city pick turns off the location-following mode that the GPS action
                // turns on; a warning-city pick leaves it as it was.
                if (weatherData.getGettingTempCity() == false)
                    weatherData.setCityLocation(weatherData.getMainActivity(), false);
                if (data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
                    String resultNumber = data.getExtras().getString("dmi.byvejr.vejret.enteredNumber");
                    if (resultNumber != null && resultNumber.length() > 0) {
                        if (this.weatherData.getGettingTempCity()) {
                            String warningCity = resultNumber;
                            // Only four-character results go through validatePostnum; any other
                            // length is stored as the warning city unchanged.
                            if (resultNumber.length() == 4) {
                                warningCity = weatherData.validatePostnum(resultNumber);
                            }
                            WeatherData.saveTemperatureWarningCity(warningCity, this.weatherData.getMainActivity());
                            WeatherData.saveTemperatureWarning(this.weatherData.getMainActivity(), false);
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");
                            if (resultname != null)
                                WeatherData.saveTemperatureWarningCityFriendlyName(resultname, weatherData.getMainActivity());
                            // When warnings are on, cached messages are cleared and the notice job
                            // is queued again, so notices are fetched for the new warning city.
                            if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {
                                weatherData.clearMessages();
                                UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
                            }
                            // Rebuilds the drawer menu so it reflects the current favourites.
                            this.weatherData.getMainActivity().createAdapter();
                        } else {
                            // Drops the bitmap held in weatherData before the new city is set and
                            // loaded.
                            this.weatherData.setvTargetBitmap(null);
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");

                            // setCity returns the key that OrderFavorites stores and compares; the
                            // friendly name comes separately from the "enteredName" extra.
                            String positionname = weatherData.setCity(resultNumber);
                            if (resultname != null) {
                                OrderFavorites(positionname, resultname, false);
                            }
                            // showsite is called only after a graph fragment is guaranteed to be
                            // registered in weatherData.
                            if (this.weatherData.getGraphTabFragment() == null)
                                this.weatherData.setGraphTabFragment(Graph.getWeatherFrag());
                            this.weatherData.getDownload().showsite();
                        }
                    }
                }
            }
        } else if (requestCode == WeatherData.ACTIVITY_GET_WORLD_CITY_DMI) {
            if (resultCode == RESULT_OK) {
                this.weatherData.setDonotsaveEnteredNumber(false);
                if (weatherData.getGettingTempCity() == false)
                    weatherData.setCityLocation(this.weatherData.getMainActivity(), false);
                if (data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
                    String resultNumber = data.getExtras().getString("dmi.byvejr.vejret.enteredNumber");
                    if (resultNumber != null && resultNumber.length() > 0) {
                        if (this.weatherData.getGettingTempCity()) {
                            WeatherData.saveTemperatureWarning(weatherData.getMainActivity(), false);
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");
                            Log.d("dmi","result"+resultNumber+"resultname"+resultname);
                            WeatherData.saveTemperatureWarningCity(resultNumber, weatherData.getMainActivity());
                            if (resultname != null)
                                WeatherData.saveTemperatureWarningCityFriendlyName(resultname, weatherData.getMainActivity());
                            if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {
                                weatherData.clearMessages();
                                UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
                            }
                            this.weatherData.getMainActivity().createAdapter();
                        } else {

                            this.weatherData.setvTargetBitmap(null);
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");

                            String positionname = weatherData.setCityDmi(resultNumber);
                            Log.d("dmi", "world" + resultname + positionname);
                            // The favourite gets the name returned by setCityDmiName; when that is
                            // null, the favourites stay as they are.
                            resultname = weatherData.setCityDmiName(resultname);
                            if (resultname != null)
                                this.weatherData.getMainActivity().OrderFavorites(positionname, resultname, false);
                        }
                    }
                }
            }
        }
        // Danish cities and water-level stations share one path. The request code alone sets the
        // water flag, and that flag is saved with the favourite.
        if (requestCode == WeatherData.ACTIVITY_GET_DANISH_CITY || requestCode == WeatherData.ACTIVITY_GET_WATER_LEVEL) {
            if (resultCode == RESULT_OK) {
                this.weatherData.setDonotsaveEnteredNumber(false);
                if (requestCode == WeatherData.ACTIVITY_GET_WATER_LEVEL)
                    this.weatherData.setWater(true);
                else
                    this.weatherData.setWater(false);
                if (weatherData.getGettingTempCity() == false)
                    weatherData.setCityLocation(weatherData.getMainActivity(), false);
                if (data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
                    String resultNumber = data.getExtras().getString("dmi.byvejr.vejret.enteredNumber");
                    if (resultNumber != null && resultNumber.length() > 0) {
                        if (this.weatherData.getGettingTempCity()) {

                            String warningCity = resultNumber;
                            if (resultNumber.length() == 4) {
                                warningCity = weatherData.validatePostnum(resultNumber);
                            }
                            WeatherData.saveTemperatureWarningCity(warningCity, weatherData.getMainActivity());
                            WeatherData.saveTemperatureWarning(weatherData.getMainActivity(), false);
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");
                            if (resultname != null)
                                WeatherData.saveTemperatureWarningCityFriendlyName(resultname, weatherData.getMainActivity());
                            if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {
                                weatherData.clearMessages();
                                UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
                            }
                            // The drawer is rebuilt in both sub-branches, so a new warning city or
                            // a reordered favourite list shows at once.
                            this.createAdapter();
                        } else {
                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");

                            String positionname = weatherData.setCity(resultNumber);
                            if (resultname != null) {
                                // Passes the water flag so that selecting this favourite later
                                // restores water-level mode through getCityOneWater and its
                                // siblings.
                                OrderFavorites(positionname, resultname, this.weatherData.isWater());
                            }
                            this.weatherData.setvTargetBitmap(null);
                            if (this.weatherData.getGraphTabFragment() == null)
                                this.weatherData.setGraphTabFragment(Graph.getWeatherFrag());
                            this.weatherData.getDownload().showsite();
                            this.createAdapter();
                        }


                    }
                }
            }
        }
        // Runs whatever the result code: the read counter is reset to 0 and messages are cleared,
        // and the notice job is queued only when warnings are enabled.
        if (WeatherData.ACTIVITY_GET_NOTICE_CITY == requestCode) {
            weatherData.setVarselRead(0);
            weatherData.clearMessages();
            if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {
                weatherData.clearMessages();
                UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
            }
        } else if (WeatherData.ACTIVITY_GET_MESSAGES == requestCode) {
            // The message list's result is acted on only when it returns code 12; any other code
            // leaves the counters and messages untouched.
            if (resultCode == 12) {
                weatherData.setVarselRead(0);
                weatherData.clearMessages();
                if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {
                    UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer; only a closed drawer lets the default back
        // handling run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Hides the graph fragment's ad in landscape and shows it in any other orientation;
        // nothing happens before weatherData has a base activity or before the graph fragment
        // exists.
        super.onConfigurationChanged(newConfig);
        if (weatherData != null && weatherData.getBaseActivity() != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                if (weatherData.getGraphTabFragment() != null) {
                    weatherData.getGraphTabFragment().hideAd();
                }
            } else {
                if (weatherData.getGraphTabFragment() != null) {
                    weatherData.getGraphTabFragment().showAd();

                }

            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: weatherData must point at this activity and dark mode must be
        // applied before the theme and layout are set, and the Ads object must be stored before
        // getAds is read further down.
        final Window window = this.getWindow();
        super.onCreate(savedInstanceState);

        Log.d("dmi", "startcreate");
        myapp = this;
        this.weatherData.setMainActivity(this);
        WeatherData.setDarkmode(WeatherData.getDarkmode(this), this);

        Ads ads = new Ads(this.weatherData);
        weatherData.setAds(ads);
        // The theme is set before setContentView so that the inflated views pick it up.
        setTheme(R.style.MyCustomTheme);
        setContentView(R.layout.activity_main);

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);

        mTitle = getTitle();
        // Makes the title text and icon in the action_bar toolbar open the search; when that view
        // is missing the loop is skipped, and any other error is only printed.
        try {
            ViewGroup parent = (Toolbar) findViewById(R.id.action_bar);
            if (parent != null) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child instanceof TextView || child instanceof ImageView) {
                        child.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Graph.openSearch(weatherData);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        handleLocation = new HandleLocation(this.weatherData);
        try {
            facebookLogo = new ImageView(myapp);
            facebookLogo.setImageResource(R.drawable.fblogo);
            facebookLogo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // A missing handler for the intent is swallowed, so the tap does nothing.
                        startActivity(getOpenFacebookIntent(myapp));
                    } catch (Exception e1) {
                    }
                }
            });
            RelativeLayout contentView = new RelativeLayout(myapp);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Converts 35 dp to pixels with rounding. Example: at density 2.0, 35 * 2.0 + 0.5 =
            // 70.5, which truncates to 70 px.
            int pixels = (int) (35 * myapp.getResources().getDisplayMetrics().density + 0.5f);
            params.height = pixels;
            params.setMargins(10, 10, 0, 10);
            contentView.addView(facebookLogo, params);
            // On API 21 and later the window draws the system bar backgrounds itself and the
            // translucent status flag is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle gets no toolbar, so the toolbar's navigation click listener below opens the
        // drawer explicitly.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(true);

        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        toolbar.setOnMenuItemClickListener(

                new Toolbar.OnMenuItemClickListener() {
                    // Handles the three toolbar actions. Returning true marks the item as handled;
                    // any other id returns false.
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_messages) {
                            showMessageList();
                            item.setIcon(R.drawable.ic_audio_notification_am);

                            return true;
                        } else if (item.getItemId() == R.id.action_websearch) {
                            // Before a manual search, the state goes back to BYVEJR_STATE, swiping
                            // is re-enabled and warning-city mode is cleared, so the pick is
                            // treated as a shown city in onActivityResult.
                            weatherData.setState(WeatherData.BYVEJR_STATE);
                            weatherData.getMainActivity().pager.setUserInputEnabled(true);
                            weatherData.setGettingTempCity(false);
                            Graph.openSearch(weatherData);
                            return true;
                        } else if (item.getItemId() == R.id.action_gpssearch) {
                            Toast toast;
                            toast = Toast.makeText(weatherData.getMainActivity(), R.string.position_warning_text, Toast.LENGTH_LONG);
                            toast.show();
                            // Switches to location mode and clears the saved time zone and postal
                            // code before the location lookup starts, so stale values from the
                            // previous city are not reused.
                            weatherData.setCityLocation(weatherData.getMainActivity(), true);
                            weatherData.setTimeZoneSaved("");
                            weatherData.setPostalCode("");
                            handleLocation.startStedbestemmelseOgOpdatering();
                            weatherData.setState(WeatherData.BYVEJR_STATE);
                            return true;
                        } else
                            return false;
                    }
                });

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // createAdapter needs navigationView, so it must run after the lookup above. Its two extra
        // items use dmiResearch and tutela only when clicked, after onCreate has created them.
        createAdapter();

        setTitleDrawer();

        invalidateOptionsMenu();

        // Widget extras are read only on a fresh start; a recreated activity keeps the state it
        // already had.
        if (savedInstanceState == null) {

            final Bundle extras = getIntent().getExtras();
            if (extras == null) {

                this.weatherData.setDonotsaveEnteredNumber(false);
            } else {

                // A "postnummer" extra marks a launch from a widget, and an update broadcast goes
                // back to its provider. twoday with "0000" targets CurrentWidgetProvider, twoday
                // with any other value targets MyWidgetProvider, and no twoday targets
                // MyWidgetProvider3_9. Each broadcast carries the "id" extra.
                if (extras.getString("postnummer") != null) {

                    if (extras.getBoolean("twoday")) {
                        if (extras.getString("postnummer").contentEquals("0000")) {
                            Intent intent = new Intent(this, CurrentWidgetProvider.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            intent
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras
                                            .getInt("id"));
                            sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent(this, MyWidgetProvider.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            intent
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras
                                            .getInt("id"));
                            sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent(this, MyWidgetProvider3_9.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        intent
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extras
                                        .getInt("id"));
                        sendBroadcast(intent);
                    }

                    // A widget's own place is shown; the current-weather widget ("0000") names
                    // none, so the saved city stays.
                    if (!extras.getString("postnummer").contentEquals("0000")) {
                        this.weatherData.setDonotsaveEnteredNumber(true);
                        this.weatherData.setWidgetId(extras.getInt("id"));
                        this.weatherData.setCity(extras.getString("postnummer"));
                    }
                } else
                    this.weatherData.setDonotsaveEnteredNumber(false);
            }
        }


        // Messages are cleared on every create; the notice job is queued only when warnings are
        // enabled.
        weatherData.clearMessages();
        if (WeatherData.isWarningEnabled(weatherData.getMainActivity())) {

            UpdateNoticeJobService.enqueueWork(this.weatherData.getMainActivity(), new Intent());
        }
        Log.d("DMI", "startservice");

        this.weatherData.setMainActivity(this);
        // These titles must follow the page constants, because the adapter and the mediator look
        // titles up by position.
        pageTitles[0] = getString(R.string.dmiold);
        pageTitles[1] = getString(R.string.yrdays);
        pageTitles[2] = getString(R.string.tables);
        pageTitles[3] = getString(R.string.yrtables);
        pageTitles[4] = getString(R.string.beta);
        pageTitles[5] = getString(R.string.radar_ligthning);

        pagerAdapter = new ViewPagerAdapter(this, pageTitles, pageCount, this.weatherData);
        pager = (ViewPager2) this.findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        // The page callback is registered after the adapter, so its first selection reads the
        // RecyclerView of a pager that already has content.
        pager.registerOnPageChangeCallback(pageChangeListener);


        // Picks the start page from one-shot flags, each reset once used. Priority order: openBeta
        // gives page 4; tables without Yr gives 2; tables with Yr gives 3; Yr alone gives 1. With
        // no flag set, the stored start tab is used unchanged.
        if (this.weatherData.getOpenBeta()) {
            this.weatherData.setOpenBeta(false);
            this.weatherData.setStartTab(DMI_YR);
            this.weatherData.setStartTabFriendlyName(getString(R.string.beta));
        } else if (this.weatherData.getOpentabels() && !this.weatherData.getOpenYr()) {
            this.weatherData.setOpentables(false);
            this.weatherData.setStartTab(DMI_TABLE);
            this.weatherData.setStartTabFriendlyName(getString(R.string.tables));

        } else if (this.weatherData.getOpentabels() && this.weatherData.getOpenYr()) {
            this.weatherData.setOpentables(false);
            this.weatherData.setOpenYr(false);
            this.weatherData.setStartTab(YR_TABLE);
            this.weatherData.setStartTabFriendlyName(getString(R.string.yrtables));
        } else if (this.weatherData.getOpenYr()) {
            this.weatherData.setOpenYr(false);
            this.weatherData.setStartTab(FIVEDAYS);
            this.weatherData.setStartTabFriendlyName(getString(R.string.yrdays));
        }
        // The start tab is kept as a string and parsed here; the jump is made without animation.
        pager.setCurrentItem(Integer.parseInt(this.weatherData.getStartTab()), false);


        linearLayoutParent = (LinearLayout) DMIbyvejrActivity.this.findViewById(R.id.linear_layout_parent);
        ads = this.weatherData.getAds();
        // The banner is set up and added to the parent layout only for users who are not ad-free.
        if (!ads.getAdfree()) {
            ads.initAd();
            ads.addAdView(linearLayoutParent, false);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> {
                    tab.setText(pageTitles[position]);
                });
        // attach links the tabs to the pager and creates one tab per adapter page, labelled from
        // pageTitles.
        tabLayoutMediator.attach();

        // create inapp purchase object
        inAppPurchase = new IAP(this.weatherData);
        // inAppPurchase is created only here, and onResume, onActivityResult and showPrice all
        // call it.
        inAppPurchase.init();
        // Brings the daily alarm in line with the stored setting on every create.
        if (this.weatherData.getDailyForecastEnabled())
            weatherData.enableDailyAlarm();
        else
            weatherData.disableDailyAlarm();

        // The research and Tutela helpers are created last; onResume, onSensorChanged, onPause and
        // the drawer items use them afterwards.
        dmiResearch = new DMIResearch(this.weatherData);
        dmiResearch.startBarometerStuff();

        tutela = new Tutela(this.weatherData);
        tutela.startTutelaData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: location, pager adapter, each tab fragment that exists, ads,
        // bitmap and open dialogs, then super.onDestroy, then the purchase and research helpers.
        handleLocation.destroy();
        Log.d("dmi", "destroy main");
        pager.setAdapter(null);
        pager = null;
        pagerAdapter = null;
        if (this.weatherData.getGraphTabFragment() != null) {
            this.weatherData.getGraphTabFragment().destroy();

        }
        if (this.weatherData.getWeatherTabFragment() != null) {
            this.weatherData.getWeatherTabFragment().destroy();

        }
        if (this.weatherData.getHourTabFragment() != null) {
            this.weatherData.getHourTabFragment().destroy();

        }
        if (this.weatherData.getYrTabFragment() != null) {
            this.weatherData.getYrTabFragment().destroy();

        }
        if (this.weatherData.getYrDayTabFragment() != null) {
            this.weatherData.getYrDayTabFragment().destroy();

        }
        this.weatherData.getAds().destroy();
        this.weatherData.setvTargetBitmap(null);
        if (progressDialog != null)
            progressDialog.dismiss();
        if (pendingDialog != null)
            pendingDialog.dismiss();
        super.onDestroy();
        if (inAppPurchase != null) {
            inAppPurchase.destroy();
        }
        dmiResearch.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first back press (repeat count 0) with the drawer closed finishes the activity and
        // consumes the event. With the drawer open, it closes the drawer and falls through. All
        // other keys go to super, but false is always returned and super's result is ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (drawer.isDrawerOpen(navigationView) == false) {
                weatherData.getMainActivity().finish();
                return true;
            } else {
                drawer.closeDrawer(navigationView);
            }
        }
        super.onKeyDown(keyCode, event);
        return false;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("dmi", "onlowmemory");
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The drawer is closed before dispatching. Returning false leaves the item unmarked as
        // selected.
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        selectItem(menuItem.getItemId());
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dmiResearch is always paused, but the graph fragment is paused only when the pager is on
        // its page, DMI_YR.
        resumed = false;
        Log.d("dmi", "startpause");
        dmiResearch.pause();

        if (this.weatherData.getGraphTabFragment() != null
                && pager.getCurrentItem() == DMI_YR) {
            this.weatherData.getGraphTabFragment().onkindofPause();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = drawer.isDrawerOpen(navigationView);
        menu.findItem(R.id.action_websearch).setVisible(!drawerOpen);
        menu.findItem(R.id.action_gpssearch).setVisible(!drawerOpen);
        menu.findItem(R.id.action_messages).setVisible(!drawerOpen);
        // Shows the notification icon only when a message-center id is set and a welcome message
        // exists; otherwise the messages action shows the error indicator.
        if (this.weatherData.getMessageCenterId() != 0 &&
                this.weatherData.getMessageWelcome(this) != null) {

            menu.findItem(R.id.action_messages).setIcon(R.drawable.ic_audio_notification_am);
        } else {

            menu.findItem(R.id.action_messages).setIcon(R.drawable.indicator_input_error);

        }
        Log.d("dmi", "messagecenter" + this.weatherData.getMessageCenterId());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only two request codes are handled; results for any other request only reach super.
        switch (requestCode) {
            case WeatherData.MY_PERMISSIONS_REQUEST_LOCATION_DMI:
                dmiResearch.handlePermissionRequest();
                break;
            case WeatherData.MY_PERMISSIONS_REQUEST_LOCATION:
                // An empty result array counts as a denial. Denial returns the app to city mode:
                // normal weather view, swiping back on, warning-city and location modes off. Then
                // the choose dialog opens, unless one is already open (chooseDialog is non-null
                // until its listener runs).
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    try {
                    weatherData.setState(WeatherData.BYVEJR_STATE);

                    if (weatherData.getWeatherTabFragment() != null)
                        weatherData.getWeatherTabFragment().ShowWeatherNormal();
                    weatherData.getMainActivity().pager.setUserInputEnabled(true);
                    weatherData.setGettingTempCity(false);
                    weatherData.setCityLocation(weatherData.getMainActivity(), false);
                    if (chooseDialog == null) {
                        Toast toast = Toast.makeText(myapp, R.string.title_location_permission_settings, Toast.LENGTH_LONG);
                        toast.show();
                        chooseDialog = new ChooseDialog();
                        chooseDialog.setItemListenerWeather(ChooseListener, weatherData);
                        chooseDialog.show(weatherData.getMainActivity().getSupportFragmentManager(), "dialog");

                    }
                    } catch (Exception aE) {
                        aE.printStackTrace();
                    }


                } else {
                    // On a grant, the lookup starts only if coarse location is really granted and
                    // location mode is still on.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (weatherData.getCityLocation(weatherData.getMainActivity())) {
                            handleLocation.startStedbestemmelseOgOpdatering();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Receives the choose dialog's result and clears chooseDialog first, so a later denial can
     * open the dialog again.
     */
    public ChooseDialog.ItemClickedDialogListener ChooseListener = new ChooseDialog.ItemClickedDialogListener() {

        public void onFinishChooseDialog(int resultType, WeatherData mainwd) {
            chooseDialog = null;
            if (resultType == WeatherData.DIALOG_WATER_LEVEL) {
                // open water level
                Intent getTempCity = new Intent(mainwd.getMainActivity(), GetCity.class);
                getTempCity.putExtra("csvfile", "waterlevel.csv");
                mainwd.getMainActivity().startActivityForResult(getTempCity, WeatherData.ACTIVITY_GET_WATER_LEVEL);

            } else if (resultType == WeatherData.DIALOG_SEARCH_DANISH_CITY) {
                Intent getTempCity = new Intent(mainwd.getMainActivity(), GetCity.class);
                getTempCity.putExtra("csvfile", "postnumre_widget.csv");
                mainwd.getMainActivity().startActivityForResult(getTempCity, WeatherData.ACTIVITY_GET_DANISH_CITY);

            } else if (resultType == WeatherData.DIALOG_RETURN_SEARCH) {
                Graph.openSearch(mainwd);


            } else if (resultType == WeatherData.DIALOG_RETURN_GPS) {

                // Location mode is turned on at once, but the lookup and toast happen only when
                // askForLocation returns 0; any other value leaves the start to
                // onRequestPermissionsResult after the user answers.
                mainwd.setCityLocation(mainwd.getMainActivity(), true);
                if (mainwd.askForLocation(false, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                    mainwd.getMainActivity().handleLocation.startStedbestemmelseOgOpdatering();

                    Toast toast;
                    toast = Toast.makeText(mainwd.getMainActivity(), R.string.position_warning_text, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (resultType == WeatherData.DIALOG_SEARCH_DMI_CITY) {

                Graph.openSearch(mainwd);

            }
        }
    };


    @Override
    protected void onResume() {
        // Every tab fragment that exists gets this weatherData again, but onKindofResume is called
        // only for the fragment on the current page. The weather tab gets the extra false
        // argument.
        super.onResume();
        resumed = true;
        Log.d("dmi", "startresume");

        this.weatherData.setMainActivity(this);
        WeatherData.setDarkmode(WeatherData.getDarkmode(this), this);
        if (this.weatherData.getGraphTabFragment() != null
                && pager.getCurrentItem() == DMI_YR) {
            this.weatherData.getGraphTabFragment().setWeatherData(this.weatherData);
            this.weatherData.getGraphTabFragment().onKindofResume();
        } else if (this.weatherData.getGraphTabFragment() != null) {
            this.weatherData.getGraphTabFragment().setWeatherData(this.weatherData);
        }
        if (this.weatherData.getHourTabFragment() != null
                && pager.getCurrentItem() == DMI_TABLE) {
            this.weatherData.getHourTabFragment().setWeatherData(this.weatherData);

            this.weatherData.getHourTabFragment().onKindofResume();

        } else if (this.weatherData.getHourTabFragment() != null) {
            this.weatherData.getHourTabFragment().setWeatherData(this.weatherData);
        }
        if (this.weatherData.getTabRadarFragment() != null
                && pager.getCurrentItem() == RADAR) {
            this.weatherData.getTabRadarFragment().setWeatherData(this.weatherData);

            this.weatherData.getTabRadarFragment().onKindofResume();

        } else if (this.weatherData.getTabRadarFragment() != null) {
            this.weatherData.getTabRadarFragment().setWeatherData(this.weatherData);
        }
        if (this.weatherData.getWeatherTabFragment() != null
                && pager.getCurrentItem() == DMI_OLD) {
            this.weatherData.getWeatherTabFragment().setWeatherData(this.weatherData);

            this.weatherData.getWeatherTabFragment().onKindofResume(false);

        } else if (this.weatherData.getWeatherTabFragment() != null) {
            this.weatherData.getWeatherTabFragment().setWeatherData(this.weatherData);
        }
        if (this.weatherData.getYrDayTabFragment() != null
                && pager.getCurrentItem() == FIVEDAYS) {
            this.weatherData.getYrDayTabFragment().setWeatherData(this.weatherData);
            this.weatherData.getYrDayTabFragment().onKindofResume();

        } else if (this.weatherData.getYrDayTabFragment() != null) {
            this.weatherData.getYrDayTabFragment().setWeatherData(this.weatherData);
        }
        if (this.weatherData.getYrTabFragment() != null
                && pager.getCurrentItem() == YR_TABLE) {
            this.weatherData.getYrTabFragment().setWeatherData(this.weatherData);
            this.weatherData.getYrTabFragment().onKindofResume();

        } else if (this.weatherData.getYrTabFragment() != null) {
            this.weatherData.getYrTabFragment().setWeatherData(this.weatherData);
        }

        setTitleDrawer();

        weatherData.askForBackgroundLocation();
        weatherData.askForNotifications();
        // storedVersion is 0 when no version has been stored yet, which counts as a first install
        // below.
        SharedPreferences settings = this.getSharedPreferences("DmiByvejrFile", MODE_PRIVATE);
        int storedVersion = settings.getInt("version", 0);
        // The Tutela dialog opens at most once per activity instance, and never when weatherData
        // records it as already shown.
        if (!tutela.isTutelaRunned() && weatherData != null && !weatherData.getTutelaShown()) {
            tutela.showTutela();
            tutela.setTutelaRunned(true);
        }

        // The cookie dialog is considered only when the research dialog is not shown on this
        // resume. It then appears for as long as "isFirstRun" in localPreferences is still true.
        if (!dmiResearch.isDmiRunned() && weatherData != null && !weatherData.getResearchDMIShown()) {
            dmiResearch.showDMIResearch(false);
            dmiResearch.setDmiRunned(true);
        } else {
            SharedPreferences mPrefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            boolean isFirstRun = mPrefs.getBoolean("isFirstRun", true);
            if (isFirstRun) {
                showCookies();
            }
        }
        if (!locationRunned && weatherData != null && !weatherData.isLocationAlertAsked()) {
            locationRunned = true;
            showLocationAlert();
        }
        // Asks about the daily forecast for stored versions 0 to 45. Because the block below then
        // stores 51, the question appears once. Example: a fresh install (0) sees it, and an
        // upgrade from a stored 46 does not.
        if (storedVersion <= 45) {
            AlertDialog.Builder alert = new AlertDialog.Builder(weatherData.getMainActivity());
            alert.setPositiveButton(R.string.daily_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    weatherData.setDailyForecastEnabled(true);
                    weatherData.enableDailyAlarm();
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    weatherData.setDailyForecastEnabled(false);
                    // Canceled.
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.setMessage(getString(R.string.daily_message));
            alertDialog.setTitle(getString(R.string.daily_title));
            alertDialog.show();
        }
        // The changelog appears once per build. A stored 0 uses the dialog's default content, and
        // any other value uses changelog_update. A stored 21 also resets the message-center id to
        // 0.
        if (storedVersion <= VERSION_NUMBER) {
            if (storedVersion == 21) {

                WeatherData.setMessageCenterId(0, this.weatherData.getMainActivity());
            }
            ChangeLogDialog changeLogDialog = new ChangeLogDialog(this);
            changeLogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            if (storedVersion != 0) {
                changeLogDialog.setXmlFile(R.xml.changelog_update);
            }
            changeLogDialog.show();
            // store version number here
            SharedPreferences.Editor editor = settings.edit();
            // Storing VERSION_NUMBER + 1 makes both version checks false on later resumes.
            // Example: stored 51 > 50 and 51 > 45.
            editor.putInt("version", VERSION_NUMBER + 1);

            editor.apply();
        }
        // Must come after onCreate, which creates inAppPurchase.
        inAppPurchase.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {

        try {
            // Gives the graph fragment weatherData again and recreates the barometer before the
            // base onStart. getAdCode resets the ad interval to 0 on every start.
            if (weatherData != null && this.weatherData.getGraphTabFragment() != null) {
                this.weatherData.getGraphTabFragment().setWeatherData(this.weatherData);
            }
            Log.d("dmi", "onstart");
            if (dmiResearch != null)
                dmiResearch.createBarometer();
            getAdCode();
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showLocationAlert() {
        // Both buttons record that the question was asked. Closing the dialog without a button
        // leaves the flag unset, so a later activity instance asks again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.location_alert_header)
                .setMessage(R.string.background_loc_ask)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        weatherData.setLocationAlertAsked(true);
                    }
                }).setPositiveButton(R.string.turnon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting turns off the DK setting, turns on notices and location-based
                // warnings, then asks for coarse location.
                weatherData.setLocationAlertAsked(true);
                WeatherData.setDkEnabled(false, getApplicationContext());
                WeatherData.setNoticesEneabled(true, getApplicationContext());
                WeatherData.setWarningFromLocation(getApplicationContext(), true);
                weatherData.askForLocation(false, Manifest.permission.ACCESS_COARSE_LOCATION);

            }
        }).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handleLocation.stop();
    }

    private void selectItem(int itemId) {
        // Handles the drawer's fixed menu ids; any id not listed, such as the 0 used by items that
        // createAdapter adds, does nothing.
        switch (itemId) {
            case R.id.water_temp:
                weatherData.showWaterTemp();
                break;
            case R.id.last24hours:
                weatherData.showLast24();
                break;

            case R.id.pollen:
                weatherData.showPollen();

                break;
            case R.id.weatherarchive:
                weatherData.showWeatherArchive();


                break;
            case R.id.moreapps:
                // Reuses the changelog dialog with the changelog_update XML as this entry's
                // content.
                ChangeLogDialog changeLogDialog = new ChangeLogDialog(this);

                changeLogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                changeLogDialog.setXmlFile(R.xml.changelog_update);
                changeLogDialog.show();
                break;

            case R.id.facebook_link:

                try {
                    startActivity(getOpenFacebookIntent(this));
                } catch (Exception e) {
                }
                break;
            case R.id.lightning:
                // Both radar entries store a selection value and then jump to the last page,
                // pageCount - 1 = 5, which is RADAR.
                weatherData.saveRadarSelected(2);
                pager.setCurrentItem(pageCount - 1);
                Toast toast;
                toast = Toast.makeText(this, R.string.lighting_radar_text, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.weather_maps:
                weatherData.saveRadarSelected(0);
                pager.setCurrentItem(pageCount - 1);
                toast = Toast.makeText(this, R.string.lighting_radar_text, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.weather_maps_wetterzentrale:
                weatherData.showWeatherMapsWetterZentrale();


                break;
            case R.id.tidevand:
                weatherData.showTide();
                break;
            case R.id.dryindex:
                weatherData.showDroughtIndex();


                break;

            case R.id.notices:

                weatherData.showNotices();


                break;
            case R.id.landforecast:

                weatherData.showLandforecast();


                break;
            case R.id.cookie_title:

                showResetCookies();


                break;

            case R.id.sea_prognose:
                weatherData.mHavprognoseClicked();
                break;
            case R.id.alertsettings:
                Intent settingsActivity = new Intent(this.weatherData.getMainActivity(), AlertSettingsActicity.class);
                this.weatherData.getMainActivity().startActivity(settingsActivity);
                break;
            case R.id.settings:

                settingsActivity = new Intent(this.weatherData.getMainActivity(), SettingsActicity.class);
                this.weatherData.getMainActivity().startActivity(settingsActivity);

                break;
            case R.id.adfree:
                this.showPrice();
                break;
            case R.id.privacypolicy:
                String myUrl = "https://developer.example/privatlivspolitik";

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
                this.weatherData.openLink(myUrl, i);
                break;
            case R.id.rate_menu:

                // Opens the app's page through a market: URI. There is no catch here, unlike the
                // Facebook entry, so a device without a handler for that URI gets the activity
                // start error.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dmi.byvejr.vejret"));
                this.startActivity(intent);

                break;
            case R.id.send_mail:

                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@developer.example", null));

                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                startActivity(Intent.createChooser(email, getString(R.string.send_email)));

                break;
            case R.id.share_menu:


                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
                // The share text is the string resource followed directly by the store link.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share) + "https://market.android.com/details?id=dmi.byvejr.vejret");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.selector_text)));
                break;
            case R.id.help_menu:
                AlertDialog help = new AlertDialog.Builder(this).setTitle(R.string.help).
                        setPositiveButton(R.string.ok, null).
                        setMessage(getString(R.string.widgets) + getString(R.string.help_one) + getString(R.string.help_city) + getString(R.string.help_two)).create();
                help.show();

                break;
        }
    }

    /**
     * Moves slot two into three and slot one into two, together with their water flags, then puts
     * the new place in slot one; the old slot-three entry is dropped. Example: [A, B, C] with D
     * gives [D, A, B]; with C (a match in slot three) it gives [C, A, B].
     */
    private void setThreeToOne(String postnummer, String resultname, boolean water) {
        weatherData.setCityThree(weatherData.getCityTwo(), weatherData.getCityTwoWater());
        weatherData.setCityThreeName(weatherData.getCityTwoName());

        weatherData.setCityTwo(weatherData.getCityOne(), weatherData.getCityOneWater());
        weatherData.setCityTwoName(weatherData.getCityOneName());


        weatherData.setCityOne(postnummer, water);
        weatherData.setCityOneName(resultname);


    }

    private void showMessageList() {

        // While notices are still loading, a cancelable spinner opens and setShowMessage(true) is
        // recorded; otherwise any old spinner is closed and the message list opens, with its
        // result handled under ACTIVITY_GET_MESSAGES.
        if (weatherData.getGettingNotice()) {

            progressDialog = ProgressDialog.show(myapp, "", getString(R.string.please_wait), true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            weatherData.setShowMessage(true);

        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();

            }

            startActivityForResult(ResultActivity.ShowMessages(weatherData, this), WeatherData.ACTIVITY_GET_MESSAGES);

        }

    }

    private void showResetCookies() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cookie_title)
                .setMessage(Ads.getCookieString())
                .setNeutralButton(R.string.cookie_more_info, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String myUrl = "https://developer.example/privatlivspolitik";
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
                        weatherData.openLink(myUrl, i);
                    }
                }).setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset clears the ad consent state through Ads; the neutral button opens the
                // privacy page through weatherData.openLink.
                Ads.resetConsent(weatherData.getMainActivity());
            }
        }).

                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).

                show();
    }

    /**
     * Moves slot one into two and puts the new place in slot one; the old slot-two entry is
     * overwritten and slot three is untouched. Example: [A, B, C] with B gives [B, A, C].
     */
    private void swithOneAndTwo(String postnummer, String betegnelse, boolean water) {


        weatherData.setCityTwo(weatherData.getCityOne(), weatherData.getCityOneWater());
        weatherData.setCityTwoName(weatherData.getCityOneName());


        weatherData.setCityOne(postnummer, water);
        weatherData.setCityOneName(betegnelse);

    }


    /**
     * Keeps a three-slot most-recent list of favourites. The value stored is always favResult, but
     * comparisons use containerPostalCode, which can be extracted from JSON.
     */
    public void OrderFavorites(String favResult, String betegnelse, boolean water) {

        Log.d("dmi", "orderfavresult" + favResult);

        Log.d("dmi", "orderfavname" + betegnelse);

        Log.d("dmi", "whynot: " + weatherData.getCityOne() + "=" + favResult + "or" + betegnelse + "=" + weatherData.getCityOneName());

        Log.d("dmi", "whynot: " + weatherData.getCityTwo() + "=" + favResult + "or" + betegnelse + "=" + weatherData.getCityTwoName());

        Log.d("dmi", "whynot: " + weatherData.getCityThree() + "=" + favResult + "or" + betegnelse + "=" + weatherData.getCityThreeName());
        // A null name becomes "unknown" before it is used for comparing or storing.
        if (betegnelse == null) {
            betegnelse = "unknown";
        }
        String containerPostalCode = favResult;
        String containerFriendlyName = betegnelse;
        // Values up to 20 characters are compared as they are. Longer ones are parsed as JSON and
        // their "city" field is used; when parsing fails, the raw string is kept.
        if (favResult.length() > 20) {
            try {
                JSONObject json = new JSONObject(favResult);
                if (json.has("city")) {
                    containerPostalCode = json.getString("city");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        String one = weatherData.getCityOne();
        if (one != null && one.length() > 20) {
            try {
                JSONObject json = new JSONObject(one);
                if (json.has("city")) {
                    one = json.getString("city");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        String two = weatherData.getCityTwo();
        if (two != null && two.length() > 20) {
            try {
                JSONObject json = new JSONObject(two);
                if (json.has("city")) {
                    two = json.getString("city");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        String three = weatherData.getCityThree();
        if (three != null && three.length() > 20) {
            try {
                JSONObject json = new JSONObject(three);
                if (json.has("city")) {
                    three = json.getString("city");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Editor data is written before any comparison or move.
        weatherData.writeEditorData();
        // postalCode and one are the same
        if ((one != null && one.length() != 0 && one.compareTo(containerPostalCode) == 0)
                || (one != null && one.length() == 0 && weatherData.getCityOneName() != null && weatherData.getCityOneName().compareTo(containerFriendlyName) == 0)) {

            // not to update anything
            Log.d("dmi", "whynot: " + "alreadysaved");
        }

        else {
            // Reached for every change to the list. Example with [A, B, null]: picking B swaps to
            // [B, A, null]; picking D finds no match and, with slots one and two filled, shifts to
            // [D, A, B].
            weatherData.resetData(myapp);
            // else if to see if it needs to be swithed
            if ((two != null && two.length() != 0 && two.compareTo(containerPostalCode) == 0) || (two != null && two.length() == 0 && weatherData.getCityTwoName() != null && weatherData.getCityTwoName().compareTo(containerFriendlyName) == 0)) {

                swithOneAndTwo(favResult, betegnelse, water);
                createAdapter();
            }
            // else if to see if it needs to be swithed
            else if ((three != null && three.length() != 0 && three.compareTo(containerPostalCode) == 0) || (three != null && three.length() == 0 && weatherData.getCityThreeName() != null && weatherData.getCityThreeName().compareTo(containerFriendlyName) == 0)) {

                setThreeToOne(favResult, betegnelse, water);

                createAdapter();
            } else {

                // With no match, the first empty slot decides: slot one null fills it directly,
                // slot two null swaps, and otherwise everything shifts down and slot three is
                // dropped.
                if (weatherData.getCityOne() == null) {
                    weatherData.setCityOne(favResult, water);
                    weatherData.setCityOneName(betegnelse);
                } else if (weatherData.getCityTwo() == null)

                    swithOneAndTwo(favResult, betegnelse, water);

                else
                    setThreeToOne(favResult, betegnelse, water);

                createAdapter();


            }

        }
    }

    public void createAdapter() {
        // Rebuilds the drawer from scratch: a favourite entry for each slot with a non-null name,
        // then the static drawer menu, then the research and Tutela entries. All added items use
        // id 0, and their listeners return false, so each click also reaches
        // onNavigationItemSelected, which closes the drawer.
        navigationView.getMenu().clear();
        Menu menu = navigationView.getMenu();
        MenuItem mi = null;
        if (weatherData.getCityOneName() != null) {
            mi = menu.add(0, 0, 0, weatherData.getCityOneName());

            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Selecting slot one reloads that city without reordering the list.
                    weatherData.resetData(myapp);

                    weatherData.setDonotsaveEnteredNumber(false);
                    weatherData.setCity(weatherData.getCityOne());
                    weatherData.setWater(weatherData.getCityOneWater());
                    weatherData.setvTargetBitmap(null);
                    weatherData.getDownload().showsite();
                    return false;
                }
            });
        }
        if (weatherData.getCityTwoName() != null) {

            mi = menu.add(0, 0, 0, weatherData.getCityTwoName());

            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    weatherData.resetData(myapp);

                    weatherData.setDonotsaveEnteredNumber(false);
                    // The slot-two city and water flag are read before swithOneAndTwo, because the
                    // swap overwrites slot two with the old slot one.
                    String two = weatherData.getCityTwo();
                    boolean water = weatherData.getCityTwoWater();
                    swithOneAndTwo(weatherData.getCityTwo(), weatherData.getCityTwoName(),
                            weatherData.getCityTwoWater());
                    weatherData.setCity(two);
                    weatherData.setWater(water);

                    weatherData.setvTargetBitmap(null);
                    weatherData.getDownload().showsite();
                    createAdapter();
                    return false;
                }
            });
        }
        if (weatherData.getCityThreeName() != null) {

            mi = menu.add(0, 0, 0, weatherData.getCityThreeName());


            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    weatherData.resetData(myapp);

                    weatherData.setDonotsaveEnteredNumber(false);
                    // setCity reads slot three before setThreeToOne overwrites it. The arguments
                    // passed to setThreeToOne are also evaluated before the shift starts.
                    weatherData.setCity(weatherData.getCityThree());
                    weatherData.setWater(weatherData.getCityThreeWater());
                    setThreeToOne(weatherData.getCityThree(), weatherData.getCityThreeName(),
                            weatherData.getCityThreeWater());
                    weatherData.setvTargetBitmap(null);
                    weatherData.getDownload().showsite();
                    createAdapter();
                    return false;
                }
            });
        }
        navigationView.inflateMenu(R.menu.drawer_menu);
        mi = navigationView.getMenu().add(0, 0, 0, R.string.dmi_header);

        mi.setOnMenuItemClickListener(item -> {
                    dmiResearch.showDMIResearch(true);

                    return false;
                }

        );
        mi = navigationView.getMenu().add(0, 0, 0, R.string.tutela_link_title);

        mi.setOnMenuItemClickListener(item -> {
                    tutela.showTutela();

                    return false;
                }

        );
    }


    public void dismissDialog(WeatherData weatherData) {
        // Closes the number dialog if one exists, applies enteredNumber as both the DMI city and
        // its name, records it as a favourite when it is not null, and reloads the page.
        if (numberDialog != null) {
            numberDialog.dismiss();
        }
        weatherData.setCityDmi(enteredNumber);
        weatherData.setCityDmiName(enteredNumber);
        if (enteredNumber != null)
            weatherData.getMainActivity().OrderFavorites(enteredNumber, enteredNumber, false);
        weatherData.getDownload().showsite();

    }

    /**
     * viewNumber must be set before this is called. Once the field holds exactly 4 characters, the
     * dialog closes and the entry is applied. viewNumber and numberDialog are then cleared.
     */
    public void setText(String text, final WeatherData weatherData, TextView textView) {
        // The dialog's own number view mirrors the text given to textView.
        TextView number = (TextView) viewNumber.findViewById(R.id.number);
        number.setText(text);
        textView.setText(text);

        textView.clearComposingText();
        // Reset so that a value left from an earlier entry is not applied.
        enteredNumber = "";
        Log.d("mdi", "length eeo" + textView.getText().length());
        // Each call adds another watcher; addTextChangedListener keeps watchers from earlier calls
        // on the same TextView. Example: typing 1, 12, 123, 1234 triggers dismissDialog with
        // "1234" on the fourth character.
        textView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                enteredNumber = s.toString();

                if (s.length() == 4) {
                    dismissDialog(weatherData);
                    viewNumber = null;
                    numberDialog = null;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The argument is ignored, so the title always shows the slot-one favourite's name, or
        // nothing when that name is null.
        mTitle = weatherData.getCityOneName();
        getSupportActionBar().setTitle(mTitle);
    }

    public void setTitleDrawer() {
        // Unlike setTitle, a null slot-one name leaves the current title in place, although mTitle
        // still takes the null.
        if (weatherData != null &&
                (mTitle = weatherData.getCityOneName()) != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    /**
     * Shows the Tutela dialog when it has not run in this instance and is not recorded as shown,
     * then the cookie dialog, whose buttons decide whether isFirstRun stays true.
     */
    public void showCookies() {
        if (weatherData != null) {
            if (!tutela.isTutelaRunned() &&
                    !weatherData.getTutelaShown()) {
                tutela.showTutela();
                tutela.setTutelaRunned(true);
            }
            // The same "localPreferences" file that onResume reads "isFirstRun" from is handed to
            // the accept and privacy listeners.
            SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
            new AlertDialog.Builder(this).setTitle(R.string.cookie_title).setMessage(Ads.getCookieString())
                    .setPositiveButton(R.string.ok, new CookieAcceptListener(prefs))
                    .setNegativeButton(R.string.adfree_title, new CookiePriceListener(this))
                    .setNeutralButton(R.string.cookie_more_info, new CookiePrivacyListener(this, prefs)).show();
        }
    }

    private void getAdCode() {
        // Called from every onStart, so the ad interval is reset to 0 whenever the activity
        // becomes visible.
        WeatherData.setAdInterval(0, getApplicationContext());

    }

    public static DMIbyvejrActivity getMain() {
        // Returns the most recently created instance, or null before any onCreate has run.
        return myapp;
    }

    public int ActionBarHeight() {
        // Height in pixels of the support action bar; it is 0 until the bar has been laid out.
        return getSupportActionBar().getHeight();
    }


    public void showPrice() {
        // Opens the purchase prompt; the adfree drawer entry uses this, and the result comes back
        // under PURCHASE_REQUEST_CODE.
        inAppPurchase.showPrice();
    }

    public void startDMIYRTab() {
        // Jumps to page 4 (DMI_YR) with the default smooth scroll, which also fires the touch-slop
        // callback.
        pager.setCurrentItem(DMI_YR);
    }
}
