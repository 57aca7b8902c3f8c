/*
 * Owns one ad banner per WeatherData and keeps it in step with the ad-free flag and the stored
 * consent answer. initAd creates the banner and requests an ad once, addAdView and showAd place it
 * in a layout, and hideAd and destroy take it away. getAdviewHeight reports the space the banner
 * takes. The static cookie methods have no instance, so they read the default preferences through
 * the application context saved by the last constructor that had an activity. reloadAd reaches the
 * live banner again through the activity's WeatherData.
 */
package dmi.byvejr.vejret.mobileservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.ads.AdBanner;

/**
 * The banner at the bottom of the main screen. No ads are set up while the app is ad-free
 * (WeatherData's "ad_free"). The user's answer on personalised ads is kept in the default
 * preferences: "ad_consent" holds the answer and "consentdate" (WeatherData's consent date) when it
 * was given; 0 means no answer, and then only non-personalised ads are requested. The cookie dialog
 * shows getCookieString() and resets the answer through resetConsent.
 */
public class Ads {
    private static final String PREF_AD_CONSENT = "ad_consent";
    /**
     * Static, so it is shared by every instance. It stays null until an Ads is built with an
     * activity, and while it is null getCookieString returns an empty string.
     */
    private static Context appContext = null;

    private final WeatherData weatherData;
    /**
     * Null until initAd runs and again after destroy; every method checks it before use.
     */
    private AdBanner adView = null;

    public Ads(WeatherData weatherData) {
        this.weatherData = weatherData;
        if (weatherData.getBaseActivity() != null)
            appContext = weatherData.getBaseActivity().getApplicationContext();
    }

    /**
     * The text the cookie dialog shows: what the ads do with cookies and the user's current answer.
     */
    public static String getCookieString() {
        Context context = appContext;
        if (context == null)
            return "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String state;
        // Ad-free wins over any stored answer, so neither the date nor the consent key is read in
        // that case.
        if (settings.getBoolean("ad_free", false)) {
            state = context.getString(R.string.cookie_adfree);
        } else {
            long date = settings.getLong("consentdate", 0);
            // A zero date is the state resetConsent writes, and it shows as no answer whatever
            // ad_consent holds.
            if (date == 0) {
                state = context.getString(R.string.cookie_consent_none);
            } else {
                // The date is always formatted in Danish long form, whatever the device locale is.
                String day = DateFormat.getDateInstance(DateFormat.LONG, new Locale("da", "DK")).format(new Date(date));
                // If a date is set but the key is missing, the answer reads as refused.
                if (settings.getBoolean(PREF_AD_CONSENT, false))
                    state = context.getString(R.string.cookie_consent_given, day);
                else
                    state = context.getString(R.string.cookie_consent_refused, day);
            }
        }
        return context.getString(R.string.cookie_text) + "\n\n" + state;
    }

    /**
     * Clears the user's answer, so only non-personalised ads are requested, and asks again. The
     * new answer is stored with today's date and the banner is requested again with it.
     */
    public static void resetConsent(final Activity activity) {
        if (activity == null)
            return;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both keys are cleared before the dialog shows, so dismissing the dialog without pressing
        // a button leaves no answer stored. The reload that follows makes the banner
        // non-personalised before the user answers.
        settings.edit().remove(PREF_AD_CONSENT).putLong("consentdate", 0).apply();
        reloadAd(activity);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.cookie_title)
                .setMessage(R.string.cookie_consent_question)
                .setPositiveButton(R.string.consent_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveConsent(activity, true);
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveConsent(activity, false);
                    }
                }).show();
    }

    private static void saveConsent(Activity activity, boolean personalized) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply writes in the background but updates the in-memory preferences at once, so the
        // ad_consent value that isPersonalized reads during the reload is already the new one.
        settings.edit().putBoolean(PREF_AD_CONSENT, personalized)
                .putLong("consentdate", System.currentTimeMillis()).apply();
        reloadAd(activity);
    }

    private static void reloadAd(Activity activity) {
        // Only a BaseActivity carries the WeatherData whose Ads owns the banner, so for any other
        // activity nothing is reloaded.
        if (activity instanceof BaseActivity && ((BaseActivity) activity).weatherData != null) {
            Ads ads = ((BaseActivity) activity).weatherData.getAds();
            if (ads != null && ads.adView != null)
                ads.adView.loadAd(ads.isPersonalized());
        }
    }

    /**
     * Both an answer date and a yes are needed. If either is missing, only non-personalised ads
     * are requested.
     */
    private boolean isPersonalized() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(weatherData.getBaseActivity());
        return weatherData.getConsentDate() != 0 && settings.getBoolean(PREF_AD_CONSENT, false);
    }

    public boolean getAdfree() {
        return weatherData.getAdfree();
    }

    /**
     * Creates the banner and requests an ad. Does nothing while ad-free or once a banner exists.
     */
    public void initAd() {
        // The check for an existing banner stops repeated calls, such as those from showAd, from
        // creating a second banner.
        if (getAdfree() || adView != null || weatherData.getBaseActivity() == null)
            return;
        adView = new AdBanner(weatherData.getBaseActivity());
        adView.loadAd(isPersonalized());
    }

    /**
     * Puts the banner into layout, first when top is set, otherwise last.
     */
    public void addAdView(LinearLayout layout, boolean top) {
        if (layout == null || adView == null || getAdfree())
            return;
        // A view can have only one parent, and addView throws if the view is still attached
        // elsewhere, so the banner is first detached from any earlier layout.
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, adView.getBannerHeight());
        if (top)
            layout.addView(adView, 0, params);
        else
            layout.addView(adView, params);
    }

    /**
     * Height of the shown banner in pixels, 0 when none is shown.
     */
    public int getAdviewHeight() {
        if (adView == null || adView.getParent() == null || adView.getVisibility() != View.VISIBLE)
            return 0;
        // This is the height requested in addAdView's layout params (getBannerHeight), not a
        // measured height.
        return adView.getLayoutParams().height;
    }

    public void hideAd() {
        // GONE rather than INVISIBLE, so the banner gives up its space and getAdviewHeight then
        // returns 0.
        if (adView != null)
            adView.setVisibility(View.GONE);
    }

    /**
     * Shows the banner again, first putting it into layout when one is given. Once the app is
     * ad-free, the banner is removed instead.
     */
    public void showAd(LinearLayout layout) {
        if (getAdfree()) {
            destroy();
            return;
        }
        if (layout != null) {
            // initAd makes sure a banner exists and does nothing if one already does. addAdView
            // then moves the banner to the end of the given layout.
            initAd();
            addAdView(layout, false);
        }
        if (adView != null)
            adView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the banner from the screen and releases it.
     */
    public void destroy() {
        if (adView != null) {
            // The banner is detached before it is destroyed, so the layout never holds a destroyed
            // view. Nulling the field lets initAd create a new banner later.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
