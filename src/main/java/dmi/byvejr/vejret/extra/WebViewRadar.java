/*
 * Shows one of three map pages in a WebView and treats three buttons as a single-choice selector.
 * Each button calls an update method that has the shared WeatherData load its page into the
 * WebView, saves the choice as 0, 1 or 2, and highlights only that button. onResume links the
 * fragment to the activity's WeatherData and then reloads the saved choice through
 * updateRadarData, so returning to the tab shows the last selection. A touch listener on the
 * WebView stops the activity's pager from taking swipes that start in the middle band of the
 * screen, so the map can be panned instead.
 */
package dmi.byvejr.vejret.extra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

public class WebViewRadar extends Fragment {
    /**
     * Assigned in onCreateView; every update method does nothing while it is still null.
     */
    private WebView webView = null;

    private Button dmiradar;
    private TextView lightning;
    private Button windyButton;

    /**
     * Shared app state, assigned by onKindofResume or setWeatherData; while null, updateRadarData
     * and the three update methods return without loading anything.
     */
    WeatherData weatherData;
    static WebViewRadar instance;

    /**
     * Decided on each ACTION_DOWN and then read by the ACTION_MOVE events of the same touch.
     */
    private boolean intercepMove=true;

    public WebViewRadar() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = new View(this.getActivity());

        v= inflater.inflate(R.layout.webview, container, false);
        // to find the ViewID get the WebView reference
        webView = (WebView)v.findViewById(R.id.rainviewerwebview);

        // enable JavaScript and DOM storage
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // WebViewClient allows you to handle
        // onPageFinished and override Url loading.
        webView.setWebViewClient(new WebViewClient());

        dmiradar = (Button)v.findViewById(R.id.dmibutton);
        windyButton = (Button)v.findViewById(R.id.windybutton);
        lightning = (Button)v.findViewById(R.id.lightingbutton);
        // The click listeners set the highlight themselves as well as through the update methods,
        // so the highlight changes even when the update method skips loading because weatherData
        // or webView is null.
        dmiradar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDMIData();
                dmiradar.setSelected(true);
                windyButton.setSelected(false);
                lightning.setSelected(false);
            }
        });
        windyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateWindyData();
                windyButton.setSelected(true);
                dmiradar.setSelected(false);
                lightning.setSelected(false);
            }
        });
        lightning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLightningData();
                lightning.setSelected(true);
                dmiradar.setSelected(false);
                windyButton.setSelected(false);
            }
        });

        // If weatherData has not been assigned yet, this call does nothing; onResume repeats it
        // once weatherData is set.
        updateRadarData();

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        WindowManager wm = (WindowManager) weatherData.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        // Width in pixels of the default display, read through the activity that
                        // WeatherData holds.
                        int deviceWidth = display.getWidth();
                        // only take over the swipe when the touch starts away from the screen edges
                        if (((event.getX()*100 > deviceWidth*15) && event.getX()*100 < deviceWidth*85)){
                            intercepMove=true;
                        }
                        else{
                            intercepMove=false;
                        }
                        Log.d("dmi","intercept"+intercepMove);
                        if(intercepMove) {
                            // Turning off pager input at touch start keeps the pager from paging
                            // while the finger drags inside the map.
                            weatherData.getMainActivity().pager.setUserInputEnabled(false);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("dmi","intercept"+intercepMove);
                        if(intercepMove) {
                            if(weatherData.getMainActivity().pager!=null) {
                                // Asks the pager and its ancestors not to intercept the rest of
                                // this gesture, so the WebView keeps getting the move events.
                                weatherData.getMainActivity().pager.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Pager input is turned back on for every up or cancel event, whether or
                        // not this touch turned it off.
                        weatherData.getMainActivity().pager.setUserInputEnabled(true);
                        break;
                }

                // Returning false leaves the event unconsumed, so the WebView still handles it and
                // can pan or zoom the page.
                return false;
            }
        });
        return v;
    }


    /**
     * Fetches WeatherData from the hosting DMIbyvejrActivity when none is held or when its base
     * activity is null, registers this fragment with it, then reloads the saved choice;
     * requireActivity throws if the fragment is not attached.
     */
    public void onKindofResume() {
        if (weatherData == null || weatherData.getBaseActivity() == null) {
            weatherData = ((DMIbyvejrActivity) requireActivity()).weatherData;
            weatherData.setTabRadarFragment(this);
        }
        updateRadarData();
    }

    @Override
    public void onResume() {
        super.onResume();
        onKindofResume();
    }


    /**
     * Loads page 0 and saves 0 as the choice that updateRadarData restores later.
     */
    public void updateDMIData() {
        if (weatherData != null && webView != null) {
            weatherData.showDMIRadar(webView);
            weatherData.saveRadarSelected(0);
            if (dmiradar != null) {
                dmiradar.setSelected(true);
                lightning.setSelected(false);
                windyButton.setSelected(false);
            }
        }
    }
    /**
     * Loads page 2 and saves 2 as the choice that updateRadarData restores later.
     */
    public void updateLightningData() {
        if (weatherData != null && webView != null) {
            weatherData.showLightning(webView);
            weatherData.saveRadarSelected(2);
            if (lightning != null) {
                lightning.setSelected(true);
                dmiradar.setSelected(false);
                windyButton.setSelected(false);
            }
        }
    }
    /**
     * Dispatches on the saved choice: 1 goes to updateWindyData, 0 to updateDMIData, 2 to
     * updateLightningData; any other value leaves the WebView as it is.
     */
    public void updateRadarData() {
        if (weatherData != null &&  weatherData.getRadarSelected() == 1) {
            updateWindyData();
        }else if (weatherData != null &&  weatherData.getRadarSelected() == 0) {
            updateDMIData();
        }else if (weatherData != null &&  weatherData.getRadarSelected() == 2) {
            updateLightningData();
         }
    }

    /**
     * Loads page 1 and saves 1 as the choice that updateRadarData restores later.
     */
    public void updateWindyData() {
        if (weatherData != null && webView != null) {
            weatherData.showWindyRadar(webView);
            weatherData.saveRadarSelected(1);

            if (windyButton != null) {
                windyButton.setSelected(true);
                dmiradar.setSelected(false);
                lightning.setSelected(false);
            }
        }
    }

    /**
     * Returns the static instance field as it stands, which may be null.
     */
    public static WebViewRadar getWeatherFrag() {
        return instance;
    }

    /**
     * Lets the owner supply WeatherData before onResume; onKindofResume keeps it unless its base
     * activity is null.
     */
    public void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

}
