/*
 * Trigger covering network-generation changes such as 2G/3G/4G/5G connect and disconnect and 5G
 * mmWave or standalone changes. It listens to NetworkStateRepository only while a
 * connectionListener is set. Every capability change then calls notifyTrigger. Readings of the
 * current generation and the mmWave state come from the supplied CellInfoProvider.
 */
package com.raltatia

import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.raltatia.sdk.data.trigger.TriggerReason
import com.raltatia.sdk.data.trigger.TriggerType
import com.raltatia.sdk.domain.connection.NetworkGeneration
import com.raltatia.TriggerMonitor.NetworkState

class NetworkGenerationTrigger constructor(
    private val telephony: CellInfoProvider,
    private val networkStateRepository: NetworkStateRepository
) : BaseTrigger(), NetworkStateRepository.NetworkStateListener {

    override val triggerReason = TriggerReason.NETWORK_GENERATION_TRIGGER
    /**
     * Thirteen trigger types, all reported under NETWORK_GENERATION_TRIGGER.
     */
    override val triggerTypes = listOf(
        TriggerType.FIVE_G_CONNECTED,
        TriggerType.FIVE_G_AVAILABLE,
        TriggerType.FIVE_G_DISCONNECTED,
        TriggerType.FIVE_G_MMWAVE_DISABLED,
        TriggerType.FIVE_G_MMWAVE_ENABLED,
        TriggerType.FIVE_G_STANDALONE_CONNECTED,
        TriggerType.FIVE_G_STANDALONE_DISCONNECTED,
        TriggerType.FOUR_G_CONNECTED,
        TriggerType.FOUR_G_DISCONNECTED,
        TriggerType.THREE_G_CONNECTED,
        TriggerType.THREE_G_DISCONNECTED,
        TriggerType.TWO_G_CONNECTED,
        TriggerType.TWO_G_DISCONNECTED
    )

    /**
     * Setting a non-null listener registers this object with the repository. Setting null
     * unregisters it, so callbacks only arrive while a listener is present.
     */
    override var connectionListener: NetworkState? = null
        set(value) {
            field = value
            if (value == null) networkStateRepository.unregister(this)
            else networkStateRepository.register(this)
        }

    /**
     * Reads the current network type from the provider and converts it through the provider's own
     * NetworkGenerationMapper.
     */
    fun getNetworkGeneration(): NetworkGeneration =
        telephony.networkGenerationMapper.toNetworkGeneration(telephony.networkType())

    /**
     * True only when the network type is NR and the mmWave check also passes. Because of
     * short-circuiting, isMmWaveActive is consulted only on NR.
     */
    fun isFiveGMmWaveActive(): Boolean {
        return telephony.networkType() == TelephonyManager.NETWORK_TYPE_NR &&
                telephony.fiveGMmWave.isMmWaveActive()
    }

    /**
     * Fires for any network and any capability change, without comparing against a previous
     * generation.
     */
    override fun onNetworkCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) = notifyTrigger()
}
