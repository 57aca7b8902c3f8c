package com.raltatia.sdk.domain;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the network-measurement SDK's facade (src/main/java/com/raltatia/sdk/domain/
 * RaltatiaSdk.kt; the SDK's own sources stay out of the build). It holds only the members the app
 * calls. It measures nothing: it records its state in its own preferences file, so the state
 * survives like the SDK's does. Collection starts only after initialize got a key.
 */
public final class RaltatiaSdk {
    private static final String PREFS_NAME = "raltatia_sdk_standin";
    private static final String KEY_CLIENT_KEY = "client_key";
    private static final String KEY_COLLECTING = "data_collection";

    private RaltatiaSdk() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context, String clientKey) {
        if (clientKey == null || clientKey.trim().length() == 0)
            return;
        prefs(context).edit().putString(KEY_CLIENT_KEY, clientKey).commit();
    }

    public static void startDataCollection(Context context) {
        if (prefs(context).getString(KEY_CLIENT_KEY, null) == null)
            return;
        prefs(context).edit().putBoolean(KEY_COLLECTING, true).commit();
    }

    public static void stopDataCollection(Context context) {
        prefs(context).edit().putBoolean(KEY_COLLECTING, false).commit();
    }

    public static boolean isDataCollectionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_COLLECTING, false);
    }
}
