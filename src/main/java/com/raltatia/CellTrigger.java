/*
 * A trigger that calls notifyTriggered each time the cell info provider reports a change, with
 * reason CELL_TRIGGER and five cell trigger types. The constructor sets these fields and then
 * registers a callback on the provider. With a null provider it returns early, so the trigger
 * never fires from this class.
 */
package com.raltatia;

import android.telephony.CellInfo;

import com.raltatia.sdk.data.trigger.TriggerReason;
import com.raltatia.sdk.data.trigger.TriggerType;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CellTrigger extends BaseTrigger {

    @NotNull
    public TriggerReason reason;

    @NotNull
    public final List<TriggerType> triggerTypes;
    public final CellInfoProvider cellInfoProvider;

    public CellTrigger(@Nullable CellInfoProvider cellInfoProvider) {
        this.cellInfoProvider = cellInfoProvider;
        reason = TriggerReason.CELL_TRIGGER;
        triggerTypes = CollectionsKt.listOf(TriggerType.GSM_CELL, TriggerType.LTE_CELL, TriggerType.NR_CELL, TriggerType.CDMA_CELL, TriggerType.WCDMA_CELL);

        // With no provider, reason and triggerTypes are still set, so the getters work, but
        // nothing is registered.
        if (cellInfoProvider == null) {
            return;
        }
        cellInfoProvider.registerCallback(new TelephonyStateSource.CellInfoCallback() {
            /**
             * Invoked with the reported [CellInfo] list.
             *
             * @param cellInfo - new cell info
             */
            @Override
            public void onCellInfoChanged(@Nullable List<? extends CellInfo> cellInfo) {
                Objects.toString(cellInfo);
                // Fires on every report, including a null or empty list, because the list content
                // is never examined.
                CellTrigger.this.notifyTriggered();
            }
        });
    }

    @NotNull
    @Override
    public TriggerReason getReason() {
        return this.reason;
    }

    @NotNull
    @Override
    public List<TriggerType> getTriggerTypes() {
        return this.triggerTypes;
    }
}
