/*
 * Holds the last public IP, its time and an IPs string, all nullable.
 */
package com.raltatia

data class LastPublicIpCoreResult(
   val lastPublicIp: String?,
   val lastPublicIpTime: Long?,
   val lastPublicIps: String?
)
