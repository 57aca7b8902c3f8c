/*
 * Gives each screen its own WeatherData bound to that screen, tracks whether the screen is in the
 * foreground, and offers a check for TLS 1.2 support.
 */
package dmi.byvejr.vejret.mobileservices;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import dmi.byvejr.vejret.data.WeatherData;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Base of the app's activities. Each instance gets its own WeatherData, which is bound to the
 * activity before the subclass's onCreate body runs. isActive is true while the activity is in
 * front, between onResume and onPause.
 */
public class BaseActivity extends AppCompatActivity {
    public WeatherData weatherData = null;
    public boolean isActive = false;

    /**
     * Checks that the platform's security provider offers TLS 1.2, which every https download of
     * the app needs. A missing protocol is only logged; the download then reports its own error.
     */
    public static void checkSSL(Context context) {
        try {
            // The returned SSLContext is discarded; the call only tests whether some provider
            // offers the protocol.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Log.d("dmi", "no TLSv1.2 provider");
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // weatherData is created before super.onCreate, so anything that runs during the
        // framework's onCreate, such as restoring fragments, already finds it set and bound.
        weatherData = new WeatherData();
        weatherData.setBaseActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActive is set after super.onResume and cleared before super.onPause, so it is true
        // only inside the resumed window.
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }
}
