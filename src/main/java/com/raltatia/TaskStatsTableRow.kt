/*
 * One row of per-task statistics: network type, connection type and generation, foreground and
 * background execution counts, and string-valued data usage totals split by download and upload,
 * plus an excludedFromSdkDataUsageLimits flag.
 */
package com.raltatia

data class TaskStatsTableRow(
        val id: Long,
        val taskName: String,
        val networkType: Int,
        val networkConnectionType: Int,
        val networkGeneration: String,
        val consumptionForDay: String,
        val foregroundExecutionCount: Int,
        val backgroundExecutionCount: Int,
        val foregroundDataUsage: String,
        val backgroundDataUsage: String,
        val foregroundDownloadDataUsage: String,
        val backgroundDownloadDataUsage: String,
        val foregroundUploadDataUsage: String,
        val backgroundUploadDataUsage: String,
        val excludedFromSdkDataUsageLimits: Boolean
)
