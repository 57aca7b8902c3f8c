/*
 * Holds three identical tables that give the five listed NetworkEvent constants, by ordinal, the
 * case numbers 1 to 5 in listed order; for example WIFI_ON_OFF gives 3 in each. Any other
 * NetworkEvent keeps 0. The tables are separate arrays, so changing one leaves the others as they
 * are.
 */
package com.raltatia;

import com.raltatia.sdk.domain.network.NetworkEvent;

public final class NetworkEventSwitchMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[NetworkEvent.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        NetworkEvent cellularConnected = NetworkEvent.CELLULAR_CONNECTED_STATE_UPDATED;
        $EnumSwitchMapping$0[cellularConnected.ordinal()] = 1;
        NetworkEvent wifiConnected = NetworkEvent.WIFI_CONNECTED_STATE_UPDATED;
        $EnumSwitchMapping$0[wifiConnected.ordinal()] = 2;
        NetworkEvent wifiOnOff = NetworkEvent.WIFI_ON_OFF;
        $EnumSwitchMapping$0[wifiOnOff.ordinal()] = 3;
        NetworkEvent connectivityState = NetworkEvent.CONNECTIVITY_STATE_UPDATED;
        $EnumSwitchMapping$0[connectivityState.ordinal()] = 4;
        NetworkEvent connectivityChange = NetworkEvent.CONNECTIVITY_CHANGE_UPDATED;
        $EnumSwitchMapping$0[connectivityChange.ordinal()] = 5;
        // The second and third arrays are created after the first is filled and reuse the same
        // locals, so all three receive the same numbers.
        $EnumSwitchMapping$1 = new int[NetworkEvent.values().length];
        $EnumSwitchMapping$1[cellularConnected.ordinal()] = 1;
        $EnumSwitchMapping$1[wifiConnected.ordinal()] = 2;
        $EnumSwitchMapping$1[wifiOnOff.ordinal()] = 3;
        $EnumSwitchMapping$1[connectivityState.ordinal()] = 4;
        $EnumSwitchMapping$1[connectivityChange.ordinal()] = 5;
        $EnumSwitchMapping$2 = new int[NetworkEvent.values().length];
        $EnumSwitchMapping$2[cellularConnected.ordinal()] = 1;
        $EnumSwitchMapping$2[wifiConnected.ordinal()] = 2;
        $EnumSwitchMapping$2[wifiOnOff.ordinal()] = 3;
        $EnumSwitchMapping$2[connectivityState.ordinal()] = 4;
        $EnumSwitchMapping$2[connectivityChange.ordinal()] = 5;
    }
}
