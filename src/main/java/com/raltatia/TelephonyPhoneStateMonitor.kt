/*
 * Subscribes to telephony events through a TelephonyManager and relays each one to the matching
 * handler of TelephonyStateSource. At construction at most one callback is registered. If the
 * permission checks pass, it is a TelephonyCellInfoCallback, which adds cell info on top of the
 * signal, service, display and cell location events. Otherwise it is the plain
 * TelephonyPhoneStateCallback. Both run on the given executor, and unregisterCallbacks is the
 * teardown step that removes them.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.telephony.CellInfo
import android.telephony.CellLocation
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.Objects
import java.util.concurrent.Executor

@SuppressLint("InlinedApi")
class TelephonyPhoneStateMonitor(
    val telephonyManager: TelephonyManager?,
    permissionChecker: PermissionChecker,
    telephonyPhysicalChannelConfigMapper: TelephonyPhysicalChannelConfigMapper,
    executor: Executor
): TelephonyStateSource(telephonyPhysicalChannelConfigMapper) {

    val phoneStateCallback: TelephonyPhoneStateCallback = TelephonyPhoneStateCallback()

    /**
     * Stays null unless the permission branch in init creates it, which is how unregisterCallbacks
     * knows whether to remove it.
     */
    var cellInfoCallback: TelephonyCellInfoCallback? = null

    init {
        // The cell info callback is only registered when both permission checks pass
        if (permissionChecker.hasReadPhoneStatePermission() && permissionChecker.hasFineLocationPermission() == true) {
            // Because this class extends TelephonyPhoneStateCallback, registering it alone covers
            // the base events as well as cell info.
            cellInfoCallback = TelephonyCellInfoCallback()
            telephonyManager?.registerTelephonyCallback(
                executor,
                cellInfoCallback!!
            )
        } else {
            telephonyManager?.registerTelephonyCallback(
                executor,
                phoneStateCallback
            )
        }
    }

    override fun unregisterCallbacks() {
        telephonyManager?.unregisterTelephonyCallback(phoneStateCallback)
        cellInfoCallback?.let {
            telephonyManager?.unregisterTelephonyCallback(cellInfoCallback!!)
        }
    }
    /**
     * Open so TelephonyCellInfoCallback can inherit these four forwarding overrides.
     */
    open inner class TelephonyPhoneStateCallback
        : TelephonyCallback(),
        TelephonyCallback.SignalStrengthsListener,
        TelephonyCallback.ServiceStateListener,
        TelephonyCallback.DisplayInfoListener,
        TelephonyCallback.CellLocationListener {
        override fun onCellLocationChanged(location: CellLocation) {
            Objects.toString(location)
            // The qualified this is needed, since an unqualified call would resolve to this
            // override itself and recurse.
            this@TelephonyPhoneStateMonitor.onCellLocationChanged(location)
        }

        override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            Objects.toString(telephonyDisplayInfo)
            this@TelephonyPhoneStateMonitor.onDisplayInfoChanged(telephonyDisplayInfo)
        }

        override fun onServiceStateChanged(serviceState: ServiceState) {
            Objects.toString(serviceState)
            this@TelephonyPhoneStateMonitor.onServiceStateChanged(serviceState)
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            Objects.toString(signalStrength)
            this@TelephonyPhoneStateMonitor.onSignalStrengthsChanged(signalStrength)
        }

    }

    inner class TelephonyCellInfoCallback :
        TelephonyPhoneStateCallback(),
        TelephonyCallback.CellInfoListener {

        override fun onCellInfoChanged(cellsInfo: MutableList<CellInfo>) {
            Objects.toString(cellsInfo)
            this@TelephonyPhoneStateMonitor.onCellInfoChanged(cellsInfo)
        }
    }
}
