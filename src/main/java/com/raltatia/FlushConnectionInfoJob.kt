/*
 * Takes every stored connection except the newest, deletes those rows and hands them to the
 * callback as one batch. execute sorts the rows newest first and drops the head. It keeps the rest
 * in pendingRows, deletes them by id and builds the payload from pendingRows for both sendPayload
 * and reportResult. With zero or one stored connection nothing is deleted and failJob puts the job
 * in the ERROR state.
 */
package com.raltatia

import android.os.Build
import androidx.annotation.VisibleForTesting
import com.raltatia.sdk.data.job.JobType
import com.raltatia.sdk.domain.job.JobState

class FlushConnectionInfoJob(
    private val dateTimeRepository: TimestampFormatter,
    private val connectionRepository: ConnectionRepository,
    private val jobIdFactory: JobIdFactory,
    private val parentApplication: ParentApplication,
    private val deviceSdk: DeviceSdk,
    private val appVersionCode: Int
) :
    BaseJob(jobIdFactory) {

    override fun execute(
            jobTimeStamp: Long,
            taskName: String,
            dataEndpoint: String,
            isRetry: Boolean
    ) {
        super.execute(jobTimeStamp, taskName, dataEndpoint, isRetry)
        // Sorting newest first puts the connection to keep at index 0; timestamps 100, 300, 200
        // become 300, 200, 100, and 300 is removed next.
        val allConnections = connectionRepository.connections.sortedWith (DescendingTimestampComparator()).toMutableList()
        if(allConnections.isNotEmpty())
            allConnections.removeFirst() // the most recent connection is not flushed
        // A single stored connection leaves this list empty, so it is kept and the job fails
        // instead of sending an empty batch.
        if(allConnections.isEmpty()) {
            failJob(jobTimeStamp, taskName)
            return
        }

        // Set before the delete so buildPayload still sees the rows after they leave the
        // repository.
        pendingRows = allConnections
        val idList = allConnections.map { connection: Connection -> connection.id }
        if (idList.isEmpty()) {
            failJob(jobTimeStamp, taskName)
            return
        }
        connectionRepository.deleteByIds(idList)

        // buildPayload runs twice, once per callback, and each run calls jobIdFactory.nextId() and
        // reads the clock again.
        callback?.sendPayload(type, buildPayload(jobTimeStamp, taskName, dataEndpoint, type))
        endTimeMillis = jobTimeStamp
        this.taskName = taskName
        state = JobState.FINISHED
        callback?.reportResult(type, buildPayload(jobTimeStamp, taskName, this.triggerType, type))
    }

    /**
     * Reports a fixed error text tagged with task name and timestamp, then records end time and
     * task name; nothing is deleted or sent on this path.
     */
    fun failJob(jobTimeStamp: Long, taskName: String) {
        callback?.reportResult(type, "[$taskName:$jobTimeStamp] Unknown error")
        endTimeMillis = jobTimeStamp
        this.taskName = taskName
        state = JobState.ERROR
    }

    override fun start(jobTimeStamp: Long, taskName: String) {
        super.start(jobTimeStamp, taskName)
    }

    private val sdkVersionCode = "82.5.6"
    override val type: String = JobType.FLUSH_CONNECTION_INFO.name
    private var pendingRows: List<Connection> = mutableListOf()

    /**
     * Builds one ConnectionInfo2 per row in pendingRows, sharing one job id and one current time,
     * and joins job and device fields with each row's own fields; an empty pendingRows gives an
     * empty list.
     */
    @VisibleForTesting
    fun buildPayload(jobTimeStamp: Long, taskName: String, dataEndpoint: String, jobType: String) :
        ConnectionInfoBatch {
        val jobId = jobIdFactory.nextId()
        val currentTimeMillis = System.currentTimeMillis()
        val connectionInfo = mutableListOf<ConnectionInfo2>()

        pendingRows.forEach {
            deviceSdk.sdkIntVersion
            connectionInfo.add(ConnectionInfo2(
                jobId = jobId,
                taskId = jobTimeStamp,
                taskName = taskName,
                reportType = jobType,
                triggerType = dataEndpoint,
                dateTimeExecution = currentTimeMillis,
                clientApiKey = parentApplication.id.toString(),
                sdkVersionCode = sdkVersionCode,
                apkVersionCode = appVersionCode,
                osVersion = Build.VERSION.RELEASE,
                deviceOsVersion = deviceSdk.sdkInt,
                parentId = parentApplication.id,
                currentlySelectedNetwork = networkInfo.networkName,
                currentMcc = networkInfo.mcc,
                currentMnc = networkInfo.mnc,
                currentOperatorName = networkInfo.operatorName,

                id = it.id,
                level = it.level,
                type = it.type,
                isRoaming = it.isRoaming,
                timestamp = it.timestamp,
                updatedAt = it.updatedAt,
                cellDetails = it.cellDetails,
                networkName = it.networkName,
                isConnected = it.isConnected,
                locationInfo = it.locationInfo
            ))
        }

        return ConnectionInfoBatch(
                jobId,
                jobTimeStamp,
                taskName,
                jobType,
                dataEndpoint,
                currentTimeMillis,
                connectionInfo
        )
    }

    /**
     * Compares timestamps with the arguments swapped, so larger timestamps sort first; both values
     * are cast to Connection, so other element types throw ClassCastException.
     */
    class DescendingTimestampComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as Connection).timestamp, (o1 as Connection).timestamp)
        }
    }
}
