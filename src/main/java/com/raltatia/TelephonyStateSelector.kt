/*
 * Builds a CellInfoProvider for the SIM that is currently active, wiring every dependency from the
 * ServiceLocator. findActiveTelephonyState first picks a TelephonyManager. It then asks
 * selectTelephonyStateRepository for the phone-state repository whose readings match that manager,
 * and finally calls createTelephonyState. Matching works by building throwaway providers and
 * comparing their readings, so each candidate repository costs two provider constructions and many
 * telephony queries.
 */
package com.raltatia

import android.telephony.TelephonyManager

class TelephonyStateSelector constructor(private val serviceLocator: ServiceLocator) {
    fun findActiveTelephonyState(): CellInfoProvider {
        val telephonyManagers = serviceLocator.telephonyManagers()
        // Takes the first SIM whose key the subscription repository reports as active. A null
        // answer counts as inactive. If no SIM is active, it falls back to the default manager,
        // which may itself be null.
        val activeTelephonyManager = telephonyManagers.simManagers()
            .firstNotNullOfOrNull { if (serviceLocator.subscriptionStateRepository().isActive(it.key) == true) it else null }
            ?.value ?: telephonyManagers.defaultTelephonyManager

        // With a chosen manager, the repository comes from matching. With no manager at all, the
        // default (null) manager is paired with the first repository. first() throws
        // NoSuchElementException when the repository list is empty. Both branches use the
        // locator's subscriptionId, not the SIM key found above.
        return activeTelephonyManager?.let {
            createTelephonyState(
                it,
                selectTelephonyStateRepository(
                    serviceLocator.subscriptionId(),
                    it,
                    serviceLocator.telephonyPhoneStateRepositories()
                ),
                serviceLocator.subscriptionId()
            )
        } ?: createTelephonyState(
            telephonyManagers.defaultTelephonyManager,
            serviceLocator.telephonyPhoneStateRepositories().first(),
            serviceLocator.subscriptionId()
        )
    }

    /**
     * Each call makes a new provider and a new NetworkGenerationMapper bound to the given
     * repository. cellConfig is read from the config store's current value at call time.
     */
    fun createTelephonyState(telephonyManager: TelephonyManager?, telephonyPhoneStateRepository: TelephonyPhoneStateRepository, subscriptionId: Int): CellInfoProvider {
            return CellInfoProvider(
                serviceLocator.deviceSdk(),
                serviceLocator.parentApplication(),
                telephonyManager,
                serviceLocator.permissionChecker(),
                serviceLocator.subscriptionStateRepository(),
                telephonyPhoneStateRepository,
                serviceLocator.networkStateRepository(),
                serviceLocator.nrStateProvider().let { nrStateProvider ->
                    NetworkGenerationMapper(
                        telephonyPhoneStateRepository,
                        nrStateProvider.regexMatcher,
                        nrStateProvider.configRepository,
                        nrStateProvider.deviceSdk,
                        nrStateProvider.nrStateStrategy
                    )
                },
                serviceLocator.cellInfoCache(),
                subscriptionId,
                serviceLocator.configStore().current().cellConfig,
                serviceLocator.context().contentResolver
            )
    }

    /**
     * Returns the first repository whose readings through the given manager equal its readings
     * through its own manager. With a null manager nothing matches, so the first repository is
     * returned, and that call also throws on an empty list.
     */
    fun selectTelephonyStateRepository(
        subscriptionId: Int,
        telephonyManager: TelephonyManager?,
        telephonyPhoneStateRepositories: List<TelephonyPhoneStateRepository>
    ) = telephonyPhoneStateRepositories.firstOrNull {
        // Provider that reads through the manager chosen by the caller.
        val cellInfoProvider = createTelephonyState(telephonyManager,it, subscriptionId)
        // Provider that reads through the repository's own manager, the reference for comparison.
        val ownManagerProvider = createTelephonyState(it.telephonyManager,it, subscriptionId)
        // The lambda parameter is ignored so that it still refers to the repository. All listed
        // fields, including the cell info list, must be equal for a match.
        telephonyManager?.let { _ ->
            (cellInfoProvider.networkType() == ownManagerProvider.networkType() &&
                    cellInfoProvider.telephonyManager?.simCountryIso == ownManagerProvider.telephonyManager?.simCountryIso &&
                    cellInfoProvider.operatorName() == ownManagerProvider.operatorName() &&
                    cellInfoProvider.simOperatorName() == ownManagerProvider.simOperatorName() &&
                    cellInfoProvider.isRoaming() == ownManagerProvider.isRoaming() &&
                    cellInfoProvider.isDataEnabled() == ownManagerProvider.isDataEnabled() &&
                    cellInfoProvider.signalType() == ownManagerProvider.signalType() &&
                    cellInfoProvider.cellIdentity() == ownManagerProvider.cellIdentity() &&
                    cellInfoProvider.locationAreaCode() == ownManagerProvider.locationAreaCode() &&
                    cellInfoProvider.dataNetworkType() == ownManagerProvider.dataNetworkType() &&
                    cellInfoProvider.cellInfoList() == ownManagerProvider.cellInfoList())
        } ?: false
    } ?: telephonyPhoneStateRepositories.first()

}
