/*
 * Maps DataInterface constants by ordinal: CELL to 1, WIFI to 2, and any other constant to the
 * default 0.
 */
package com.raltatia;

import com.raltatia.sdk.data.signal.usage.DataInterface;

public final class DataInterfaceSwitchMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[DataInterface.values().length];

    static {
        $EnumSwitchMapping$0[DataInterface.CELL.ordinal()] = 1;
        $EnumSwitchMapping$0[DataInterface.WIFI.ordinal()] = 2;
    }
}
