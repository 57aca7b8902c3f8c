/*
 * Stores SdkTasks in two cursor tables, one for scheduled tasks and one for currently running
 * tasks, and keeps the last intensive-task run time in a key-value store. taskMapper.toBundle
 * turns a stored TaskRecord into an SdkTask, and fromBundle goes the other way. Table access
 * synchronizes on dataSource, and Kotlin's JVM monitors are reentrant, so methods such as
 * updateTask can call deleteScheduledTask under the same lock. Construction resets the running
 * table and moves scheduled tasks left STARTED back to WAITING_FOR_TRIGGERS. Most lookups and
 * deletes match by name; getTaskRunCount matches by id.
 */
package com.raltatia

import com.raltatia.sdk.domain.schedule.ScheduleType
import com.raltatia.sdk.domain.task.TaskState

internal class TaskRepositoryImpl(
    private val dataSource: TaskDataSource,
    private val taskMapper: Mapper<TaskRecord, SdkTask>,
    private val currentlyRunningTasksTable: CursorTable<TaskRecord>,
    private val scheduledTasksTable: CursorTable<TaskRecord>,
    private val keyValueRepository: KeyValueStore
) : TaskRepository {

    /**
     * This runs once at construction, before any other method can be called on the instance.
     */
    init {
        resetTables()
    }

    override fun getScheduledTasks(): List<SdkTask> {
        synchronized(dataSource) {
            return dataSource.query(scheduledTasksTable)
                .map(taskMapper::toBundle)
        }
    }

    override fun deleteScheduledTask(task: SdkTask): Int {
        synchronized(dataSource) {
            // Returns the number of rows the data source reports deleted for this name; 0 means
            // nothing matched.
            return dataSource.delete(scheduledTasksTable, "name", listOf(task.name))
        }
    }

    fun updateTaskEnabled(task: SdkTask, enabled: Boolean): SdkTask {
        synchronized(dataSource) {
            // The stored task is found by name, but the update uses the id of the record built
            // from the passed task, not the stored record's id. When no task with that name is
            // stored, nothing is written and the task is returned unchanged.
            val scheduledTask = getScheduledTaskByName(task)
            if (scheduledTask != null) {
                val newTask = task.copy(enabled = enabled)
                val taskRecord = taskMapper.fromBundle(newTask)
                dataSource.update(
                    scheduledTasksTable,
                    scheduledTasksTable.toContentValues(taskRecord),
                    taskRecord.id
                )
                return newTask
            }

            return task
        }
    }

    override fun disableTask(task: SdkTask): SdkTask {
        return updateTaskEnabled(task, false)
    }

    override fun enableTask(task: SdkTask): SdkTask {
        return updateTaskEnabled(task, true)
    }

    override fun getLastIntensiveTaskRunTime(): Long {
        // Returns 0 when no time has been stored.
        return keyValueRepository.getLong(LAST_INTENSIVE_TASK_RUN_TIME_KEY, 0L)
    }

    override fun setLastIntensiveTaskRunTime(timeInMillis: Long) {
        // The literal is the same string as LAST_INTENSIVE_TASK_RUN_TIME_KEY, so the getter and
        // setter use the same key.
        keyValueRepository.putLong("last_intensive_task_run_time", timeInMillis)
    }

    fun getScheduledTaskByName(task: SdkTask): SdkTask? {
        synchronized(dataSource) {
            return dataSource
                .query(scheduledTasksTable, listOf("name"), listOf(task.name))
                .let { tasks ->
                    if (tasks.isNotEmpty())
                        // When several rows share the name, only the first row returned by the
                        // query is used.
                        taskMapper.toBundle(tasks.first())
                    else
                        null
                }
        }
    }

    override fun isScheduled(task: SdkTask): Boolean {
        return containsTaskInTable(task, scheduledTasksTable)
    }

    override fun getTaskRunCount(task: SdkTask): Int {
        synchronized(dataSource) {
            // The lookup is by id, and -1 is returned when no scheduled row has that id.
            val scheduledTask: TaskRecord? = dataSource.findById(scheduledTasksTable, task.id)
            scheduledTask?.toString()
            return scheduledTask?.runCount ?: -1
        }
    }

    /**
     * Deleting by name and then inserting replaces any stored task of the same name. The result is
     * 1 whatever the insert returns.
     */
    override fun updateTask(task: SdkTask): Long {
        synchronized(dataSource) {
            deleteScheduledTask(task)
            task.logState()
            dataSource.insert(
                scheduledTasksTable,
                scheduledTasksTable.toContentValues(taskMapper.fromBundle(task))
            )
        }
        return 1L
    }

    override fun scheduleTask(task: SdkTask): Long {
        task.name
        synchronized(dataSource) {
            deleteScheduledTask(task)
            dataSource.insert(
                scheduledTasksTable,
                scheduledTasksTable.toContentValues(taskMapper.fromBundle(task))
            )
        }
        return 1L
    }

    override fun startTask(task: SdkTask): Long {
        synchronized(dataSource) {
            task.logState()
            // The running row is always stored as STARTED, whatever state the task had. Nothing is
            // deleted first, so starting a task twice inserts twice.
            val taskWaitingForResult = task.copy(state = TaskState.STARTED)
            dataSource.insert(
                currentlyRunningTasksTable,
                currentlyRunningTasksTable.toContentValues(taskMapper.fromBundle(taskWaitingForResult))
            )
        }
        return 1L
    }

    override fun deleteRunningTask(task: SdkTask): Int {
        synchronized(dataSource) {
            return dataSource.delete(currentlyRunningTasksTable, "name", listOf(task.name))
        }
    }

    fun resetTables() {
        synchronized(dataSource) {
            dataSource.resetTable(currentlyRunningTasksTable)
            // resetStartedTasks takes no lock of its own, so here it relies on the dataSource lock
            // held above.
            resetStartedTasks()
        }
    }

    override fun getRunningTasks(): List<SdkTask> {
        synchronized(dataSource) {
            return dataSource.query(currentlyRunningTasksTable)
                .map(taskMapper::toBundle)
        }
    }

    override fun isRunning(task: SdkTask): Boolean {
        return containsTaskInTable(task, currentlyRunningTasksTable)
    }

    override fun getEventBasedTasks(): List<SdkTask> {
        synchronized(dataSource) {
            // Event-based tasks are filtered by the query on the schedule_type column. The
            // time-based list below loads every row and filters in memory, keeping all tasks whose
            // type is not EVENT_BASED.
            return dataSource.query(
                scheduledTasksTable,
                listOf("schedule_type"),
                listOf(ScheduleType.EVENT_BASED.name)
            )
                .map(taskMapper::toBundle)
        }
    }

    override fun getScheduledTimeBasedTasks(): List<SdkTask> {
        synchronized(dataSource) {
            return dataSource.query(scheduledTasksTable)
                .map(taskMapper::toBundle)
                .filterNot { it.schedule.scheduleType == ScheduleType.EVENT_BASED }
        }
    }

    fun countTasksWithTrigger(trigger: BaseTrigger): Int {
        synchronized(dataSource) {
            // Running tasks of every schedule type are counted, but scheduled tasks only when they
            // are not event-based. Example: one running task that lists the trigger as both
            // execution and interruption trigger, and is also stored as a time-based task, counts
            // 4.
            val countRunning = countTasksReferencingTrigger(getRunningTasks(), trigger)
            val countScheduled = countTasksReferencingTrigger(getScheduledTimeBasedTasks(), trigger)
            return countRunning + countScheduled
        }
    }

    fun resetStartedTasks() {
        val startedTasks = dataSource.query(
            scheduledTasksTable,
            listOf("state"),
            listOf(TaskState.STARTED.name)
        ).apply { size }

        // Every column is copied unchanged except state, which becomes WAITING_FOR_TRIGGERS. The
        // row is then updated by its id in the scheduled table.
        startedTasks.forEach { task ->
            val taskWaitingForTrigger = StringAppender.newBuilderWith("Resetting task ")
                .append(task.name)
                .let { TaskRecord(
                    id = task.id,
                    name = task.name,
                    dataEndpoint = task.dataEndpoint,
                    executeTriggers = task.executeTriggers,
                    interruptionTriggers = task.interruptionTriggers,
                    initialDelay = task.initialDelay,
                    repeatPeriod = task.repeatPeriod,
                    lastSuccessfulExecutionTime = task.lastSuccessfulExecutionTime,
                    repeatCount = task.repeatCount,
                    jobs = task.jobs,
                    scheduleType = task.scheduleType,
                    lastStartTime = task.lastStartTime,
                    lastEndTime = task.lastEndTime,
                    nextRunTime = task.nextRunTime,
                    lastRunTime = task.lastRunTime,
                    runCount = task.runCount,
                    state = TaskState.WAITING_FOR_TRIGGERS.name,
                    isNetworkIntensive = task.isNetworkIntensive,
                    useCrossTaskDelay = task.useCrossTaskDelay,
                    isSdkUsageExcluded = task.isSdkUsageExcluded,
                    hasDataUsageLimits = task.hasDataUsageLimits,
                    isMeasurementEnabled = task.isMeasurementEnabled,
                    rescheduleOnFailFromThisTaskOnwards = task.rescheduleOnFailFromThisTaskOnwards,
                    isLastRunSuccessful = task.isLastRunSuccessful,
                    retryCount = task.retryCount,
                    startedAt = task.startedAt,
                    isInterruptible = task.isInterruptible,
                    interruptionPriority = task.interruptionPriority,
                    crossTaskDelayGroups = task.crossTaskDelayGroups,
                    priority = task.priority,
                    lastLocation = task.lastLocation
                ) }
                .also { dataSource.update(scheduledTasksTable, scheduledTasksTable.toContentValues(it), it.id) }
        }
    }

    fun containsTaskInTable(task: SdkTask, table: CursorTable<TaskRecord>): Boolean {
        synchronized(dataSource) {
            // Membership is decided by name over the whole table, not by id.
            val contains = dataSource.query(table)
                .any { it.name == task.name }

            task.logState()
            table.getTableName()

            return contains
        }
    }

    fun countTasksReferencingTrigger(tasks: List<SdkTask>, trigger: BaseTrigger): Int {
        var count = 0
        synchronized(dataSource) {
            tasks.forEach { task ->
                count += if (task.executionTriggers.contains(trigger)) 1 else 0
                count += if (task.interruptionTriggers.contains(trigger)) 1 else 0
            }
        }
        return count
    }

    companion object {
        const val LAST_INTENSIVE_TASK_RUN_TIME_KEY = "last_intensive_task_run_time"
    }
}
