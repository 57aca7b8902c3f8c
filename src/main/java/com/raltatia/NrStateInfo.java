/*
 * Collects NR and 5G details from telephony ServiceState and SignalStrength objects by calling
 * their getters by reflection, so a getter missing on a device yields null instead of an error.
 * The two change callbacks store the results in nullable fields, and the getters and the two JSON
 * builders only read those fields. The fields hold whatever the last update left and stay null
 * until the first update arrives.
 */
package com.raltatia;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import androidx.annotation.Nullable;

import com.raltatia.sdk.common.measurements.base.NrStateRegexMatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class NrStateInfo extends NrStateInfoBase {

    @Nullable
    public Integer nrBearerStatus;

    @Nullable
    public Integer nrFrequencyRange;

    @Nullable
    public Integer nrStatus;

    @Nullable
    public Integer fiveGStatus;

    @Nullable
    public Integer nr5gLevel;

    @Nullable
    public Integer endcStatus;

    @Nullable
    public Integer restrictDcnrStatus;

    @Nullable
    public Integer nrState;

    public NrStateInfo(NrStateRegexMatcher matcher, SdkChecker sdkChecker, @Nullable TelephonyInfoSource telephonyInfoSource) {
        super(matcher, sdkChecker, telephonyInfoSource);
    }

    @Override
    public final Integer getNrStatus() {
        return this.nrStatus;
    }

    /**
     * Calls the named no-argument getter on the service state by reflection,
     * returning null when it is missing or fails.
     */
    public final Integer invokeIntGetter(Class<?> cls, ServiceState serviceState, String methodName) {
        // getMethod finds public methods only, inherited ones included. A getter that returns null
        // makes intValue throw NullPointerException, which is caught, so the result is null too,
        // as it is for each of the other listed failures.
        try {
            Method method = cls.getMethod(methodName);
            method.setAccessible(true);
            return Integer.valueOf(((Integer) method.invoke(serviceState)).intValue());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException | NoClassDefFoundError e) {
            return null;
        }
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState, String capturedState) {
        Class<?> cls;
        if (serviceState != null) {
            // nrState is updated before the class lookup, so it changes even when the reflective
            // reads below are skipped.
            this.nrState = matchNrState(serviceState, capturedState);
            // The class is resolved from the object's runtime name, so public getters declared on
            // a device-specific subclass of ServiceState are found as well.
            String name = serviceState.getClass().getName();
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException ignored) {
                cls = null;
            }
            // If the class cannot be loaded, the six fields read below keep their previous values.
            if (cls == null) {
                return;
            }
            // Each getter is read on its own, so one missing method leaves only its own field
            // null.
            this.nrBearerStatus = invokeIntGetter(cls, serviceState, "getNrBearerStatus");
            this.nrFrequencyRange = invokeIntGetter(cls, serviceState, "getNrFrequencyRange");
            this.nrStatus = invokeIntGetter(cls, serviceState, "getNrStatus");
            this.fiveGStatus = invokeIntGetter(cls, serviceState, "get5gStatus");
            this.endcStatus = invokeIntGetter(cls, serviceState, "getEndcStatus");
            this.restrictDcnrStatus = invokeIntGetter(cls, serviceState, "getRestrictDcnrStatus");
        }
    }

    @Override
    public final JSONObject getServiceStateJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unknown fields are left out:
            // with only nrStatus known as 2 the result is {"nrStatus":2}.
            object.put("nrBearer", this.nrBearerStatus);
            object.put("nrFrequencyRange", this.nrFrequencyRange);
            object.put("nrStatus", this.nrStatus);
            object.put("5GStatus", this.fiveGStatus);
            object.put("endcStatus", this.endcStatus);
            object.put("restrictDcnrStatus", this.restrictDcnrStatus);
            object.put("nrState", this.nrState);
        } catch (JSONException ignored) {
        }
        return object;
    }

    @Override
    public final JSONObject getSignalStrengthJson() {
        JSONObject object = new JSONObject();
        try {
            // The object stays empty until onSignalStrengthChanged has found a level.
            object.put("5GLevel", this.nr5gLevel);
        } catch (JSONException ignored) {
        }
        return object;
    }

    @Override
    public final void onSignalStrengthChanged(SignalStrength signalStrength) {
        Class<?> cls;
        if (signalStrength != null) {
            String name = signalStrength.getClass().getName();
            Integer level = null;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException ignored) {
                cls = null;
            }
            // A class that cannot be loaded returns early and keeps the previous level, while a
            // failed getter call below stores null.
            if (cls == null) {
                return;
            }
            try {
                Method method = cls.getMethod("getNr5gLevel");
                method.setAccessible(true);
                level = Integer.valueOf(((Integer) method.invoke(signalStrength)).intValue());
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException | NoClassDefFoundError ignored) {
            }
            this.nr5gLevel = level;
        }
    }

    @Override
    public final Integer getNrState() {
        return this.nrState;
    }

    @Override
    public final Integer getNrFrequencyRange() {
        return this.nrFrequencyRange;
    }

    @Override
    public final Integer getNrBearerStatus() {
        return this.nrBearerStatus;
    }
}
