/*
 * Receives service-state and signal-strength updates and exposes NR values as nullable Integers,
 * along with a signal name.
 */
package com.raltatia;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

public interface SignalStateListener {
    Integer getNrStatus();

    Integer getNrFrequencyRange();

    Integer getNrBearerStatus();

    String getSignalName();

    void onServiceStateChanged(ServiceState serviceState, String tag);

    void onSignalStrengthChanged(SignalStrength signalStrength);

    Integer getNrState();
}
