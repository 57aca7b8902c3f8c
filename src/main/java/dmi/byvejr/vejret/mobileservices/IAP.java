/*
 * Keeps WeatherData's ad-free flag in line with the store and runs the purchase. init creates the
 * BillingClient and queries ownership, and onResume queries again. setAdfree applies the result to
 * the banner: it removes the banner when the app becomes ad-free and recreates it when the flag is
 * withdrawn. showPrice offers the product, and buy starts the purchase and feeds the store's
 * answer into the main activity's onActivityResult.
 */
package dmi.byvejr.vejret.mobileservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import org.json.JSONObject;

import stubs.billing.BillingClient;

/**
 * The ad-free purchase, the only thing the app sells (DMIbyvejrActivity.AD_FREE_PURCHASE). The
 * store's answer is kept in WeatherData's "ad_free", which Ads reads. The store's answer to a
 * purchase comes back to the activity as the result of request PURCHASE_REQUEST_CODE (27), which
 * hands it to handleResponse.
 */
public class IAP {
    private final WeatherData weatherData;
    /**
     * Null before init and after destroy; every store call checks it first.
     */
    private BillingClient billingClient = null;

    public IAP(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    /**
     * Connects to the store and reads which products the user owns.
     */
    public void init() {
        if (weatherData.getBaseActivity() == null)
            return;
        billingClient = new BillingClient(weatherData.getBaseActivity());
        queryPurchases();
    }

    public void onResume() {
        queryPurchases();
    }

    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * The store is the authority on the purchase: "ad_free" follows what it reports as owned.
     */
    private void queryPurchases() {
        // While the client is not connected nothing changes, so the flag keeps its last stored
        // value.
        if (billingClient == null || !billingClient.isConnected())
            return;
        boolean owned = billingClient.isPurchased(DMIbyvejrActivity.AD_FREE_PURCHASE);
        Log.d("dmi", "adfree owned " + owned);
        setAdfree(owned);
    }

    /**
     * A stored "ad_free" that the store does not confirm kept the activity from setting up the
     * banner, so it is set up here, as the activity does.
     */
    private void setAdfree(boolean adfree) {
        boolean wasAdfree = weatherData.getAdfree();
        weatherData.setAdfree(adfree);
        // Example: the stored flag is true and the store reports false. Then wasAdfree is true and
        // adfree is false, so a banner is created and appended to linear_layout_parent. If the
        // flag was false and stays false, the banner is left untouched.
        if (adfree && weatherData.getAds() != null)
            weatherData.getAds().destroy();
        else if (wasAdfree && weatherData.getAds() != null && weatherData.getMainActivity() != null) {
            weatherData.getAds().initAd();
            weatherData.getAds().addAdView(weatherData.getMainActivity().findViewById(R.id.linear_layout_parent), false);
        }
    }

    /**
     * Offers the ad-free purchase at the store's price. Buying hands the store's answer to the
     * activity as the result of request 27.
     */
    public void showPrice() {
        final Activity activity = weatherData.getBaseActivity();
        if (activity == null)
            return;
        // An ad-free user gets only a notice, with no call to the store.
        if (weatherData.getAdfree()) {
            Toast.makeText(activity, R.string.adfree_already, Toast.LENGTH_LONG).show();
            return;
        }
        String price = null;
        if (billingClient != null)
            price = billingClient.getPrice(DMIbyvejrActivity.AD_FREE_PURCHASE);
        // Without a client or a price from the store, nothing can be bought, so only a notice is
        // shown.
        if (price == null) {
            new AlertDialog.Builder(activity).setTitle(R.string.adfree_title)
                    .setMessage(R.string.adfree_no_price)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.adfree_title)
                .setMessage(activity.getString(R.string.adfree_price, price))
                .setPositiveButton(R.string.adfree_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        buy();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void buy() {
        if (billingClient == null || weatherData.getMainActivity() == null)
            return;
        Intent answer = billingClient.purchase(DMIbyvejrActivity.AD_FREE_PURCHASE);
        // A missing response code counts as an error and becomes RESULT_CANCELED.
        int response = answer.getIntExtra(BillingClient.RESPONSE_CODE, DMIbyvejrActivity.BILLING_RESPONSE_RESULT_ERROR);
        int resultCode = response == DMIbyvejrActivity.BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Calling onActivityResult directly sends the purchase answer through the activity's usual
        // request handling.
        weatherData.getMainActivity().onActivityResult(DMIbyvejrActivity.PURCHASE_REQUEST_CODE, resultCode, answer);
    }

    /**
     * Request 27. A purchase of the ad-free product, or the store saying it is already owned,
     * makes the app ad-free. Any other answer leaves isAdfree as it was.
     */
    public boolean handleResponse(boolean isAdfree, Intent data) {
        Activity activity = weatherData.getBaseActivity();
        // With no data, the flag is returned unchanged and no message is shown.
        if (data == null)
            return isAdfree;
        int response = data.getIntExtra(BillingClient.RESPONSE_CODE, DMIbyvejrActivity.BILLING_RESPONSE_RESULT_ERROR);
        Log.d("dmi", "purchase response " + response);
        boolean bought = false;
        // Already owned counts as bought without reading any purchase data.
        if (response == DMIbyvejrActivity.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            bought = true;
        } else if (response == DMIbyvejrActivity.BILLING_RESPONSE_RESULT_OK) {
            try {
                // An OK answer counts only if the purchase data parses and names the ad-free
                // product. Missing or malformed data throws, the exception is printed, and bought
                // stays false.
                JSONObject purchase = new JSONObject(data.getStringExtra(BillingClient.INAPP_PURCHASE_DATA));
                bought = DMIbyvejrActivity.AD_FREE_PURCHASE.contentEquals(purchase.getString("productId"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bought) {
            setAdfree(true);
            if (activity != null)
                Toast.makeText(activity, R.string.adfree_thanks, Toast.LENGTH_LONG).show();
            return true;
        }
        // A cancel by the user gets no message; any other unsuccessful answer shows the failure
        // notice.
        if (response != DMIbyvejrActivity.BILLING_RESPONSE_RESULT_USER_CANCELED && activity != null)
            Toast.makeText(activity, R.string.adfree_failed, Toast.LENGTH_LONG).show();
        return isAdfree;
    }

    /**
     * Request 28: after the user signed in to the store, the owned products are read again.
     */
    public void handleLoginResponse(Intent data) {
        if (data == null)
            return;
        // Purchases are read again only after a successful sign-in.
        if (data.getIntExtra(BillingClient.RESPONSE_CODE, DMIbyvejrActivity.BILLING_RESPONSE_RESULT_ERROR)
                == DMIbyvejrActivity.BILLING_RESPONSE_RESULT_OK)
            queryPurchases();
    }
}
