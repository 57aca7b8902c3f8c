/*
 * Converts a PipelineTask to and from an Android Bundle, with fromBundle reading a Bundle and
 * toBundle writing one. The id and task name sit under fixed extra keys. The six schedule fields
 * sit under the private keys in the companion object, and the two methods must use the same keys
 * for a round trip to keep its values.
 */
package com.raltatia

import android.os.Bundle

internal class PipelineBundleConverter : Mapper<PipelineTask, Bundle> {

    override fun fromBundle(input: Bundle): PipelineTask {
        return PipelineTask(
            pipelineId = input.getLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID"),
            pipelineTask = input.getString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK").orEmpty(),
            schedule = if (input.containsKey(KEY_INITIAL_DELAY)) {
                TaskSchedule(
                    initialDelay = input.getLong(KEY_INITIAL_DELAY),
                    repeatPeriod = input.getLong(KEY_REPEAT_PERIOD),
                    repeatCount = input.getInt(KEY_REPEAT_COUNT),
                    lastSuccessfulExecutionTime = input.getLong(KEY_LAST_SUCCESSFUL_EXECUTION_TIME),
                    scheduleExecutionTime = input.getLong(KEY_SCHEDULE_EXECUTION_TIME),
                    currentExecutionCount = input.getInt(KEY_CURRENT_EXECUTION_COUNT)
                )
            } else {
                TaskSchedule.DEFAULT
            }
        )
    }

    override fun toBundle(input: PipelineTask): Bundle {
        return input.let {
            val pipelineSchedule = input.schedule
            Bundle().apply {
                putLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID", it.pipelineId)
                putString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK", it.pipelineTask)
                // All six schedule keys are always written, so a Bundle built here is always read
                // back through the TaskSchedule branch, even when the schedule is
                // TaskSchedule.DEFAULT.
                putLong(KEY_INITIAL_DELAY, pipelineSchedule.initialDelay)
                putLong(KEY_REPEAT_PERIOD, pipelineSchedule.repeatPeriod)
                putInt(KEY_REPEAT_COUNT, pipelineSchedule.repeatCount)
                putLong(KEY_LAST_SUCCESSFUL_EXECUTION_TIME,
                    pipelineSchedule.lastSuccessfulExecutionTime)
                putLong(KEY_SCHEDULE_EXECUTION_TIME, pipelineSchedule.scheduleExecutionTime)
                putInt(KEY_CURRENT_EXECUTION_COUNT, pipelineSchedule.currentExecutionCount)
            }
        }
    }

    companion object {
        private const val KEY_INITIAL_DELAY = "key_initial_delay"
        private const val KEY_REPEAT_PERIOD = "key_repeat_period"
        private const val KEY_REPEAT_COUNT = "key_repeat_count"
        private const val KEY_LAST_SUCCESSFUL_EXECUTION_TIME = "key_last_successful_execution_time"
        private const val KEY_SCHEDULE_EXECUTION_TIME = "key_schedule_execution_time"
        private const val KEY_CURRENT_EXECUTION_COUNT = "key_current_execution_count"
    }
}
