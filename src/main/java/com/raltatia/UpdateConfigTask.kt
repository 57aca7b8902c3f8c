/*
 * Result object describing an update-config job. It carries the caller's delay, task name and
 * interval and reports JobType.UPDATE_CONFIG. It has an empty tag and writes no fields to JSON.
 */
package com.raltatia

import com.raltatia.sdk.data.job.JobType
import org.json.JSONObject

class UpdateConfigTask(
    private val delayMs: Long,
    private val taskName: String,
    private val intervalMs: Long
) : BaseResult() {

    // Captured once, when the task is created
    private val createdAt = System.currentTimeMillis()

    /**
     * Empty tag, and fillJson adds no keys, so the serialized result holds only what BaseResult
     * writes.
     */
    override fun getTag(): String = ""

    override fun fillJson(jsonObject: JSONObject) {}
    /**
     * Returns the construction timestamp, so repeated calls give the same value.
     */
    override fun createdAtMillis(): Long = createdAt

    override fun jobType(): String = JobType.UPDATE_CONFIG.name

    override fun delayMillis(): Long = delayMs

    override fun taskNameValue(): String = taskName

    override fun intervalMillis(): Long = intervalMs
}
