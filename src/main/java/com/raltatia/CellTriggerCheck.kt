/*
 * Answers one cell trigger check by asking the data source's cell info provider whether any
 * visible cell matches the configured radio type. Each task check re-reads the current cell list,
 * so the answer follows whatever the device reports at that moment.
 */
package com.raltatia

import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import com.raltatia.sdk.data.trigger.CellTriggerType
import com.raltatia.sdk.data.trigger.TriggerType

/**
 * Checks whether the device currently sees a cell of the type given by [cellTriggerType].
 */
class CellTriggerCheck(
    val cellTriggerType: CellTriggerType,
    private val dataSource: CellTrigger,
) : Trigger<Task>(dataSource) {

    override val triggerType: TriggerType = cellTriggerType.triggerType

    override fun check(task: Task): Boolean {
        // With no provider available the trigger always reports false, whatever the cell type.
        val cellInfoProvider: CellInfoProvider =
            dataSource.cellInfoProvider ?: return false

        return when (cellTriggerType) {
            // The list entries are matched by class; LTE, GSM and CDMA also need API 17 or above,
            // WCDMA needs API 18, and below that the result is false even if cells are listed.
            CellTriggerType.LTE_CELL ->
                cellInfoProvider.cellsInfo()
                    .any { cellInfoProvider.deviceSdk.isApi17OrAbove() && it is CellInfoLte }
            // NR detection is left entirely to the provider's hasNrCell.
            CellTriggerType.NR_CELL -> cellInfoProvider.hasNrCell()
            CellTriggerType.GSM_CELL ->
                cellInfoProvider.cellsInfo().any { cellInfoProvider.deviceSdk.isApi17OrAbove() && it is CellInfoGsm }
            CellTriggerType.CDMA_CELL ->
                cellInfoProvider.cellsInfo().any { cellInfoProvider.deviceSdk.isApi17OrAbove() && it is CellInfoCdma }
            CellTriggerType.WCDMA_CELL -> cellInfoProvider.cellsInfo()
                .any { cellInfoProvider.deviceSdk.isApi18OrAbove() && it is CellInfoWcdma }
        }
    }
}
