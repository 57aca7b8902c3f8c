/*
 * Turns an Android CellInfo into a JSONObject with the registration flag, the report time and the
 * connection status, and leaves it in the public json field for subclasses to extend. The
 * constructor adds registered, then the two timestamps, then connection_status. Any JSONException
 * is swallowed, so a failed put leaves the object partly filled. The API-level helpers call
 * sdkChecker.check() before each comparison with Build.VERSION.SDK_INT. getAdditionalPlmns2
 * converts the extra PLMN set of a supported cell identity into a JSONArray.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CellInfoJsonBuilder {

    public final JSONObject json = new JSONObject();
    public final SdkChecker sdkChecker;

    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CellInfoJsonBuilder(@NonNull CellInfo cellInfo, @NonNull SdkChecker sdkChecker) {
        this.sdkChecker = sdkChecker;
        try {
            json.put("registered", cellInfo.isRegistered());
            putTimestamps(cellInfo, sdkChecker);

            // Below API 28 the key is still written, holding JSONObject.NULL instead of a status
            // code.
            json.put("connection_status", isApi28OrNewer() ? cellInfo.getCellConnectionStatus() : JSONObject.NULL);
        } catch (JSONException ignore) {
        }
    }

    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @VisibleForTesting
    public final void putTimestamps(@NonNull CellInfo cellInfo, @NonNull SdkChecker sdkChecker) throws JSONException {
        long timeStampMilliseconds;
        long timeStampNanoseconds;
        // From API 30 the millisecond timestamp is read and nanoseconds are derived from it.
        // Earlier levels read the nanosecond value and truncate it, so 5,000,000,123 ns becomes
        // 5,000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            timeStampMilliseconds = cellInfo.getTimestampMillis();
            timeStampNanoseconds = TimeUnit.MILLISECONDS.toNanos(timeStampMilliseconds);
        } else {
            timeStampNanoseconds = cellInfo.getTimeStamp();
            timeStampMilliseconds = TimeUnit.NANOSECONDS.toMillis(cellInfo.getTimeStamp());
        }

        // Treats the cell timestamp as measured on the elapsedRealtime clock and subtracts the
        // report's age from the wall-clock time. For example, now = 1,000,000, elapsedRealtime =
        // 60,000 and a report at 55,000 give an age of 5,000 and a result of 995,000. The
        // "timestamp" key keeps the boot-based nanoseconds.
        long timestampAbsolute = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - timeStampMilliseconds);

        json.put("timestamp_absolute", timestampAbsolute);
        json.put("timestamp", timeStampNanoseconds);
    }



    @RequiresApi(Build.VERSION_CODES.R)
    public final JSONArray getAdditionalPlmns2(CellIdentity cellIdentity) {
        // Starting from an empty set means a null identity, or one of any type not listed below,
        // yields an empty array.
        Set<String> additionalPlmns = Collections.emptySet();
        if (cellIdentity instanceof CellIdentityNr) {
            additionalPlmns = ((CellIdentityNr) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityLte) {
            additionalPlmns = ((CellIdentityLte) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityWcdma) {
            additionalPlmns = ((CellIdentityWcdma) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityTdscdma) {
            additionalPlmns = ((CellIdentityTdscdma) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityGsm) {
            additionalPlmns = ((CellIdentityGsm) cellIdentity).getAdditionalPlmns();
        }

        final JSONArray jsonArray = new JSONArray();
        // A null set from the platform getter and an empty set both end as an empty array.
        if (additionalPlmns != null) {
            for (String additionalPlmn : additionalPlmns) {
                jsonArray.put(additionalPlmn);
            }
        }

        return jsonArray;
    }

    /**
     * Each helper runs sdkChecker.check() and then compares the runtime level with its threshold.
     * On API 27, for example, isApi26OrNewer is true and isApi28OrNewer is false.
     */
    public final boolean isApi24OrNewer() {
        sdkChecker.check();
        return Build.VERSION.SDK_INT >= 24;
    }

    public final boolean isApi26OrNewer() {
        sdkChecker.check();
        return Build.VERSION.SDK_INT >= 26;
    }

    public final boolean isApi28OrNewer() {
        sdkChecker.check();
        return Build.VERSION.SDK_INT >= 28;
    }
}
