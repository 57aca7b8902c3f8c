package com.raltatia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.raltatia.sdk.domain.network.NetworkEvent

/**
 * CONNECTIVITY_ACTION and EXTRA_NO_CONNECTIVITY are deprecated in the Android API.
 */
@Suppress("DEPRECATION")
internal class ConnectivityBroadcastMonitor(
    networkStateRepository: NetworkStateRepository,
    private val networkEventStabiliser: NetworkEventStabiliser,
    private val context: Context
) : NetworkMonitorBase(
    networkStateRepository, networkEventStabiliser
) {
    private var currentNetwork: NetworkChangeMonitor.Listener? = null
    private val intentFilter = IntentFilter().apply {
        addAction(ConnectivityManager.CONNECTIVITY_ACTION)
    }
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            // Every connectivity broadcast becomes one CONNECTIVITY_STATE_UPDATED event for the
            // stabiliser, whatever its extras say.
            when (intent?.action) {
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    // The extra is read but not used; any connectivity change is reported as an event
                    val isOffline = intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    networkEventStabiliser.handleEvent(NetworkEvent.CONNECTIVITY_STATE_UPDATED)
                }
                else -> "Unknown intent action - ${intent?.action}"
            }
        }
    }

    override fun onNetworkChanged(networkState: NetworkChangeMonitor.Listener?) {
        val wasRegistered = currentNetwork != null
        currentNetwork = networkState
        // The receiver is registered only while a network state is present. Every non-null state
        // calls registerReceiver again, and a null state unregisters it if it was registered.
        if (networkState == null) {
            if (wasRegistered) context.unregisterReceiver(connectivityReceiver)
        } else {
            context.registerReceiver(connectivityReceiver, intentFilter)
        }
    }

    override fun getCurrentNetwork(): NetworkChangeMonitor.Listener? {
        return currentNetwork
    }
}
