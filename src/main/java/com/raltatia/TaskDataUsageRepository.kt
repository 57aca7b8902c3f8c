/*
 * Keeps per-day data usage totals for SDK tasks in a stats table, with one row per task, network
 * type, connection type, network generation and day. recordUsage merges each new measurement into
 * the matching row or inserts a new one, then trims the table to a fixed size. The read methods
 * turn stored rows back into TaskDataUsage through the mapper.
 */
package com.raltatia

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Objects

class TaskDataUsageRepository(
    private var dataSource: TaskDataSource,
    private val mapper: Mapper<TaskStatsTableRow, TaskDataUsage>,
    private val taskStatsTable: CursorTable<TaskStatsTableRow>
) :
    DataUsageRepository {

    override fun recordUsage(taskDataUsage: TaskDataUsage) {
        // Usage is aggregated per day, so the timestamp is cut down to its date
        val date: Calendar = GregorianCalendar()
        date.time = Date(taskDataUsage.timestamp)
        // clear resets every field, so only year, month and day remain and the result is local
        // midnight. For example, 23:30 and 00:10 of the next local day fall into different rows.
        val day: Calendar = GregorianCalendar()
        day.clear()
        day.set(Calendar.YEAR, date.get(Calendar.YEAR))
        day.set(Calendar.MONTH, date.get(Calendar.MONTH))
        day.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH))
        val dayTruncatedTime: Long = day.timeInMillis

        // All five key columns, the date included, are matched as strings, and only the first
        // matching row is updated.
        val existingRowForRecord = dataSource.query(
            taskStatsTable,
            listOf(
                "task_name",
                "network_type",
                "network_connection_type",
                "network_generation",
                "consumption_date"
            ),
            listOf(
                taskDataUsage.taskName,
                taskDataUsage.networkType.toString(),
                taskDataUsage.networkConnectionType.toString(),
                taskDataUsage.networkGeneration.toString(),
                dayTruncatedTime.toString()
            )
        )

        existingRowForRecord.firstOrNull()?.let {
            val foregroundExecutionCount = it.foregroundExecutionCount
            val backgroundExecutionCount = it.backgroundExecutionCount
            // Stored totals are converted with toLong, the new amounts are added, and the sums are
            // written back as strings.
            val backgroundDataUsage =
                it.backgroundDataUsage.toLong() + taskDataUsage.backgroundDataUsage
            val foregroundDataUsage =
                it.foregroundDataUsage.toLong() + taskDataUsage.foregroundDataUsage

            val updatedForegroundDownloadDataUsage =
                it.foregroundDownloadDataUsage.toLong() + taskDataUsage.foregroundDownloadDataUsage
            val updatedBackgroundDownloadDataUsage =
                it.backgroundDownloadDataUsage.toLong() + taskDataUsage.backgroundDownloadDataUsage
            val updatedForegroundUploadDataUsage =
                it.foregroundUploadDataUsage.toLong() + taskDataUsage.foregroundUploadDataUsage
            val updatedBackgroundUploadDataUsage =
                it.backgroundUploadDataUsage.toLong() + taskDataUsage.backgroundUploadDataUsage

            // Each call counts as one run. A foregroundExecution above 0 adds one to the
            // foreground count; otherwise the background count rises, for example from 5 to 6.
            val foregroundCountToBeUpdated = if (taskDataUsage.foregroundExecution > 0) {
                foregroundExecutionCount + 1
            } else {
                foregroundExecutionCount
            }
            val backgroundCountToBeUpdated =
                if (taskDataUsage.foregroundExecution > 0) {
                    backgroundExecutionCount
                } else {
                    backgroundExecutionCount + 1
                }
            val updatedRow = TaskStatsTableRow(
                it.id,
                it.taskName,
                it.networkType,
                it.networkConnectionType,
                it.networkGeneration,
                dayTruncatedTime.toString(),
                foregroundCountToBeUpdated,
                backgroundCountToBeUpdated,
                foregroundDataUsage.toString(),
                backgroundDataUsage.toString(),
                updatedForegroundDownloadDataUsage.toString(),
                updatedBackgroundDownloadDataUsage.toString(),
                updatedForegroundUploadDataUsage.toString(),
                updatedBackgroundUploadDataUsage.toString(),
                it.excludedFromSdkDataUsageLimits
            )
            dataSource.update(
                taskStatsTable,
                taskStatsTable.toContentValues(updatedRow),
                updatedRow.id
            )

        } ?: mapper.toRow(taskDataUsage).also { Objects.toString(it) }?.apply {
            // Reached only when no row matched and the mapper returned a row. The date is
            // overwritten with the truncated day so later calls match this row, and id is removed
            // so the database assigns one.
            val itemValues = taskStatsTable.toContentValues(this)
            itemValues.put("consumption_date", dayTruncatedTime)
            itemValues.remove("id")
            dataSource.insert(taskStatsTable, itemValues)
        } ?: taskDataUsage.toString()

        // Ids are taken in the order query returns them, and that order decides which rows are
        // dropped.
        val itemsInTable = dataSource
            .query(taskStatsTable)
            .map { it.id }

        // Rows beyond 2000 are removed from the front of the table
        val rowsOverLimit = itemsInTable.count() - 2000

        // With 2003 rows, rowsOverLimit is 3 and the first three ids are deleted.
        if (rowsOverLimit > 0) {
            val idsToDelete = itemsInTable.take(rowsOverLimit)
            dataSource.deleteByIds(taskStatsTable, idsToDelete)
        }
    }

    /**
     * Returns usages for every day and network recorded under the task's name; rows that the
     * mapper turns into null are left out.
     */
    override fun getUsagesForTask(task: SdkTask): List<TaskDataUsage> {
        return dataSource.query(
            taskStatsTable,
            listOf("task_name"), listOf(task.taskName)
        ).mapNotNull {
            mapper.toTaskDataUsage(
                it
            )
        }
    }

    override fun getAllUsages(): List<TaskDataUsage> {
        return dataSource
            .query(taskStatsTable)
            .mapNotNull { mapper.toTaskDataUsage(it) }
    }


}
