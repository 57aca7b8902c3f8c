/*
 * Passes connectivity changes from a callback monitor to the event stabiliser, and registers
 * itself as a callback only while a non-null network state is held.
 */
package com.raltatia

import com.raltatia.sdk.domain.network.NetworkEvent

internal class NetworkStateMonitor(
    networkStateRepository: NetworkStateRepository,
    private val networkEventStabiliser: NetworkEventStabiliser,
    private val networkCallbackMonitor: NetworkCallbackMonitor
) : NetworkMonitorBase(networkStateRepository, networkEventStabiliser), NetworkStateRepository.NetworkStateListener {
    private var currentNetwork: NetworkChangeMonitor.Listener? = null

    override fun onNetworkChanged(networkState: NetworkChangeMonitor.Listener?) {
        currentNetwork = networkState

        if (networkState == null) {
            networkCallbackMonitor.unregisterCallback(this)
        } else {
            networkCallbackMonitor.registerCallback(this)
        }
    }

    /**
     * The isConnected flag is ignored, so connecting and disconnecting both yield the same
     * CONNECTIVITY_STATE_UPDATED event.
     */
    override fun onConnectivityChanged(isConnected: Boolean) {
        networkEventStabiliser.handleEvent(NetworkEvent.CONNECTIVITY_STATE_UPDATED)
    }

    override fun getCurrentNetwork(): NetworkChangeMonitor.Listener? {
        return currentNetwork
    }
}
