/*
 * Loads the stored task configuration into the task scheduler and the trigger registry, and
 * replaces that configuration when new JSON arrives. start makes sure a config exists, then
 * applyTasks does the work. applyTasks first reconciles configured tasks with the scheduler's
 * stored tasks while holding the scheduler lock. It then resets the trigger registry and registers
 * triggers under the registry lock. applyConfigJson parses the JSON, adds any default task items
 * not already present, saves the result, and re-applies tasks and feature toggles only when the
 * config hash differs from the previous one; parse failures go to the crash reporter.
 */
package com.raltatia

import com.raltatia.sdk.data.trigger.TriggerReason
import org.json.JSONObject

class BackgroundConfigInitialiser(
    private val configMapper: ConfigMapper,
    private val configRepository: ConfigRepository,
    private val taskScheduler: TaskScheduler2,
    private val triggerRegistry: TriggerRegistry,
    dateTimeRepository: TimestampFormatter,
    private val crashReporter: CrashReporter,
    private val taskItemConfigMapper: TaskItemConfigMapper,
    private val featureToggler: FeatureToggler
) : ConfigInitialiser(configRepository, dateTimeRepository) {

    override val tag = "back"

    override fun start() {
        // Defaults are loaded only when no config is stored, so applyTasks always has a current
        // config to read.
        if (!configRepository.hasConfig()) configRepository.loadDefaults()
        applyTasks()
    }

    override fun recordLastRunTime() {
        configRepository.saveTimestamp(tag = tag, timeInMillis = System.currentTimeMillis())
    }

    override fun stop() {
    }

    fun applyTasks() {
        val tasks = configRepository.getCurrentConfig().taskItemConfigs.map(taskItemConfigMapper::toTask)

        val scheduler = taskScheduler
        // The stored-task snapshot, the stale-task removal and every add or reschedule all happen
        // under one lock, so another holder of scheduler.lock cannot change the stored tasks in
        // between.
        synchronized(scheduler.lock) {
            val scheduledTasks = scheduler.taskRepository.getScheduledTasks()
            scheduler.removeStaleTasks(tasks, scheduledTasks)
            for (task in tasks) {
                task.logState()
                val scheduledTask = scheduledTasks.firstOrNull { it.name == task.name }
                // A task already stored under the same name is merged with it and rescheduled
                // unless it runs manually. A new task is added only if it is not manual. A manual
                // task that is not yet stored is only logged, never stored.
                if (scheduledTask != null) {
                    task.logState()
                    val mergedTask = scheduler.mergeTask(task, scheduledTask)
                    if (!task.schedule.isManualExecution) {
                        scheduler.scheduleTask(
                            mergedTask,
                            triggerReason = TriggerReason.SCHEDULE_PRECONFIGURED_TASK_TRIGGER
                        )
                    }
                } else if (!task.schedule.isManualExecution) {
                    scheduler.addTask(task)
                } else {
                    task.logState()
                }
            }
        }

        // The reset runs before both registration passes below.
        triggerRegistry.reset()
        val registry = triggerRegistry

        // Register the execution and interruption triggers of every configured task
        val configuredTasks = (registry.serviceLocator.getConfigRepository() as ConfigRepositoryImpl)
            .config.taskSchedulerConfig.taskItemConfigs
            .map { registry.serviceLocator.getTaskItemConfigMapper().toTask(it) }
        synchronized(registry.lock) {
            for (task in configuredTasks) {
                registry.registerTriggers(task.executionTriggers)
                registry.registerTriggers(task.interruptionTriggers)
            }
        }

        // Register the triggers declared in the task config
        val taskConfig = (registry.serviceLocator.getConfigRepository() as ConfigRepositoryImpl)
            .config.taskSchedulerConfig.taskConfig
        synchronized(registry.lock) {
            for (item in taskConfig.items) {
                // Each task config item's triggers are converted by the locator's trigger mapper
                // before they are registered.
                val triggers = registry.serviceLocator.getTriggerMapper().map(item.triggers)
                registry.registerTriggers(triggers)
            }
        }
    }

    override fun applyConfigJson(configJson: String) {
        val parseResult = configMapper.parse(configJson)

        when (parseResult) {
            is ConfigParseResult.Success -> {
                JSONObject(configJson).toString(JSON_INDENT)
                // This is read before the merged config is saved below, so the hash comparison is
                // made against the config that was stored before this call.
                val previous = configRepository.getPreviousConfig()
                var config = parseResult.config

                // Default task items are added unless the received config has one with the same name
                val defaultTaskSchedulerConfig = TaskSchedulerConfig(
                    TaskConfig(emptyList()),
                    DefaultTaskItemConfigs.taskItemConfigs,
                    true
                )
                // The received list is copied, so the parsed config is not changed. Example:
                // received items [A, B] and defaults [B, C] give [A, B, C], keeping the received B
                // and skipping the default B.
                val taskItemConfigs = ArrayList(config.taskSchedulerConfig.taskItemConfigs)
                for (defaultItem in defaultTaskSchedulerConfig.taskItemConfigs) {
                    if (taskItemConfigs.none { it.name == defaultItem.name }) {
                        taskItemConfigs.add(defaultItem)
                    }
                }
                val mergedConfig = config.copy(
                    taskSchedulerConfig = config.taskSchedulerConfig.copy(taskItemConfigs = taskItemConfigs)
                )
                // The merged config is saved even when the hash check below returns early, so an
                // unchanged config is still stored.
                configRepository.saveConfig(ConfigParseResult.Success(mergedConfig))

                // An empty hash always counts as changed. config and mergedConfig have the same
                // hash, because copy replaces only taskSchedulerConfig.
                val isConfigUnchanged = config.configHash.isNotEmpty() &&
                        config.configHash == previous.configHash

                if (isConfigUnchanged) return

                if (mergedConfig.configHash.isNotEmpty()) {
                    configRepository.saveTimestamp(
                        tag = tag,
                        timeInMillis = System.currentTimeMillis()
                    )
                }
                // applyTasks reads the config back from the repository, so it must run after
                // saveConfig.
                applyTasks()
                featureToggler.applyConfig(mergedConfig)
            }
            is ConfigParseResult.Failure -> {
                crashReporter.reportError("Unable to initialise config: $configJson", parseResult.error)
            }
        }
    }

    companion object {
        private const val JSON_INDENT = 4
    }
}
