/*
 * Base for signal-state listeners that report the 5G NR state and merge ServiceState and
 * SignalStrength JSON built by subclasses into one string. getNrState uses the injected strategy
 * on API 31 and later when one is set. Otherwise it matches the ServiceState's toString with the
 * regex matcher. getNrStateOrFallback prefers the matcher's result and falls back to the strategy
 * when that result is null or negative.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.ServiceState;

import androidx.annotation.Nullable;

import com.raltatia.sdk.common.measurements.base.NrStateRegexMatcher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceStateCollector implements SignalStateListener {

    public SdkChecker sdkChecker;

    public NrStateRegexMatcher regexMatcher;

    public NrStateStrategy nrStateStrategy;

    public ServiceStateCollector(NrStateRegexMatcher matcher, SdkChecker sdkChecker, @Nullable NrStateStrategy strategy) {
        super();
        this.regexMatcher = matcher;
        this.sdkChecker = sdkChecker;
        this.nrStateStrategy = strategy;
    }

    @SuppressLint("NewApi")
    public final Integer getNrState(ServiceState serviceState) {
        sdkChecker.check();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && nrStateStrategy != null) {
            // The strategy is cast to NrStateStrategyApi31, so a strategy of any other type throws
            // ClassCastException here.
            return ((NrStateStrategyApi31)nrStateStrategy).getNrState(serviceState);
        }
        else {
            // A null ServiceState gives null without reaching the matcher. This path also serves
            // API 31 and later when no strategy is set.
            return serviceState == null ? null : regexMatcher.matchState(serviceState.toString(), NrStateRegexMatcher.NR_STATE_PATTERN);
        }
    }

    @SuppressLint("NewApi")
    public final Integer getNrStateOrFallback(ServiceState serviceState, String string) {
        Integer nrState = regexMatcher.matchServiceState(serviceState, string);

        // A negative match such as -1 counts as no match. Without a strategy, that negative or
        // null value is returned unchanged.
        if (nrState != null && nrState >= 0) {
            return nrState;
        }
        else if (nrStateStrategy != null) {
            return ((NrStateStrategyApi31)nrStateStrategy).getNrStateFallback(serviceState);
        }

        return nrState;
    }

    public abstract JSONObject getServiceStateJson();

    public abstract JSONObject getSignalStrengthJson();

    @Override
    public final String getSignalName() {
        final JSONObject signal = new JSONObject();
        try {
            // Both subclass getters are always called. A JSONException from put keeps whatever was
            // added before it.
            final JSONObject signalStrength = this.getSignalStrengthJson();
            final JSONObject serviceState = this.getServiceStateJson();
            if (serviceState.length() > 0) {
                signal.put("ServiceState", serviceState);
            }

            if (signalStrength.length() > 0) {
                signal.put("SignalStrength", signalStrength);
            }
        } catch (JSONException e) {
        }

        // When both parts are empty or nothing could be added, an empty string is returned rather
        // than "{}".
        if (signal.length() == 0) {
            return "";
        }
        return signal.toString();
    }

}
