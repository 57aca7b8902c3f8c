/*
 * Reports the app's foreground, battery-optimisation, idle, power-save, inactivity and
 * standby-bucket state from the Android system services passed to the constructor. Each query
 * returns a boxed value, and null means unknown: the needed service is null, the device API level
 * is below the call's minimum, or the service gave no data. The methods share only the final
 * fields set in the constructor, so they can be called in any order and repeatedly, and each call
 * asks its service afresh.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import java.util.List;

@SuppressLint("NewApi")
public final class AppStateProvider implements JobStore {

    @Nullable
    public final PowerManager powerManager;

    @Nullable
    public final ActivityManager activityManager;

    @Nullable
    public final UsageStatsManager usageStatsManager;

    /**
     * Package name compared against process names and passed to the power and usage services; it
     * must be this app's package for the answers to concern this app.
     */
    public final String packageName;

    public final SdkChecker sdkChecker;

    public AppStateProvider(@Nullable PowerManager powerManager, @Nullable ActivityManager activityManager, @Nullable UsageStatsManager usageStatsManager, String packageName, SdkChecker sdkChecker) {
        this.powerManager = powerManager;
        this.activityManager = activityManager;
        this.usageStatsManager = usageStatsManager;
        this.packageName = packageName;
        this.sdkChecker = sdkChecker;
    }

    @Override
    public final Boolean isAppInForeground() {
        ActivityManager activityManager = this.activityManager;
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        // Only a process whose name equals the package name and whose importance is foreground
        // counts, so a process with any other name never makes this TRUE; an empty list gives
        // FALSE.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(this.packageName)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    @Nullable
    public final Boolean isIgnoringBatteryOptimizations() {
        // API 23 is the minimum for this PowerManager query, so older devices get null rather than
        // FALSE.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = this.powerManager;
            if (powerManager != null) {
                return Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(this.packageName));
            }
            return null;
        }
        return null;
    }

    @Override
    public final Boolean isDeviceIdleMode() {
        PowerManager powerManager;
        if (Build.VERSION.SDK_INT >= 23 && (powerManager = this.powerManager) != null) {
            return Boolean.valueOf(powerManager.isDeviceIdleMode());
        }
        return null;
    }

    @Override
    public final Boolean isPowerSaveMode() {
        PowerManager powerManager;
        if (Build.VERSION.SDK_INT >= 21 && (powerManager = this.powerManager) != null) {
            return Boolean.valueOf(powerManager.isPowerSaveMode());
        }
        return null;
    }

    @Override
    public final Boolean isAppInactive() {
        if (Build.VERSION.SDK_INT >= 23) {
            UsageStatsManager usageStatsManager = this.usageStatsManager;
            if (usageStatsManager != null) {
                return Boolean.valueOf(usageStatsManager.isAppInactive(this.packageName));
            }
            return null;
        }
        return null;
    }

    @Override
    @Nullable
    public final Integer getAppStandbyBucket() {
        UsageStatsManager usageStatsManager;
        // Unlike the other queries this one takes no package name, because getAppStandbyBucket
        // reports the bucket of the calling app; it is only asked from API 28.
        if (Build.VERSION.SDK_INT >= 28 && (usageStatsManager = this.usageStatsManager) != null) {
            return Integer.valueOf(usageStatsManager.getAppStandbyBucket());
        }
        return null;
    }
}
