/*
 * Shows weather images for the chosen location: it resolves the location, downloads two or three
 * images in parallel, stacks them into one bitmap sized for the screen, and hands that bitmap to
 * the image view and the zoom view. handleData is the entry point. It rejects calls while a batch
 * is still arriving, resolves a long location string on a background thread when needed, and
 * passes on to handleDataUI, which throttles repeats and starts one RemoteCallTaskImage per image.
 * Each image arrives in urlImageListener, which counts arrivals in noofimageread against
 * noOfImages and switches to the alternate source on failure. On the last arrival it calls
 * saveimage and then showbyvejrRead. The shared WeatherData object carries the URLs, location,
 * view state and finished bitmaps between these steps and the activity.
 */
package dmi.byvejr.vejret;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.extra.BrandLocation;
import dmi.byvejr.vejret.graphs.Graph;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment holding the pull-to-refresh weather image, its zoom view and the sun and moon text
 * line; it is its own refresh listener.
 */
public class WeatherFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Last instance whose view was created, returned by getWeatherFrag; nothing in this class
     * clears it.
     */
    private static WeatherFragment myapp;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WeatherData weatherData;

    private Byvejr byvejr;
    private ByvejrZoomMain byvejrZoomMain = null;
    private ViewFlipper viewFlipper;
    private TextView textWarning;
    private Button dmiyrButton;
    private TextView dmiClosingTitle;

    private TouchImageView touchImageView = null;

    /**
     * Counts images that failed while the device was online; it is reset to 0 when a batch
     * completes or the user picks try again, and at 6 or more the error dialog path is taken.
     */
    private int max_counter = 0;
    private boolean noAd = true;
    private boolean noAdForce = false;
    private RelativeLayout relativeLayout = null;
    private View viewNumber = null;
    private boolean isDestroyed = false;
    private boolean firsttime = false;
    /**
     * Counts readData retries while weatherData is still null; at most 7 delayed retries are
     * posted.
     */
    private int retrystart = 0;
    private String enteredNumber;
    private TextView edittext2;
    private Dialog adDialog;

    /**
     * Acts on the choice from ChooseDialog. The two search choices open GetCity, each with its own
     * CSV file and request code. The GPS choice turns on location-based city and starts
     * positioning at once. The DMI search choice opens the graph search.
     */
    final ChooseDialog.ItemClickedDialogListener chooseListener = (selectedId, weatherData1) -> {
        switch (selectedId) {
            case WeatherData.DIALOG_WATER_LEVEL -> {
                Intent myIntent = new Intent(weatherData1.getMainActivity(), GetCity.class);
                myIntent.putExtra("csvfile", "waterlevel.csv");
                weatherData1.getMainActivity().startActivityForResult(myIntent, WeatherData.ACTIVITY_GET_WATER_LEVEL);
            }
            case WeatherData.DIALOG_SEARCH_DANISH_CITY -> {
                Intent myIntent = new Intent(weatherData1.getMainActivity(), GetCity.class);
                myIntent.putExtra("csvfile", "postnumre_widget.csv");
                weatherData1.getMainActivity().startActivityForResult(myIntent, WeatherData.ACTIVITY_GET_DANISH_CITY);
            }
            case WeatherData.DIALOG_RETURN_GPS -> {
                weatherData1.setCityLocation(weatherData1.getMainActivity(), true);
                weatherData1.getMainActivity().handleLocation.startStedbestemmelseOgOpdatering();
                Toast.makeText(weatherData1.getMainActivity(), R.string.position_warning_text, Toast.LENGTH_LONG).show();
            }
            case WeatherData.DIALOG_SEARCH_DMI_CITY -> Graph.openSearch(weatherData1);
        }
    };

    ImageView favoriteImage;



    public WeatherFragment() {
        //Constructor needed
    }

    /**
     * Number of images expected in the current batch. -1 means no batch is running; since
     * noofimageread is never below -1, handleData then accepts a new request.
     */
    private int noOfImages = -1;
    private String postal = "";

    /**
     * Time and location of the last started request; handleDataUI skips a new request for the same
     * location within 10 seconds.
     */
    private long lastTime = 0L;
    private String lastNumber = "";

    /**
     * Passed to every RemoteCallTaskImage to pick the source; it is set to false after a failed
     * image, and nothing in this class sets it back to true.
     */
    private boolean useDmi = true;
    private boolean retriedbeta = false;
    private String tempUrlToRetry = "";
    /**
     * Set by each of the three buttons of the repeated-failure dialog, so once answered the dialog
     * is not shown again by this instance.
     */
    private boolean warningShown = false;
    /**
     * Images received so far in the current batch, compared with noOfImages both in the listener
     * and in handleData.
     */
    private int noofimageread = 0;
    private TextView sunsetView;
    /**
     * Slots for the current batch, indexed by the image number given to each RemoteCallTaskImage,
     * and allocated when the first image of the batch arrives.
     */
    Bitmap[] bitmaps = null;

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.625, 20 dp is
     * 52.5, which rounds to 53.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns half the difference between the real display height and the usable height; with 2400
     * and 2280 it returns 60. saveimage only tests the result for zero.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        weatherData.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        weatherData.getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        Log.d("DMI", "usableHeight: " + usableHeight);
        Log.d("DMI", "realHeight: " + realHeight);

        // When the real height is not greater than the usable height, nothing is excluded from the
        // usable area, so 0 is returned.
        if (realHeight > usableHeight)
            return (realHeight - usableHeight) / 2;
        else
            return 0;
    }

    /**
     * Resolves the img sources in the sunset HTML to drawables: the sun and moon rise and set
     * icons and moon phase symbols 0 to 18, each bounded to a 20 dp square.
     */
    private class ImageGetter implements Html.ImageGetter {

        public ImageGetter() {
        }

        @Override
        public Drawable getDrawable(String source) {
            int id;

            if (source.equals("sunrise")) {
                id = R.drawable.sunrise;
            } else if (source.equals("sunset")) {
                id = R.drawable.sunset;
            } else if (source.equals("moonset")) {
                id = R.drawable.moonset;
            } else if (source.equals("moonrise")) {
                id = R.drawable.moonrise;
            } else if (source.equals("moon_phase_symbol0")) {
                id = R.drawable.moon_phase_symbol0;
            } else if (source.equals("moon_phase_symbol1")) {
                id = R.drawable.moon_phase_symbol1;
            } else if (source.equals("moon_phase_symbol2")) {
                id = R.drawable.moon_phase_symbol2;
            } else if (source.equals("moon_phase_symbol3")) {
                id = R.drawable.moon_phase_symbol3;
            } else if (source.equals("moon_phase_symbol4")) {
                id = R.drawable.moon_phase_symbol4;
            } else if (source.equals("moon_phase_symbol5")) {
                id = R.drawable.moon_phase_symbol5;
            } else if (source.equals("moon_phase_symbol6")) {
                id = R.drawable.moon_phase_symbol6;
            } else if (source.equals("moon_phase_symbol7")) {
                id = R.drawable.moon_phase_symbol7;
            } else if (source.equals("moon_phase_symbol8")) {
                id = R.drawable.moon_phase_symbol8;
            } else if (source.equals("moon_phase_symbol9")) {
                id = R.drawable.moon_phase_symbol9;
            } else if (source.equals("moon_phase_symbol10")) {
                id = R.drawable.moon_phase_symbol10;
            } else if (source.equals("moon_phase_symbol11")) {
                id = R.drawable.moon_phase_symbol11;
            } else if (source.equals("moon_phase_symbol12")) {
                id = R.drawable.moon_phase_symbol12;
            } else if (source.equals("moon_phase_symbol13")) {
                id = R.drawable.moon_phase_symbol13;
            } else if (source.equals("moon_phase_symbol14")) {
                id = R.drawable.moon_phase_symbol14;
            } else if (source.equals("moon_phase_symbol15")) {
                id = R.drawable.moon_phase_symbol15;
            } else if (source.equals("moon_phase_symbol16")) {
                id = R.drawable.moon_phase_symbol16;
            } else if (source.equals("moon_phase_symbol17")) {
                id = R.drawable.moon_phase_symbol17;
            } else if (source.equals("moon_phase_symbol18")) {
                id = R.drawable.moon_phase_symbol18;
            } else {
                return null;
            }
            // A detached fragment has no context, so no drawable is returned.
            if (getContext() != null && getContext().getResources() != null) {
                Drawable d = ResourcesCompat.getDrawable(getContext().getResources(), id, null);
                d.setBounds(0, 0, dpToPx(20, getContext()), dpToPx(20, getContext()));
                return d;
            } else
                return null;
        }
    }

    /**
     * Called once per downloaded image with that image's batch index; a null entry in results
     * means the download failed.
     */
    private RemoteCallTaskImage.RemoteCallImageListener urlImageListener = new RemoteCallTaskImage.RemoteCallImageListener() {
        @Override
        public void onRemoteCallImageComplete(Bitmap[] results, int noofimage) {
            try {
                // When the fragment is no longer attached, the image is dropped but the batch is
                // marked complete, so handleData accepts the next request.
                if (!(isAdded() && !isDestroyed)) {
                    Log.d("dmi", "showsite destroyed" + isDestroyed);
                    noofimageread = noOfImages;
                    return;
                }

                //if dmi is down, switch to the other, or give a warning
                for (int i = 0; i < results.length; i++) {
                    // isOnline is passed true, so when offline it shows the connection dialog and
                    // the failure is not counted.
                    if (results[i] == null && isOnline(weatherData, true)) {
                        max_counter++;
                        Log.d("dmi", "dmi down" + max_counter);

                        // The warning only appears when the last expected image fails and the
                        // alternate source is already in use. If the primary source is still in
                        // use, the request is repeated at once on the alternate source instead,
                        // as a new batch.
                        if (noofimageread == noOfImages - 1)
                            if (textWarning != null && !useDmi) {
                                textWarning.setVisibility(View.VISIBLE);
                                textWarning.setText(R.string.warning_dmi_down);
                                touchImageView.setVisibility(View.GONE);
                                // The tab switch happens only when the start tab, parsed as an
                                // integer, equals DMI_OLD; a start tab that does not parse ends up
                                // in the catch below.
                                if (weatherData.getMainActivity() != null && Integer.parseInt(weatherData.getStartTab()) == DMIbyvejrActivity.DMI_OLD) {
                                    weatherData.getMainActivity().startDMIYRTab();
                                    Toast.makeText(weatherData.getMainActivity(), getString(R.string.dmi_toat_not_working), Toast.LENGTH_LONG).show();
                                }

                                return;
                            } else if (useDmi) {
                                // lastTime is cleared so that the 10 second guard in handleDataUI
                                // does not block the repeat for the same postal; handleDataUI then
                                // resets noofimageread and sets noOfImages for the new batch.
                                useDmi = false;
                                lastTime = 0;
                                handleDataUI(postal);
                                return;
                            }

                        // After six failed images, the dialog appears unless the user chose not to
                        // see it or has already answered it. Either way the spinner stops and the
                        // batch is marked complete, so later requests are not blocked.
                        if (max_counter >= 6) {
                            if (!(WeatherData.getDoNotShowDmi(weatherData.getMainActivity()) || warningShown)) {
                                new AlertDialog.Builder(weatherData.getMainActivity()).setTitle(weatherData.getMainActivity()
                                        .getString(R.string.error_ex)).setPositiveButton(weatherData.getMainActivity()
                                        .getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        warningShown = true;
                                    }
                                }).setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Try again clears the failure count before starting a
                                        // fresh download.
                                        max_counter = 0;
                                        weatherData.getDownload().showsite();
                                        warningShown = true;
                                    }
                                }).setNeutralButton(R.string.dontshow, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WeatherData.saveDoNotShowDmi(true, weatherData.getMainActivity());
                                        warningShown = true;
                                    }
                                }).setMessage(R.string.error_dmi).create().show();

                                getmSwipeRefreshLayout().setRefreshing(false);
                                // The normal state and pager swiping are restored, as when leaving
                                // zoom, so the user is not left in a locked view.
                                weatherData.setState(WeatherData.BYVEJR_STATE);
                                weatherData.getMainActivity().pager.setUserInputEnabled(true);
                                noofimageread = noOfImages;
                                return;
                            } else {

                                getmSwipeRefreshLayout().setRefreshing(false);
                                noofimageread = noOfImages;
                                return;
                            }
                        }
                    }
                }
                // The array is created on the first arrival of a batch and sized from noOfImages.
                if (noofimageread == 0)
                    bitmaps = new Bitmap[noOfImages];
                noofimageread++;
                // With more than one image, each result goes into its own slot, so arrival order
                // does not matter; a batch of one takes results as it is.
                if (noOfImages != 1) {
                    bitmaps[noofimage] = results[0];
                } else {
                    bitmaps = results;
                    noofimageread = 1;
                }
                weatherData.setvWidth(0);

                // Runs only after the last expected image; slots whose download failed stay null
                // and are left out below.
                if (noofimageread >= noOfImages) {
                    if (textWarning != null) {
                        textWarning.setVisibility(View.GONE);
                        touchImageView.setVisibility(View.VISIBLE);
                    }

                    max_counter = 0;
                    //Combining bitmaps, saving pictures and giving the started showbyvejr a signal

                    //Fill mBitmapByVejr without null[] strings
                    Bitmap[] mBitmapByVejrNew;
                    int counts = 0;
                    int totalheight = 0, totalwidth = 0;
                    // Example: heights 400, 300 and 200 with widths 600, 600 and 580 give a width
                    // of 600 and a total height of 900.
                    for (int i = 0; i < bitmaps.length; i++) {
                        if (bitmaps[i] != null) {
                            if (bitmaps[i].getWidth() > totalwidth) {
                                totalwidth = bitmaps[i].getWidth();
                            }
                            totalheight += bitmaps[i].getHeight();
                            counts++;
                        }
                    }

                    mBitmapByVejrNew = new Bitmap[counts];
                    int newcount = 0;
                    for (int i = 0; i < bitmaps.length; i++) {
                        if (bitmaps[i] != null) {
                            mBitmapByVejrNew[newcount] = bitmaps[i];
                            newcount++;
                        }
                    }

                    weatherData.setvWidth(totalwidth);
                    weatherData.setvHeight(totalheight);
                    weatherData.setmBitmapByVejr(mBitmapByVejrNew);

                    getmSwipeRefreshLayout().setRefreshing(false);
                    // The order matters. saveimage reads the width, height and compacted array
                    // stored just above and sets the target bitmap that showbyvejrRead then draws.
                    saveimage(weatherData);

                    setZoomIn();
                    showbyvejrRead(weatherData);
                    viewFlipper.setDisplayedChild(0);
                    // Resetting to -1 ends the batch, so the guard in handleData lets the next
                    // call through.
                    noOfImages = -1;
                }
            } catch (Exception ex) {
                // Any exception only stops the spinner and prints the trace; the batch counters
                // are not touched here.
                Log.d("dmi", "showsite catch");
                getmSwipeRefreshLayout().setRefreshing(false);
                ex.printStackTrace();
            }

        }
    };

    /**
     * Checking online
     *
     * @param weatherData the dataclass
     * @param showMessage including show message
     * @return if online
     */
    private boolean isOnline(final WeatherData weatherData, boolean showMessage) {

        // Only the active network is checked, and a network that is still connecting counts as
        // online.
        ConnectivityManager cm = (ConnectivityManager) weatherData.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();


        if (netInfo != null && netInfo.isConnectedOrConnecting())

        {

            return true;
        } else if (showMessage) {
            try {
                new AlertDialog.Builder(weatherData.getMainActivity()).setTitle(weatherData.getMainActivity().getString(R.string.error)).setPositiveButton(weatherData.getMainActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton(weatherData.getMainActivity().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try again restarts the download through the download helper.
                        weatherData.getDownload().showsite();

                    }
                }).setMessage(weatherData.getMainActivity().getString(R.string.online_message)).create().show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Leaves zoom: state 0, pager swiping and pull-to-refresh enabled again, content reloaded and
     * the ad shown.
     */
    public void ShowWeatherNormal() {
        byvejrZoomMain.setVisibility(View.INVISIBLE);
        sunsetView.setVisibility(View.VISIBLE);

        // The flipper goes back to the first child only when leaving the zoom state; otherwise the
        // current child stays.
        if (weatherData.getState() == WeatherData.BYVEJR_STATE_ZOOM)
            viewFlipper.setDisplayedChild(0);
        weatherData.setState(WeatherData.BYVEJR_STATE);
        weatherData.getMainActivity().pager.setUserInputEnabled(true);
        getmSwipeRefreshLayout().setEnabled(true);
        weatherData.getDownload().showsite();
        showAd();

    }

    /**
     * Enters zoom: state 1. Pager swiping and pull-to-refresh are turned off so gestures reach
     * the zoomed image, and the ad is hidden.
     */
    public void ShowWeatherZoom() {
        byvejrZoomMain.setVisibility(View.VISIBLE);
        sunsetView.setVisibility(View.GONE);
        viewFlipper.setDisplayedChild(1);
        weatherData.setState(WeatherData.BYVEJR_STATE_ZOOM);
        weatherData.getMainActivity().pager.setUserInputEnabled(false);
        getmSwipeRefreshLayout().setEnabled(false);
        hideAd();
    }

    /**
     * Loads or shows the image, but only when the data says it is old. With GPS-based city on and
     * entered numbers allowed to be saved, positioning starts and its result is handled elsewhere.
     * Otherwise the city comes from the stored postnummer, or "0000" when none is stored or there
     * is no activity.
     */
    private void readData() {
        try {
            if (weatherData != null ){
                if (weatherData.isImageOld()) {

                    boolean locating = false;
                    if (weatherData.getMainActivity() != null && weatherData.getCityLocation(weatherData.getMainActivity()) && !weatherData.isDonotsaveEnteredNumber()) {
                        weatherData.getMainActivity().handleLocation.startStedbestemmelseOgOpdatering();
                        locating = true;
                    } else {
                        if (weatherData.getCity() == null && weatherData.getMainActivity() != null) {
                            SharedPreferences settings = weatherData.getMainActivity().getSharedPreferences("DmiByvejrFile", Context.MODE_PRIVATE);
                            weatherData.setCity(settings.getString("postnummer", "0000"));
                        } else if (weatherData.getCity() == null && weatherData.getMainActivity() == null) weatherData.setCity("0000");
                    }
                    Log.d("dmi", "time3 weather" + weatherData.getCity() + "ksk" + weatherData.getCityOne());
                    if (!locating) {
                        // "0000" means no location is known, so the user is asked to choose one
                        // instead of a download starting.
                        if (weatherData.getCityOne().equalsIgnoreCase("0000")) {
                            weatherData.setGettingTempCity(false);
                            ChooseDialog dlg = new ChooseDialog();
                            dlg.setItemListenerWeather(weatherData.getMainActivity().ChooseListener, weatherData);
                            dlg.show(weatherData.getMainActivity().getSupportFragmentManager(), "dialog");
                            firsttime = true;
                        } else {
                            // A missing target bitmap triggers a download; an existing one is
                            // shown again and only the sunset text is recomputed.
                            if (weatherData.getvTargetBitmap() == null) {
                                weatherData.setvTargetBitmap(null);
                                weatherData.getDownload().showsite(false);
                            } else {
                                showbyvejrRead(weatherData);
                                getmSwipeRefreshLayout().setRefreshing(false);
                                weatherData.getDownload().calculateSunsetNew(-1, weatherData);
                            }
                            Log.d("dmi", "time3 weather" + weatherData.getCity() + "ksk" + weatherData.getCityOne());

                        }
                    }

                    Log.d("dmi", "urlABsetGettingNotice");

                }
            } else if (weatherData == null){
                retrystart++;
                if (retrystart < 8)
                    new Handler().postDelayed(() -> readData(), 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the fade in and fade out animations on the flipper before the finished image is shown.
     */
    private void setZoomIn() {
        Animation in = AnimationUtils.loadAnimation(weatherData.getMainActivity(), R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(weatherData.getMainActivity(), R.anim.fade_out);
        viewFlipper.setInAnimation(in);
        viewFlipper.setOutAnimation(out);
    }
	

    public void setNoOfImages() {


    }

    /**
     * Builds the image URLs for a location and starts one download per image. The kind of request
     * is chosen from the data and the string. Water level when the data says so; otherwise 5
     * characters use the _gl URLs, 4 characters go through validatePostnum first, 6 to 19
     * characters fetch two world images, and any other length starts nothing.
     */
    private void handleDataUI(String temploc) {
        // kept for the image listener, which repeats the request on the alternate source
        postal = temploc;

        weatherData.getSeaLevel();
        // Example: a second request for the same location 4 s after the first stops the spinner
        // and returns; after 10 s, or for another location, it goes on.
        if ((lastTime + 10000) > System.currentTimeMillis() && lastNumber.equals(temploc)) {
            getmSwipeRefreshLayout().setRefreshing(false);
            return;
        } else
            lastNumber = temploc;

        lastTime = System.currentTimeMillis();
        // The new batch starts counting from zero before any download is started.
        noofimageread = 0;
        if (textWarning != null) {
            textWarning.setVisibility(View.GONE);
            touchImageView.setVisibility(View.VISIBLE);
        }

        // When showDMIEnd shows the closing notice, no download starts and the rest of this method
        // is skipped.
        if (showDMIEnd())
            return;

        if (weatherData != null && weatherData.isWater()) {
            // The three water-level URLs differ only in the date: today, tomorrow and the day
            // after.
            String urltop2 = weatherData.getUrl1_water() + temploc + weatherData.getUrl1_2_water();
            Date curDateicon = new Date();
            Calendar calicon = Calendar.getInstance();
            calicon.setTime(curDateicon);

            // dates are written as yyyyMMdd
            String day = calicon.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
            day += calicon.get(Calendar.DAY_OF_MONTH);

            String month = (calicon.get(Calendar.MONTH) + 1) < 10 ? "0" : "";
            month += (calicon.get(Calendar.MONTH) + 1);

            // Example: day 7 in calendar month index 8 gives "07" and "09", appended after the
            // year.
            String date2 = Integer.toString(calicon.get(Calendar.YEAR)) + month + day;

            // Second day
            calicon.setTimeInMillis(calicon.getTimeInMillis() + 24 * 60 * 60 * 1000);
            day = calicon.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
            day += calicon.get(Calendar.DAY_OF_MONTH);

            month = (calicon.get(Calendar.MONTH) + 1) < 10 ? "0" : "";
            month += (calicon.get(Calendar.MONTH) + 1);

            String dateplus1 = Integer.toString(calicon.get(Calendar.YEAR)) + month + day;

            // third day
            calicon.setTimeInMillis(calicon.getTimeInMillis() + 24 * 60 * 60 * 1000);
            day = calicon.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
            day += calicon.get(Calendar.DAY_OF_MONTH);

            month = ((calicon.get(Calendar.MONTH) + 1) < 10) ? "0" : "";
            month += (calicon.get(Calendar.MONTH) + 1);

            String dateplus2 = Integer.toString(calicon.get(Calendar.YEAR)) + month + day;

            noOfImages = 3;
            // The second argument is the slot index the listener uses, so each image lands in its
            // own place whichever finishes first.
            new RemoteCallTaskImage(urlImageListener, 0, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urltop2 + date2 + weatherData.getUrl1_3_water());
            new RemoteCallTaskImage(urlImageListener, 1, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urltop2 + dateplus1 + weatherData.getUrl1_3_water());
            new RemoteCallTaskImage(urlImageListener, 2, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urltop2 + dateplus2 + weatherData.getUrl1_3_water());
        } else {
            if (temploc.length() == 5) {
                noOfImages = 3;

                new RemoteCallTaskImage(urlImageListener, 0, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl1_gl() + temploc + weatherData.getUrl1_2() + weatherData.getUsikkerhed());

                new RemoteCallTaskImage(urlImageListener, 1, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl2_gl() + temploc + weatherData.getUrl2_2() + weatherData.getUsikkerhed());

                new RemoteCallTaskImage(urlImageListener, 2, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl3_gl() + temploc + weatherData.getUrl3_2() + weatherData.getUsikkerhed());

                weatherData.setOldPostNummer(temploc);

            } else if (temploc.length() == 4) {
                // The value validatePostnum returns, not the raw input, goes into all three URLs
                // and is stored as the old postal number.
                String postnummer = weatherData.validatePostnum(temploc);
                noOfImages = 3;
                new RemoteCallTaskImage(urlImageListener, 0, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl1() + postnummer + weatherData.getUrl1_2() + weatherData.getUsikkerhed());

                new RemoteCallTaskImage(urlImageListener, 1, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl2() + postnummer + weatherData.getUrl2_2() + weatherData.getUsikkerhed());

                new RemoteCallTaskImage(urlImageListener, 2, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl3() + postnummer + weatherData.getUrl3_2() + weatherData.getUsikkerhed());
                weatherData.setOldPostNummer(postnummer);
            } else if (temploc.length() > 5 && temploc.length() < 20) {
                // World locations use the same base URL with two different endings, giving two
                // images.
                noOfImages = 2;

                new RemoteCallTaskImage(urlImageListener, 0, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl1_world() + temploc + weatherData.getUrl1_2_world());

                new RemoteCallTaskImage(urlImageListener, 1, useDmi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weatherData.getUrl1_world() + temploc + weatherData.getUrl2_2_world());
                weatherData.setOldPostNummer(temploc);
            } else {
                // A count of 0 marks that no batch is running, so handleData is not blocked; the
                // Denmark warning appears only when the location comes from positioning.
                noOfImages = 0;
                weatherData.setvTargetBitmap(null);

                getmSwipeRefreshLayout().setRefreshing(false);
                if (weatherData.getCityLocation(weatherData.getMainActivity())) {
                    if (textWarning != null) {
                        textWarning.setVisibility(View.VISIBLE);
                        textWarning.setText(R.string.warning_denmark);
                        touchImageView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // The location is kept under the same preferences key readData falls back on, except for
        // water-level locations or when saving entered numbers is turned off.
        if(!weatherData.isDonotsaveEnteredNumber() && !weatherData.isWater()){
            SharedPreferences settings = weatherData.getMainActivity().getSharedPreferences("DmiByvejrFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("postnummer", weatherData.getCityOne());
            editor.apply();
        }

        // Reached for every kind of location here, including the case where no download was
        // started.
        weatherData.getDownload().calculateSunsetNew(-1, weatherData);


    }

    /**
     * Entry point for a new location. It returns at once when the fragment or its data is not
     * ready, or while a batch is still arriving. In that case the spinner is stopped and the
     * request is dropped, not queued.
     */
    public void handleData(final String temploc, boolean notGPS) {

        // If weatherData is null, the first test already succeeds, so getBaseActivity is never
        // called on null.
        if (!(weatherData != null && getmSwipeRefreshLayout() != null && isAdded() && !isDestroyed) || weatherData.getBaseActivity() == null) {
            Log.d("dmi", "omsthing null");
            return;

        } else if (noofimageread < noOfImages) {
            Log.d("dmi", "showsite omsthing else null" + noofimageread + "noofimages" + noOfImages);

            getmSwipeRefreshLayout().setRefreshing(false);
            return;
        }
        weatherData.writeEditorData();
        // Strings longer than 20 characters are resolved by BrandLocation on a new thread. The
        // result is stored in postal, saved as a favorite and passed to handleDataUI on the UI
        // thread, where views can be touched.
        if (temploc.length() > 20) {
            new Thread(new Runnable() {


                @Override
                public void run() {
                    postal = BrandLocation.getPostnummer(temploc, weatherData);
                    weatherData.saveFavorite(true);
                    weatherData.getBaseActivity().runOnUiThread(() -> handleDataUI(postal));
                }
            }).start();
        } else handleDataUI(temploc);
    }


    /**
     * Stacks the images into one bitmap with 2-pixel white gaps and fits it to the screen.
     * Example: heights 400, 300 and 200 at width 600 give a 600 by 906 canvas, with images drawn
     * at 0, 402 and 704.
     */
    public void saveimage(WeatherData weatherData) {


        // The previous bitmap is recycled before the new one is made, so a view still holding it
        // can no longer draw it.
        if (weatherData.getvTargetBitmap() != null) {
            weatherData.getvTargetBitmap().recycle();
            weatherData.setvTargetBitmap(null);
        }

        System.gc();
        // RGB_565 has no alpha and uses two bytes per pixel; the white fill is what shows in the
        // gaps between images.
        Bitmap bigBitmap = Bitmap.createBitmap(weatherData.getvWidth(), weatherData.getvHeight() + 2 * (weatherData.getmBitmapByVejr().length - 1), Bitmap.Config.RGB_565);
        Canvas bigCanvas = new Canvas(bigBitmap);
        bigCanvas.drawColor(Color.WHITE);
        int tempHeight = 0;
        //draw normal
        for (int i = 0; i < weatherData.getmBitmapByVejr().length; i++) {
            if (weatherData.getmBitmapByVejr()[i] != null) {
                bigCanvas.drawBitmap(weatherData.getmBitmapByVejr()[i], 0, tempHeight, null);
                tempHeight += weatherData.getmBitmapByVejr()[i].getHeight() + 2;
            }
        }

        int screenWidth, screenHeight;

        Display display = weatherData.getMainActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int navbarheight;
        Rect rectangle;

        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        TextView sunsetText = weatherData.getMainActivity().findViewById(R.id.sunset);
        TabLayout tabLayout = weatherData.getMainActivity().findViewById(R.id.tabs);

        // The heights of the tabs and the sunset line are taken off the free height; a missing
        // sunset view counts as 0.
        int tabAndSunheights = tabLayout.getHeight() + (sunsetText != null ? sunsetText.getHeight() : 0);
        int scaleHeight;
        // In landscape the target height is a multiple of the free height: 1.5 times for two
        // images and 2.5 times otherwise.
        if (weatherData.getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleHeight = (int) ((screenHeight - tabAndSunheights - weatherData.getMainActivity().ActionBarHeight()) * (weatherData.getmBitmapByVejr().length == 2 ? 1.5 : 2.5));
        } else {
            rectangle = new Rect();
            Window window = weatherData.getMainActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            // the status bar is only taken off when no navigation bar is found
            navbarheight = 0;
            if (getNavigationBarHeight() == 0)
                navbarheight = rectangle.top;
            // In portrait the free height also excludes the ad view, the action bar and either the
            // status bar or nothing, as decided above.
            scaleHeight = screenHeight - tabAndSunheights - navbarheight - weatherData.getMainActivity().ActionBarHeight() - getAdviewHeight();

        }


        // The height is never less than the height the stack has when its width is fitted to the
        // screen. Example: a screen 1080 wide and an image 600 wide give a factor of 1.8, so a
        // stack of 906 needs 1631, which replaces a smaller value such as 1500.
        if (((float) screenWidth / bigBitmap.getWidth()) * tempHeight > scaleHeight)
            scaleHeight = Math.round(((float) screenWidth / bigBitmap.getWidth()) * tempHeight);
        Log.d("DMI", "saveimage: " + bigBitmap.getWidth() + "kk " + screenWidth + "h:" + ((float) screenWidth / bigBitmap.getWidth() * tempHeight) + "h:" + scaleHeight);

        weatherData.setscaleHeight(scaleHeight);

        // Only an image narrower than the screen is scaled, to the full screen width and
        // scaleHeight; a wider one is copied at its own size, while scaleHeight is still stored.
        if (bigBitmap.getWidth() < screenWidth)
            weatherData.setvTargetBitmap(Bitmap.createScaledBitmap(bigBitmap, screenWidth, scaleHeight, true));
        else
            weatherData.setvTargetBitmap(Bitmap.createBitmap(bigBitmap));
    }

    /**
     * The ad height counts as 0 when there is no data.
     */
    public int getAdviewHeight() {

        if (weatherData != null)
            return weatherData.getAds().getAdviewHeight();
        return 0;
    }

    public void showAd() {
        if (weatherData != null)
            weatherData.getAds().showAd(null);
    }

    public void hideAd() {

        if (weatherData != null)
            weatherData.getAds().hideAd();
    }

    /**
     * Returns true and replaces the image with the closing notice, its title and the button to the
     * other tab when WeatherData.avoidDMI says so. It needs textWarning, so before the view exists
     * it returns false.
     */
    private boolean showDMIEnd() {
        boolean dmiend = WeatherData.avoidDMI();
        if (dmiend && textWarning != null) {
            weatherData.setvTargetBitmap(null);
            dmiyrButton.setVisibility(View.VISIBLE);
            dmiClosingTitle.setVisibility(View.VISIBLE);
            textWarning.setVisibility(View.VISIBLE);
            textWarning.setText(R.string.warning_dmi_closing);
            touchImageView.setVisibility(View.GONE);
            getmSwipeRefreshLayout().setRefreshing(false);
            return true;
        }
        return false;
    }

    public void showbyvejrRead(WeatherData weatherData) {
        // The target bitmap must already be set, since its width is read for the log before the
        // image is passed on.
        Log.d("dmi2", "showread" + weatherData.getvTargetBitmap().getWidth());
        byvejr.setimage(weatherData.getvTargetBitmap(), weatherData, byvejrZoomMain);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.main, container, false);
        myapp = this;
        Log.d("dmi", "showsite ssstart weather" + System.currentTimeMillis());
        try {

            getArguments();
            // When the data has lost its activity, the one from DMIbyvejrActivity.getMain is set
            // again before any view uses it.
            if (weatherData != null && weatherData.getMainActivity() == null) {
                weatherData.setMainActivity(DMIbyvejrActivity.getMain());
            }
            byvejrZoomMain = v.findViewById(R.id.byvejrzoom);
            byvejr = v.findViewById(R.id.byvejr);
            sunsetView = v.findViewById(R.id.sunset);
            sunsetView.setVisibility(View.VISIBLE);
            touchImageView = v.findViewById(R.id.byvejr_zoom);
            viewFlipper = v.findViewById(R.id.flipper1);
            relativeLayout = v.findViewById(R.id.relative_main);
            textWarning = v.findViewById(R.id.fcoowarning);
            dmiyrButton = v.findViewById(R.id.dmiyr_button);
            dmiClosingTitle = v.findViewById(R.id.dmi_closing_title);

            dmiyrButton.setOnClickListener(v1 -> weatherData.getMainActivity().startDMIYRTab());

            favoriteImage = v.findViewById(R.id.favorite);
            // The star is shown as selected at once, before handleFavorite runs.
            favoriteImage.setOnClickListener(view -> {
                favoriteImage.setImageResource(R.drawable.ic_menu_star_selected);
                if (weatherData != null)
                    weatherData.handleFavorite(favoriteImage, true);
            });
            setmSwipeRefreshLayout((SwipeRefreshLayout) v.findViewById(R.id.ptr_layout));
            if (getmSwipeRefreshLayout() != null) {
                getmSwipeRefreshLayout().setOnRefreshListener(this);
                getmSwipeRefreshLayout().setColorSchemeResources(R.color.blue_bright, R.color.blue_dark, R.color.blue_light, android.R.color.darker_gray);
                getmSwipeRefreshLayout().invalidate();

                // Every touch on the refresh layout is also sent to the zoomable image; returning
                // the shared touch flag lets the image keep its gesture from starting a refresh.
                getmSwipeRefreshLayout().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        touchImageView.dispatchTouchEvent(motionEvent);
                        return WeatherData.getTouchHandled();
                    }
                });
            }
            // Clearing the bitmap means readData, reached through onKindofResume below, downloads
            // a new image rather than reusing the old one.
            if (weatherData != null)
                weatherData.setvTargetBitmap(null);

            byvejrZoomMain.SetWeatherData(weatherData);

            // readData runs now; if the data is not set yet, it keeps retrying, and onResume can
            // supply the data from the activity.
            onKindofResume(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;

    }

    @Override
    public void onRefresh() {

        // A pull that the image handled as its own gesture only stops the spinner; otherwise the
        // bitmap is cleared and a new download starts.
        if (!WeatherData.getTouchHandled()) {
            weatherData.setvTargetBitmap(null);
            weatherData.getDownload().showsite();
        } else {
            getmSwipeRefreshLayout().setRefreshing(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The data is taken from the activity only when it is missing or has no base activity, and
        // this fragment is registered on it before readData runs again.
        if (weatherData == null || weatherData.getBaseActivity() == null) {
            weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
            weatherData.setWeatherFragment(this);
            byvejrZoomMain.SetWeatherData(weatherData);
            onKindofResume(true);
        }
    }

    /**
     * fromResume forces a fresh image even when the data does not call the image old; the favorite
     * star is refreshed before readData runs.
     */
    public void onKindofResume(boolean fromResume) {
        if (weatherData != null && (weatherData.isImageOld() || fromResume)){
            weatherData.setvTargetBitmap(null);
		}

        if (weatherData != null && favoriteImage != null)
            weatherData.handleFavorite(favoriteImage, false);

        readData();
    }


    public void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    public SwipeRefreshLayout getmSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setmSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
    }


    /**
     * Renders the sun and moon line from HTML, with img tags resolved by ImageGetter; nothing is
     * shown before the view is created.
     */
    public void updateSunsetview(String text) {

        if (sunsetView != null) {
            sunsetView.setText(Html.fromHtml(text, new ImageGetter(), null));
            sunsetView.setVisibility(View.VISIBLE);
        }

    }

    public void setWeatherFragment(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    public static WeatherFragment getWeatherFrag() {
        return myapp;
    }

    /**
     * Marks the fragment as gone, so late image callbacks and handleData stop, and cancels the
     * sunset task if one is set.
     */
    public void destroy() {
        isDestroyed = true;
        if (sunsetTask != null)
            sunsetTask.cancel(true);
    }

    private static AsyncTask<Void, Void, List<Spanned>> sunsetTask;
}
