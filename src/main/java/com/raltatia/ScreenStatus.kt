/*
 * Holds nullable screen-on and screen-locked flags and writes only the non-null ones to JSON.
 * Equality compares both flags, and the hash agrees with that equality.
 */
package com.raltatia

import org.json.JSONObject

internal class ScreenStatus(
    val isScreenOn: Boolean?,
    val isScreenLocked: Boolean?
    ) {

    fun toJsonString(): String {
        return JSONObject().apply {
            isScreenOn?.let { put("is_screen_on", it) }
            isScreenLocked?.let { put("is_screen_locked", it) }
        }.toString()
    }

    override fun toString(): String {
        return "ScreenStatusCoreResult(isScreenOn=$isScreenOn, isScreenLocked=$isScreenLocked)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenStatus) return false

        if (isScreenOn != other.isScreenOn) return false
        if (isScreenLocked != other.isScreenLocked) return false

        return true
    }

    override fun hashCode(): Int {
        // A null flag hashes as 0, so two null flags give 0. Otherwise the result is 31 times the
        // first flag's hash plus the second flag's hash.
        var result = isScreenOn?.hashCode() ?: 0
        result = 31 * result + (isScreenLocked?.hashCode() ?: 0)
        return result
    }
}
