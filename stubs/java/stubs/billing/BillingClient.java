package stubs.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stand-in for the app store's billing service (not part of this build). It sells nothing: a
 * purchase through it answers unpaid (billing unavailable). It keeps the store's side of things in
 * its own preferences file: the products it lists with their prices, which products the user owns,
 * and how many purchases were tried. A product becomes owned only through setPurchased, a call
 * that only tests make. Answers use the store's result keys and codes.
 */
public class BillingClient {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String PREFS_NAME = "billing_standin";
    /**
     * The store's listing: the one product the app sells, priced in micro-units of DKK.
     */
    private static final String LISTED_SKU = "adfree";
    private static final long LISTED_PRICE_MICROS = 15000000L;

    private final SharedPreferences prefs;
    private boolean connected;

    public BillingClient(Context context) {
        prefs = prefsOf(context);
        connected = true;
    }

    private static SharedPreferences prefsOf(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Test-only: records that the user owns (or no longer owns) the product.
     */
    public static void setPurchased(Context context, String sku, boolean owned) {
        prefsOf(context).edit().putBoolean("owned_" + sku, owned).commit();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPurchased(String sku) {
        return connected && prefs.getBoolean("owned_" + sku, false);
    }

    /**
     * The listed price in Danish format, e.g. "15,00 kr.", or null for a product the store does
     * not list.
     */
    public String getPrice(String sku) {
        if (!connected || !LISTED_SKU.equals(sku))
            return null;
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("da", "DK"));
        return format.format(LISTED_PRICE_MICROS / 1000000.0);
    }

    /**
     * Tries to buy the product and returns the store's answer. Nothing can be paid here, so a
     * listed product that is not owned answers RESULT_BILLING_UNAVAILABLE. An owned product answers
     * RESULT_ITEM_ALREADY_OWNED with its purchase data.
     */
    public Intent purchase(String sku) {
        prefs.edit().putInt("purchase_attempts", getPurchaseAttempts() + 1).commit();
        Intent answer = new Intent();
        if (!connected) {
            answer.putExtra(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        } else if (!LISTED_SKU.equals(sku)) {
            answer.putExtra(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        } else if (isPurchased(sku)) {
            answer.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
            try {
                JSONObject data = new JSONObject();
                data.put("productId", sku);
                data.put("purchaseState", 0);
                answer.putExtra(INAPP_PURCHASE_DATA, data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A listed product that is not owned answers at once here, where the real store would
            // first open its own payment screen.
            answer.putExtra(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        }
        return answer;
    }

    public int getPurchaseAttempts() {
        return prefs.getInt("purchase_attempts", 0);
    }

    public void endConnection() {
        connected = false;
    }
}
