/*
 * Converts between the in-memory Task and its flat TaskRecord form. Going to a record, the lists
 * of triggers, dependencies, jobs and tags are joined into comma-separated strings, and the
 * schedule and limits are spread into single columns. Coming back, those strings are split and
 * each entry is rebuilt through factories from the ServiceLocator. Collaborators such as the
 * scheduler, stores and repositories are never kept in the record; they are fetched from the
 * locator each time a Task is rebuilt, so the locator must be ready before fromTaskRecord is
 * called.
 */
package com.raltatia

import com.raltatia.sdk.data.trigger.TriggerType
import com.raltatia.sdk.domain.AppStatusMode
import com.raltatia.sdk.domain.task.TaskState

class TaskMapper(
    private val serviceLocator: ServiceLocator
) : Mapper<Task, TaskRecord> {

    override fun fromTaskRecord(input: TaskRecord): Task {
        val id = input.id
        val name = input.name
        val jobIds = input.jobIds
        val triggerList = parseTriggers(input.triggers)
        val dependencyList = parseTriggers(input.dependencies)
        // Argument order here must follow TaskSchedule's constructor; toTaskRecord reads the same
        // values back by property name, so a reordering mistake would swap columns silently.
        val taskSchedule = TaskSchedule(
            input.scheduleType,
            input.interval,
            input.startTime,
            input.endTime,
            input.maxRuns,
            input.timeout,
            input.delay,
            input.repeat,
            input.offset,
            input.retryCount,
            input.enabled,
            input.exact,
            input.repeating
        )

        val jobList = mutableListOf<BaseJob>().apply {
            // Unlike triggers and tags, blank entries are not filtered here, so an empty jobTypes
            // string still makes one createJob call with an empty type; any type the factory
            // returns null for is dropped without error.
            input.jobTypes.split(",").forEach {
                val job = serviceLocator.jobFactory().createJob(it, input.name)
                if (job != null) {
                    add(job)
                }
            }
        }

        val scheduler = serviceLocator.scheduler()
        val taskState =
            TaskState.values().firstOrNull { it.name == input.stateName } ?: TaskState.READY
        val isTaskRunning = input.isRunning
        val isTaskStopped = input.isStopped
        val configStore = serviceLocator.configStore()
        val networkOperator = input.networkOperator
        val flagHolder = serviceLocator.flagHolder()
        val reportStore = serviceLocator.reportStore()
        val jobStore = serviceLocator.jobStore()
        val dataUsageRepository = serviceLocator.dataUsageRepository()
        val networkState = serviceLocator.networkState()
        val configRepository = serviceLocator.configRepository()
        val appMode = AppStatusMode.fromValue(input.appModeCode)
        // Blank entries are dropped, so "a,,b" gives [a, b] and an empty string gives an empty
        // list.
        val tags = input.tags.split(",").filter { it.isNotBlank() }
        // Both casts are unchecked at compile time and throw ClassCastException if the locator's
        // mapper or its result has another type.
        val taskId = (serviceLocator.taskIdMapper() as TaskIdResolver).fromRecordString(input.taskId) as TaskId

        return Task(
            id,
            name,
            jobIds,
            triggerList,
            dependencyList,
            taskSchedule,
            jobList,
            scheduler,
            configStore,
            flagHolder,
            reportStore,
            jobStore,
            dataUsageRepository,
            configRepository,
            networkState,
            taskState,
            isTaskRunning,
            isTaskStopped,
            input.isOnce,
            networkOperator,
            input.lastUpdated,
            input.lastRun,
            appMode,
            input.isDeleted,
            tags,
            input.retries,
            taskId
        )
    }

    override fun toTaskRecord(input: Task): TaskRecord {
        val id = input.id
        val name = input.name
        val jobIds = input.jobIds
        val triggerNames = input.triggers.joinToString(separator = ",", transform = TaskNameFormatter)
        val dependencyNames =
            input.dependencies.joinToString(separator = ",", transform = TaskNameFormatter)
        val taskSchedule = input.schedule
        val stringOfJobTypes = input.jobs.joinToString(separator = ",", transform = ScheduleNameFormatter)
        val taskState = input.state.name
        val networkOperator = input.networkOperator
        val taskLimits = input.limits
        val taskTags = input.tags.joinToString(separator = ",", transform = TriggerNameFormatter)
        // The cast throws ClassCastException if the mapper returns anything other than a String.
        val taskId = serviceLocator.taskIdMapper().toRecordString(input.taskId) as String

        return TaskRecord(
            id,
            name,
            jobIds,
            triggerNames,
            dependencyNames,
            taskSchedule.startTime,
            taskSchedule.endTime,
            taskSchedule.offset,
            taskSchedule.maxRuns,
            stringOfJobTypes,
            taskSchedule.type,
            taskSchedule.interval,
            taskSchedule.timeout,
            taskSchedule.delay,
            taskSchedule.repeat,
            taskSchedule.retryCount,
            taskState,
            taskSchedule.enabled,
            taskSchedule.exact,
            taskSchedule.repeating,
            input.isRunning,
            input.isStopped,
            networkOperator,
            input.isOnce,
            taskLimits.lastUpdated,
            taskLimits.lastRun,
            input.isDeleted,
            taskLimits.appMode.value,
            taskTags,
            input.retries,
            taskId
        )
    }

    /**
     * Splits on commas, skips blank entries, and drops any name that TriggerType.fromName does not
     * resolve or that the factory returns null for, so "a,,b" yields at most two triggers, in
     * input order.
     */
    fun parseTriggers(triggerString: String): List<Trigger> {
        return triggerString.split(",")
            .filter { it.isNotBlank() }
            .mapNotNull { triggerName ->
                TriggerType.fromName(triggerName)?.run {
                    serviceLocator.triggerFactory().createTrigger(this)
                }
            }
    }
}
