/*
 * Keeps one shared list of the device's cell info and hands it out until the configured timeout
 * has elapsed, then fetches it again. getCellInfo decides under the object's lock whether to
 * refresh, calls fetchAllCellInfo, and stores the result through updateCachedCellInfo, which takes
 * the same lock. fetchAllCellInfo reads TelephonyManager.allCellInfo behind permission checks. On
 * API 29 and above it may replace that list with a fresh one from a CellInfoUpdater.
 * getRegisteredCell reads the cached list and maps the first registered cell to CellDetails
 * according to its radio type.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import com.raltatia.sdk.domain.connection.NetworkGeneration

import java.util.concurrent.Executor

// Caches the device's cell info and refreshes it once the configured timeout has passed.
class CellInfoCache(
    private val deviceSdk: DeviceSdk,
    private val parentApplication: ParentApplication,
    private val permissionChecker: PermissionChecker,
    private val cellInfoUpdaterFactory: CellInfoUpdaterFactory,
    private val dateTimeRepository: TimestampFormatter,
    cellConfig: CellConfig
) {

    /**
     * Read once at construction. With a timeout of zero or below, every getCellInfo call fetches
     * again, as long as the clock does not move backwards.
     */
    private val cacheTimeoutMillis: Long = cellConfig.cellInfoCacheTimeoutMillis()
    /**
     * Zero means nothing has been fetched yet, and getCellInfo treats any value at or below zero
     * as a forced refresh.
     */
    private var lastFetchTime: Long = 0L
    private var cachedCellInfo: List<CellInfo> = emptyList()

    fun getCellInfo(telephonyManager: TelephonyManager?): List<CellInfo> {
        synchronized(this) {
            // Example: with a 30000 ms timeout and a last fetch at 100000, a call at 125000 sees
            // 25000 elapsed and returns the cached list, while a call at 130000 fetches again.
            val elapsedTime = System.currentTimeMillis() - lastFetchTime

            if (lastFetchTime <= 0 || elapsedTime >= cacheTimeoutMillis) {
                // The fetch runs while the lock is held, so concurrent callers wait instead of
                // fetching twice. updateCachedCellInfo re-enters the same monitor, which JVM locks
                // allow.
                val cellInfoList = fetchAllCellInfo(telephonyManager)
                updateCachedCellInfo(cellInfoList)
            }
            return cachedCellInfo
        }
    }

    /**
     * Returns the identity details of the registered (serving) cell, or null if there is none.
     */
    @SuppressLint("NewApi")
    fun getRegisteredCell(telephonyManager: TelephonyManager?): CellDetails? {
        // This goes through the cache, so the result can be up to cacheTimeoutMillis old. An empty
        // list, or one with no registered cell, falls to the else branch and yields null.
        val servingCellInfo = getCellInfo(telephonyManager).firstOrNull { cell -> cell.isRegistered }

        // NewApi lint is suppressed for this method, so the deviceSdk and SDK_INT guards in the
        // branches are what keep newer identity getters off older devices. Branches are tried in
        // order, and the first matching type wins.
        return when {
            deviceSdk.isApi18OrAbove() && servingCellInfo is CellInfoWcdma -> {
                val wcdmaIdentity = servingCellInfo.cellIdentity

                // From API 28 the string getters are used. Earlier releases only expose the
                // numeric mcc and mnc, which are turned into strings here.
                val mnc = if (Build.VERSION.SDK_INT >= 28) wcdmaIdentity.mncString else wcdmaIdentity.mnc.toString()
                val mcc = if (Build.VERSION.SDK_INT >= 28) wcdmaIdentity.mccString else wcdmaIdentity.mcc.toString()
                val lac = wcdmaIdentity.lac
                val psc = wcdmaIdentity.psc
                val networkSystemCellId = wcdmaIdentity.cid.toLong()
                val networkSystemChannelId = if (Build.VERSION.SDK_INT >= 24) wcdmaIdentity.uarfcn else null
                CellDetails(
                    NetworkGeneration.THREE_G, mcc, mnc,
                    lac, psc, networkSystemCellId,
                    null, networkSystemChannelId)
            }
            servingCellInfo is CellInfoLte -> {
                val lteIdentity = servingCellInfo.cellIdentity

                val mnc = if (Build.VERSION.SDK_INT >= 28) lteIdentity.mncString else lteIdentity.mnc.toString()
                val mcc = if (Build.VERSION.SDK_INT >= 28) lteIdentity.mccString else lteIdentity.mcc.toString()
                val locationAreaCode = lteIdentity.tac
                val pci = lteIdentity.pci
                val networkSystemCellId = lteIdentity.ci.toLong()
                // Bandwidth is only filled for LTE on API 28 and above; every other branch passes
                // null in that slot.
                val bandwidth = if (Build.VERSION.SDK_INT >= 28) lteIdentity.bandwidth else null
                val networkSystemChannelId = if (Build.VERSION.SDK_INT >= 24) lteIdentity.earfcn else null
                CellDetails(
                    NetworkGeneration.FOUR_G, mcc, mnc,
                    locationAreaCode, pci, networkSystemCellId,
                    bandwidth, networkSystemChannelId)
            }
            deviceSdk.isApi29OrAbove() && servingCellInfo is CellInfoNr -> {
                // CellInfoNr exposes its identity as the general CellIdentity type, so it is cast
                // to reach the NR fields. nci is already a Long and needs no conversion.
                val nrIdentity = servingCellInfo.cellIdentity as CellIdentityNr

                val simCountryCode = if (Build.VERSION.SDK_INT >= 29) nrIdentity.mccString else null
                val networkCode = if (Build.VERSION.SDK_INT >= 29) nrIdentity.mncString else null
                val locationAreaCode = if (Build.VERSION.SDK_INT >= 29) nrIdentity.tac else null
                val pci = if (Build.VERSION.SDK_INT >= 29) nrIdentity.pci else null
                val systemCellId = if (Build.VERSION.SDK_INT >= 29) nrIdentity.nci else null
                val systemChannelId = if (Build.VERSION.SDK_INT >= 29) nrIdentity.nrarfcn else null
                CellDetails(
                    NetworkGeneration.FIVE_G, simCountryCode, networkCode,
                    locationAreaCode, pci, systemCellId,
                    null, systemChannelId)
            }
            deviceSdk.isApi29OrAbove() && servingCellInfo is CellInfoTdscdma -> {
                val tdScdmaIdentity = servingCellInfo.cellIdentity

                val networkCode = if (Build.VERSION.SDK_INT >= 28) tdScdmaIdentity.mncString else null
                val simCountryCode = if (Build.VERSION.SDK_INT >= 28) tdScdmaIdentity.mccString else null
                val locationAreaCode = if (Build.VERSION.SDK_INT >= 28) tdScdmaIdentity.lac else null
                val cid = if (Build.VERSION.SDK_INT >= 28) tdScdmaIdentity.cid.toLong() else null
                val systemChannelId = if (Build.VERSION.SDK_INT >= 29) tdScdmaIdentity.uarfcn else null
                CellDetails(
                    NetworkGeneration.THREE_G, simCountryCode, networkCode,
                    locationAreaCode, null, cid,
                    null, systemChannelId)
            }
            servingCellInfo is CellInfoGsm -> {
                val gsmIdentity = servingCellInfo.cellIdentity

                val mnc = if (Build.VERSION.SDK_INT >= 28) gsmIdentity.mncString else gsmIdentity.mnc.toString()
                val mcc = if (Build.VERSION.SDK_INT >= 28) gsmIdentity.mccString else gsmIdentity.mcc.toString()
                val lac = gsmIdentity.lac
                val networkSystemCellId = gsmIdentity.cid.toLong()
                val networkSystemChannelId = if (Build.VERSION.SDK_INT >= 24) gsmIdentity.arfcn else null

                CellDetails(
                    NetworkGeneration.TWO_G, mcc, mnc,
                    lac, null, networkSystemCellId,
                    null, networkSystemChannelId)
            }
            servingCellInfo is CellInfoCdma -> {
                val cdmaIdentity = servingCellInfo.cellIdentity

                // CDMA has no MCC, so the mcc slot is null. systemId goes where the other branches
                // put the MNC, networkId takes the area-code slot and basestationId the cell id.
                val systemId = cdmaIdentity.systemId.toString()
                val networkId = cdmaIdentity.networkId
                val networkSystemCellId = cdmaIdentity.basestationId.toLong()

                CellDetails(NetworkGeneration.TWO_G,
                    null, systemId, networkId, null,
                    networkSystemCellId, null, null)
            }
            else -> null
        }
    }

    fun fetchAllCellInfo(
        telephonyManager: TelephonyManager?
    ): List<CellInfo> {
        // On API 29 and above only a true fine-location result counts; below it the
        // coarse-location check decides.
        val canAccessCoarseLocation = if (deviceSdk.isApi29OrAbove()) {
            permissionChecker.hasFineLocationPermission() == true
        } else {
            permissionChecker.hasCoarseLocationPermission()
        }

        var cellInfo: List<CellInfo> = emptyList()
        if (deviceSdk.isApi17OrAbove() && canAccessCoarseLocation) {
            // A null TelephonyManager gives an empty list, and a SecurityException from
            // allCellInfo is turned into an empty list, so callers never see the exception.
            try {
                cellInfo = telephonyManager?.allCellInfo ?: emptyList()
            } catch (e: SecurityException) {
                cellInfo = emptyList()
            }
        }


        // A second source is only tried on API 29 and above, when the parent application enables
        // cell info updates and fine location is granted. Otherwise the allCellInfo result is
        // returned as is.
        if (deviceSdk.isApi29OrAbove()
            && parentApplication.cellInfoUpdatesEnabled
            && permissionChecker.hasFineLocationPermission() == true) {

            // Request fresh cell info, on the configured executor when an updater mode is set
            val factory = cellInfoUpdaterFactory
            val cellInfoUpdater: CellInfoUpdater =
                if (factory.deviceSdk.isApi29OrAbove() && factory.config.cellInfoUpdaterMode != 0) {
                    val executors = factory.executors
                    // Mode 1 picks the primary executor and 2 the secondary one. Any other
                    // non-zero value falls back to primary, and mode 0 uses
                    // DefaultCellInfoUpdater.
                    val executor: Executor = when (factory.config.cellInfoUpdaterMode) {
                        1 -> executors.primaryExecutor
                        2 -> executors.secondaryExecutor
                        else -> executors.primaryExecutor
                    }
                    ExecutorCellInfoUpdater(factory.cellInfoSource, executor)
                } else {
                    DefaultCellInfoUpdater()
                }
            var tempCellInfo = cellInfoUpdater.updateCellInfo(telephonyManager)

            if (tempCellInfo.isEmpty()) {
                tempCellInfo = emptyList()
            }
            // An empty update keeps the list read from allCellInfo, so an empty refresh never
            // erases it.
            if (tempCellInfo.isNotEmpty()) {
                cellInfo = tempCellInfo
            }
        }

        return cellInfo
    }

    /**
     * A null list leaves both cache and timestamp untouched. An empty list is stored and counts as
     * a fresh fetch for the full timeout.
     */
    fun updateCachedCellInfo(newCellInfoList: List<CellInfo>?) {
        synchronized(this) {
            if (newCellInfoList != null) {
                cachedCellInfo = newCellInfoList
                lastFetchTime = System.currentTimeMillis()
            }
        }
    }
}
