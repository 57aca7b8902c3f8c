/*
 * Converts a PipelineTask to a Bundle and back, storing the pipeline id, task name and every
 * TaskSchedule field under fixed keys. toBundle always writes all schedule keys. fromBundle checks
 * for the initial-delay key to decide whether a schedule was stored, and otherwise falls back to
 * TaskSchedule.DEFAULT.
 */
package com.raltatia

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class TaskBundleConverter : Mapper<PipelineTask, Bundle> {

    override fun fromBundle(input: Bundle): PipelineTask {
        val pipelineId = input.getLong(SDK_INTENT_EXTRA_PIPELINE_ID)
        // A missing pipeline id reads as 0 through Bundle's default, and a missing task name
        // becomes an empty string.
        val taskName = input.getString(SDK_INTENT_EXTRA_PIPELINE_TASK) ?: ""

        val taskSchedule = if (input.containsKey(KEY_INITIAL_DELAY)) {
            val initialDelay = input.getLong(KEY_INITIAL_DELAY)
            // Once the initial-delay key is present, the other schedule keys are read without
            // checks, so any absent one reads as 0.
            val repeatPeriod = input.getLong(KEY_REPEAT_PERIOD)
            val repeatCount = input.getInt(KEY_REPEAT_COUNT)
            val lastSuccessfulExecutionTime = input.getLong(KEY_LAST_SUCC_EXEC_TIME)
            val scheduleExecutionTime = input.getLong(KEY_SCHEDULE_EXEC_TIME)
            val currentExecutionCount = input.getInt(KEY_CURRENT_EXEC_COUNT)
            TaskSchedule(initialDelay = initialDelay, repeatDelay = repeatPeriod,
                repeatCount = repeatCount, currentExecutionCount = currentExecutionCount,
                scheduleExecutionTime = scheduleExecutionTime,
                lastSuccessfulExecutionTime = lastSuccessfulExecutionTime)
        } else {
            TaskSchedule.DEFAULT
        }

        return PipelineTask(pipelineId, taskName, taskSchedule)
    }

    override fun toBundle(input: PipelineTask): Bundle {
        val bundle = Bundle()
        bundle.putLong(SDK_INTENT_EXTRA_PIPELINE_ID, input.pipelineId)
        bundle.putString(SDK_INTENT_EXTRA_PIPELINE_TASK, input.taskName)

        // The two counts are written as Int and the rest as Long, and fromBundle reads each key
        // with the same type. A mismatched getter returns the default instead of the stored value.
        with(input.schedule) {
            bundle.putLong(KEY_INITIAL_DELAY, initialDelay)
            bundle.putLong(KEY_REPEAT_PERIOD, repeatDelay)
            bundle.putLong(KEY_LAST_SUCC_EXEC_TIME, lastSuccessfulExecutionTime)
            bundle.putInt(KEY_REPEAT_COUNT, repeatCount)
            bundle.putLong(KEY_SCHEDULE_EXEC_TIME, scheduleExecutionTime)
            bundle.putInt(KEY_CURRENT_EXEC_COUNT, currentExecutionCount)
        }

        return bundle
    }

    private companion object {
        const val SDK_INTENT_EXTRA_PIPELINE_ID = "com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID"
        const val SDK_INTENT_EXTRA_PIPELINE_TASK = "com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK"
        const val KEY_INITIAL_DELAY = "key_initial_delay"
        const val KEY_REPEAT_PERIOD = "key_repeat_period"
        const val KEY_REPEAT_COUNT = "key_repeat_count"
        const val KEY_LAST_SUCC_EXEC_TIME = "key_last_successful_execution_time"
        const val KEY_SCHEDULE_EXEC_TIME = "key_schedule_execution_time"
        const val KEY_CURRENT_EXEC_COUNT = "key_current_execution_count"
    }
}
