/*
 * Holds the UDP test items with their offset and completion settings.
 */
package com.raltatia

internal data class UdpConfig(
    val udpConfigItems: List<UdpConfigItem>,
    val packetSendingOffsetEnabled: Boolean,
    val testCompletionMethod: Int
)
