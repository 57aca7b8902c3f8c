/*
 * Answers questions about the current network's capabilities, transports and link bandwidth,
 * returning boxed values with null for unknown. Every query except getCapabilitiesString goes
 * through getNetworkCapabilities, which needs the network-state permission reported by the
 * connection checker and a non-null ConnectivityManager. The boolean queries then pass through
 * hasCapability or hasTransport, which add an API-level gate per constant. Nothing is cached: each
 * call re-reads the system's current network, so two calls in a row can describe different
 * networks.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Arrays;

@SuppressLint({"MissingPermission", "NewApi"})
public final class NetworkCapabilitiesProvider implements NetworkCapabilitiesSource {

    @Nullable
    public final ConnectivityManager connectivityManager;

    // Supplies the permission check that getNetworkCapabilities makes before every lookup.
    public final ConnectionChecker connectionChecker;

    public final SdkChecker sdkChecker;

    // Snapshot supplied by the caller and read only by getCapabilitiesString, so it can differ
    // from what getNetworkCapabilities finds.
    @Nullable
    public final NetworkCapabilities networkCapabilities;

    public NetworkCapabilitiesProvider(@Nullable ConnectivityManager connectivityManager, ConnectionChecker connectionChecker, SdkChecker sdkChecker, @Nullable NetworkCapabilities networkCapabilities) {
        this.connectivityManager = connectivityManager;
        this.connectionChecker = connectionChecker;
        this.sdkChecker = sdkChecker;
        this.networkCapabilities = networkCapabilities;
    }

    /**
     * On API 21 and 22 returns the capabilities of the first connected network,
     * from API 23 those of the active network.
     */
    public final NetworkCapabilities getNetworkCapabilities() {
        // Without the permission the method returns null at once, before touching the manager.
        if (this.connectionChecker.hasNetworkStatePermission()) {
            ConnectivityManager connectivityManager = this.connectivityManager;
            if (connectivityManager == null) {
                return null;
            }
            int i = Build.VERSION.SDK_INT;
            // On API 21 and 22 the first network whose NetworkInfo reports connected wins, in the
            // order getAllNetworks returns them; if none is connected the loop ends, the API 23
            // check below fails, and the result is null.
            if (i == 21 || i == 22) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return connectivityManager.getNetworkCapabilities(network);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                return connectivityManager.getNetworkCapabilities(activeNetwork);
            }
        }
        return null;
    }

    @Nullable
    public final Boolean hasCapability(int minSdk, int capability) {
        // minSdk is the lowest API level on which the constant is queried; for example
        // hasCapability(28, NET_CAPABILITY_NOT_ROAMING) gives null on API 26, and on API 30 gives
        // TRUE or FALSE from the current capabilities, or null if there are none.
        if (Build.VERSION.SDK_INT >= minSdk) {
            NetworkCapabilities capabilities = getNetworkCapabilities();
            if (capabilities != null) {
                return Boolean.valueOf(capabilities.hasCapability(capability));
            }
            return null;
        }
        return null;
    }

    @Nullable
    public final Boolean hasTransport(int minSdk, int transport) {
        // Gated the same way as hasCapability, but tests a transport type such as Wi-Fi or
        // cellular instead of a capability.
        if (Build.VERSION.SDK_INT >= minSdk) {
            NetworkCapabilities capabilities = getNetworkCapabilities();
            if (capabilities != null) {
                return Boolean.valueOf(capabilities.hasTransport(transport));
            }
            return null;
        }
        return null;
    }

    @Override
    public final Boolean hasCapabilityIa() {
        // Capabilities present since API 21 all share this gate, so on API 21 and later only the
        // permission and a current network decide between a Boolean and null.
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_IA);
    }

    @Override
    public final Boolean hasCapabilityEims() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_EIMS);
    }

    @Override
    public final Boolean hasCapabilityXcap() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_XCAP);
    }

    @Override
    public final Boolean hasCapabilityMms() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_MMS);
    }

    @Override
    public final Boolean hasTransportBluetooth() {
        return hasTransport(21, NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    @Override
    public final Boolean hasTransportVpn() {
        return hasTransport(21, NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public final Boolean hasCapabilityFota() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_FOTA);
    }

    @Override
    public final Boolean hasCapabilityDun() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_DUN);
    }

    @Override
    public final Boolean hasTransportWifiAware() {
        // The Wi-Fi Aware transport is only queried from API 26; older devices get null.
        return hasTransport(26, NetworkCapabilities.TRANSPORT_WIFI_AWARE);
    }

    @Override
    public final Integer getLinkUpstreamBandwidthKbps() {
        // No API-level gate applies here beyond what getNetworkCapabilities does; the value is the
        // bandwidth estimate in kbps that NetworkCapabilities reports.
        NetworkCapabilities capabilities = getNetworkCapabilities();
        if (capabilities != null) {
            return Integer.valueOf(capabilities.getLinkUpstreamBandwidthKbps());
        }
        return null;
    }

    @Override
    public final Boolean hasTransportLowpan() {
        // The LoWPAN transport is only queried from API 27.
        return hasTransport(27, NetworkCapabilities.TRANSPORT_LOWPAN);
    }

    @Override
    public final Boolean hasCapabilityIms() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_IMS);
    }

    @Override
    public final Boolean hasTransportWifi() {
        // The transport queries are independent: a network can report more than one transport, so
        // several of them can be TRUE at once.
        return hasTransport(21, NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public final Boolean hasTransportEthernet() {
        return hasTransport(21, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    @Override
    public final Boolean hasCapabilityRcs() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_RCS);
    }

    @Override
    public final Boolean hasTransportCellular() {
        return hasTransport(21, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Override
    public final Boolean hasCapabilityForeground() {
        // Checked from API 28, like NOT_ROAMING, NOT_SUSPENDED and NOT_CONGESTED below.
        return hasCapability(28, NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
    }

    @Override
    public final Boolean hasCapabilityNotMetered() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @Override
    public final Boolean hasCapabilityNotRestricted() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    }

    @Override
    public final Boolean hasCapabilityInternet() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public final Boolean hasCapabilitySupl() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_SUPL);
    }

    @Override
    public final Boolean hasCapabilityValidated() {
        // VALIDATED and CAPTIVE_PORTAL are gated at API 23, the level from which the active
        // network is the one examined.
        return hasCapability(23, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public final Integer getLinkDownstreamBandwidthKbps() {
        // Null when no capabilities are available, for example without the permission or on API 21
        // or 22 with no connected network.
        NetworkCapabilities capabilities = getNetworkCapabilities();
        if (capabilities != null) {
            return Integer.valueOf(capabilities.getLinkDownstreamBandwidthKbps());
        }
        return null;
    }

    @Override
    public final Boolean hasCapabilityWifiP2p() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_WIFI_P2P);
    }

    @Override
    public final Boolean hasCapabilityNotRoaming() {
        return hasCapability(28, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
    }

    @Override
    public final Boolean hasCapabilityNotVpn() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    @Override
    public final Boolean hasCapabilityNotSuspended() {
        return hasCapability(28, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    @Override
    public final Boolean hasCapabilityNotCongested() {
        return hasCapability(28, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
    }

    @Override
    public final Boolean hasCapabilityCbs() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_CBS);
    }

    @Override
    public final Boolean hasCapabilityTrusted() {
        return hasCapability(21, NetworkCapabilities.NET_CAPABILITY_TRUSTED);
    }

    @Override
    public final Boolean hasCapabilityCaptivePortal() {
        return hasCapability(23, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    @Override
    public final String getCapabilitiesString() {
        // Returns null below API 31 or without capabilities. Spaces are stripped from the array
        // text, so "[1, 2]" becomes "[1,2]".
        if (Build.VERSION.SDK_INT >= 31 && this.networkCapabilities != null) {
            return Arrays.toString(this.networkCapabilities.getCapabilities()).replaceAll(" ", "");
        }
        return null;
    }

    @Override
    public final Boolean hasCapabilityHeadUnit() {
        // HEAD_UNIT and ENTERPRISE are gated at API 31, so they return null on every earlier
        // release.
        return hasCapability(31, NetworkCapabilities.NET_CAPABILITY_HEAD_UNIT);
    }

    @Override
    public final Boolean hasCapabilityEnterprise() {
        return hasCapability(31, NetworkCapabilities.NET_CAPABILITY_ENTERPRISE);
    }
}
