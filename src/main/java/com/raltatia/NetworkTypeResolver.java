/*
 * Picks a radio network type code from ConnectionChecker's state, the running SDK level and the
 * app's targetSdkVersion. On API 29 and later, an app targeting 29 or higher that is not connected
 * scans ConnectivityManager networks and returns the first mobile subtype, or 0. In other cases
 * TelephonyManager is asked. It gives the data network type on API 30 and later when connected,
 * and getNetworkType otherwise. Without a TelephonyManager the result is -1.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NetworkTypeResolver {
    public Context context;
    public SdkChecker sdkChecker;
    @Nullable
    public final ConnectivityManager connectivityManager;
    @NonNull
    public final ConnectionChecker connectionChecker;

    public NetworkTypeResolver(@NonNull Context context, @NonNull ConnectionChecker connectionChecker, @NonNull SdkChecker sdkChecker) {
        this.context = context;
        this.sdkChecker = sdkChecker;
        // Looked up once here and reused on every resolve call.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectionChecker = connectionChecker;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final int resolveNetworkType(TelephonyManager telephonyManager) {
        boolean isConnected = this.connectionChecker.isConnected();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int networkType = 0;
            // If the package lookup fails, -1 remains, and since -1 < 29 the network scan below is
            // skipped.
            int targetSdkVersion = -1;
            try {
                String packageName = context.getPackageName();
                targetSdkVersion = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // This branch always returns, so on API 29 and later the TelephonyManager path runs
            // only when connected or when the target is below 29. For example, API 30, target 30,
            // disconnected and no mobile network gives 0.
            if (targetSdkVersion >= 29 && !isConnected) {
                // Take the subtype of the first mobile network among all networks
                if (this.connectionChecker.isAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Returns on the first network whose legacy type is TYPE_MOBILE, in the order
                    // getAllNetworks reports.
                    for (Network network : this.connectivityManager.getAllNetworks()) {
                        NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            return networkInfo.getSubtype();
                        }
                    }
                }
                return networkType;
            }
        }

        // On API 30 while connected, the data network type is used. On API 29 while connected,
        // getNetworkType is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isConnected &&
                telephonyManager != null) {
            return telephonyManager.getDataNetworkType();
        } else {
            return telephonyManager != null ? telephonyManager.getNetworkType() : -1;
        }
    }

}
