/*
 * Schedule adjuster that restarts a task's window at the current time and keeps its minimum
 * duration.
 */
package com.raltatia

class ScheduleDelayAdjuster(
    dateTimeRepository: TimestampFormatter
) : BaseScheduleAdjuster(dateTimeRepository) {

    override fun adjust(
        prevSchedule: TaskSchedule,
        skippedExecutionsCount: Int,
        currentTime: Long
    ): TaskSchedule {
        // Only the start, stop and skip count change, and all other fields are copied. For
        // example, currentTime 1,000,000 and minimumDurationMs 30,000 give start 1,000,000 and
        // stop 1,030,000.
        return prevSchedule.copy(
            actualStartTimeMillis = currentTime,
            actualStopTimeMillis = currentTime + prevSchedule.minimumDurationMs,
            skippedExecutionsCount = skippedExecutionsCount
        )
    }
}
