/*
 * Routes the result of a config network request: nothing happens when the config repository is
 * disabled; returned bytes are decoded as UTF-8 and handed to the config initialiser as JSON; an
 * unchanged result records the run time before stopping the initialiser; Failed and Error results
 * only stop it.
 */
package com.raltatia

import kotlin.text.Charsets

internal class NetworkResultHandler(
    private val configRepository: ConfigRepository,
    private val secureInfoRepository: SecureInfoRepository,
    private val configInitialiser: ConfigInitialiser,
    private val endpoints: Endpoints,
    networkFactory: NetworkFactory
) : Network.ResultListener {

    private val network = networkFactory.createNetwork()

    override fun onResult(result: ConfigResult) {
        if (!configRepository.isEnabled()) return

        when (result) {
            is ConfigResult.Data -> {
                val response = result.bytes.toString(Charsets.UTF_8)
                configInitialiser.applyConfigJson(response)
            }
            // recordLastRunTime comes before stop, so the time is stored even though no new config
            // is applied.
            ConfigResult.Unchanged -> {
                configInitialiser.recordLastRunTime()
                configInitialiser.stop()
            }
            ConfigResult.Failed -> configInitialiser.stop()
            is ConfigResult.Error -> configInitialiser.stop()
        }
    }

    override fun onErrorCode(errorCode: Int) {
    }
}
