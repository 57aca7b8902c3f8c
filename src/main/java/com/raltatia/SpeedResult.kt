/*
 * Carries one measured speed and its network operator alongside the shared result fields
 * overridden from BaseResult; type is untyped and may be null.
 */
package com.raltatia

import org.json.JSONObject

/**
 * Core speed output model, holding data about connection speed
 */
data class SpeedResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String?,
    override val jobType: String?,
    override val dataEndpoint: String?,
    override val timeOfResult: Long,
    val type: Any?,
    val speed: Long,
    val networkOperator: String?
) : BaseResult() {

    override fun addToJson(jsonObject: JSONObject) {
        throw NullPointerException()
    }
}
