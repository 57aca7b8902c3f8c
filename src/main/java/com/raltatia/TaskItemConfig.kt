/*
 * Immutable description of one scheduled task: its name, endpoint, schedule, jobs, triggers, data
 * limits and priority. A shorter constructor fills in defaults for all but the first six fields.
 */
package com.raltatia

internal data class TaskItemConfig(
    val name: String,
    val dataEndpoint: String,
    val schedule: ScheduleConfig,
    val jobs: List<String>,
    val executionTriggers: List<String>,
    val interruptionTriggers: List<String>,
    val isNetworkIntensive: Boolean,
    val useCrossTaskDelay: Boolean,
    val rescheduleOnFailFromThisTaskOnwards: String,
    val measurementConfig: MeasurementConfig?,
    val dataUsageLimits: TaskLimits,
    val excludedFromSdkDataUsageLimits: Boolean,
    val crossTaskDelayGroups: List<String>,
    val priority: Int
) {

    /**
     * Defaults: not network intensive, no cross-task delay, empty reschedule marker, no
     * measurement config, TaskLimits.defaults(), excluded from SDK data usage limits, no delay
     * groups, priority 0.
     */
    constructor(
        name: String,
        dataEndpoint: String,
        schedule: ScheduleConfig,
        jobs: List<String>,
        executionTriggers: List<String>,
        interruptionTriggers: List<String>
    ) : this(
        name,
        dataEndpoint,
        schedule,
        jobs,
        executionTriggers,
        interruptionTriggers,
        false,
        false,
        "",
        null,
        TaskLimits.defaults(),
        true,
        listOf(),
        0
    )
}
