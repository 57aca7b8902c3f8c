/*
 * Receives cell updates and removals as CellData, and telephony display info both as a value and
 * as a change.
 */
package com.raltatia;

import android.telephony.TelephonyDisplayInfo;

public interface DisplayInfoListener {
    void onCellRemoved(CellData cell);

    void onCellUpdate(CellData cell);

    void onDisplayInfo(TelephonyDisplayInfo displayInfo);

    void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo);
}
