/*
 * Immutable video config entry: an Int probability plus quality, resource and routine strings.
 */
package com.raltatia

data class VideoConfigItem(val probability: Int,
                           val quality: String,
                           val resource: String,
                           val routine: String) {
}
