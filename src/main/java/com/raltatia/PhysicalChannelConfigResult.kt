package com.raltatia

import org.json.JSONObject

/**
 * A core result holding the physical channel config string reported by telephony
 * and its timestamp.
 */
data class PhysicalChannelConfigResult(
    val physicalChannelConfigString: String?,
    val timestamp: Long?
) {
    /**
     * Null fields are left out of the JSON entirely rather than written as null.
     */
    fun toJson(): String {
        return JSONObject().apply {
            physicalChannelConfigString?.let { put("physical_channel_config_string", it) }
            timestamp?.let { put("physical_channel_config_timestamp", it) }
        }.toString()
    }

    override fun toString(): String =
        "TelephonyPhysicalChannelConfigCoreResult(physicalChannelConfigString=$physicalChannelConfigString, timestamp=$timestamp)"
}
