/*
 * Maps the five listed CellTriggerType constants, by ordinal, to the case numbers 1 to 5 in listed
 * order, so NR_CELL gives 2; any other constant keeps the default 0.
 */
package com.raltatia;

import com.raltatia.sdk.data.trigger.CellTriggerType;

public final class CellTriggerSwitchMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[CellTriggerType.values().length];

    static {
        $EnumSwitchMapping$0[CellTriggerType.LTE_CELL.ordinal()] = 1;
        $EnumSwitchMapping$0[CellTriggerType.NR_CELL.ordinal()] = 2;
        $EnumSwitchMapping$0[CellTriggerType.GSM_CELL.ordinal()] = 3;
        $EnumSwitchMapping$0[CellTriggerType.CDMA_CELL.ordinal()] = 4;
        $EnumSwitchMapping$0[CellTriggerType.WCDMA_CELL.ordinal()] = 5;
    }
}
