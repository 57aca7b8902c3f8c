/*
 * A millisecond delay with its trigger names and group; defaults are zero or empty.
 */
package com.raltatia

data class CrossTaskDelayConfig(
    val delayInMillis: Long = 0,
    val triggers: List<String> = emptyList(),
    val group: String = ""
)
