/*
 * Runs one throughput upload test as a job and reports it through the job callback. startTest does
 * the whole job in one pass. It clears the event log, records timing and connection events and
 * starts the network and service-state detectors. It then picks a byte size and duration from the
 * configured test spec, hands an outcome to TestHelper.recordOutcome and turns the fields read
 * back from it into an UploadTestResult. onResult or onError, reached through
 * testRunner.currentTest, release a one-count latch; startTest waits on it before it builds
 * ResultEvent records, removes its listeners and calls back.
 */
package com.raltatia

import android.content.Context
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import com.raltatia.sdk.common.throughput.TTQoSTestSize
import com.raltatia.sdk.common.throughput.TTQoSTestStatusEnum
import com.raltatia.sdk.data.job.JobType
import com.raltatia.sdk.domain.job.JobState
import java.util.Objects
import java.util.concurrent.CountDownLatch

class ThroughputUploadTest(
    private val context: Context,
    private val testFactory: TestFactory,
    private val dateTimeRepository: TimestampFormatter,
    jobIdFactory: JobIdFactory,
    private val eventRecorder: EventRecorder,
    private val continuousNetworkDetector: ContinuousNetworkDetector,
    private val serviceStateDetector: ServiceStateDetector,
    private val connectionRepository: ConnectionRepository) : BaseJob(jobIdFactory), TestCallback {
    /**
     * Cached enum name used as the job type in both callbacks and returned by getJobTypeName;
     * buildResultRecord reads the enum name directly instead.
     */
    private val jobTypeName = JobType.THROUGHPUT_UPLOAD.name
    /**
     * Set to an empty UploadTestResult at the start of each startTest and replaced only by
     * onResult, so after onError the records are built from that empty result.
     */
    private lateinit var throughputUploadTestResult: UploadTestResult
    /**
     * startTest blocks on this latch until onResult or onError counts it down; a CountDownLatch
     * cannot be reset, so once it reaches zero any later await returns at once.
     */
    private val resultLatch = CountDownLatch(1)
    /**
     * Registered at start and removed before the final callback, so each connection change in
     * between becomes a CONNECTION_CHANGED event.
     */
    private val connectionListener = object : ConnectionRepository.ConnectionListener {
        override fun onConnectionChanged(connection: Connection) {
            recordConnectionEvent("CONNECTION_CHANGED", connection)
        }
    }
    /**
     * Holds the throughput config and routes progress, result and error calls back to this job
     * through currentTest.
     */
    private lateinit var testRunner: ThroughputTestState
    /**
     * Base for getElapsedTime, taken from the elapsedRealtime clock rather than wall time, so
     * event offsets do not shift if the wall clock is changed.
     */
    private var startElapsedTime: Long = 0
    
    /**
     * Runs on the caller's thread. The recorder is cleared and the start time taken before any
     * event is recorded, so START sits near offset zero and no events from an earlier run remain.
     */
    public override fun startTest(jobId: Long, taskName: String, dataEndpoint: String, isSimulation: Boolean) {
        super.startTest(jobId, taskName, dataEndpoint, isSimulation)
        eventRecorder.clear()
        startElapsedTime = SystemClock.elapsedRealtime()

        recordEvent("START")

        // The connection present at start is logged once as CONNECTION_DETECTED before the
        // listener is added, so later listener events describe changes.
        connectionRepository.currentConnection()?.let {
            recordConnectionEvent("CONNECTION_DETECTED", it)
        }
        connectionRepository.addListener(connectionListener)

        // Each detector is reset before its new listener is set and it is started; both listeners
        // get this job and the shared eventRecorder.
        continuousNetworkDetector.reset()
        continuousNetworkDetector.listener = ContinuousNetworkListener(this, eventRecorder)
        continuousNetworkDetector.start()

        serviceStateDetector.reset()
        serviceStateDetector.listener = ElapsedTimeTask(this, eventRecorder)
        serviceStateDetector.start(context)

        val config = this.getJobConfig().settings.throughputTestConfig

        // Fresh default result, so a result from an earlier run never reaches this run's records.
        throughputUploadTestResult = UploadTestResult()

        testRunner = ThroughputTestState(config)
        testRunner.currentTest = this

        val applicationContext = context
        Objects.toString(testRunner.throughputTestConfig)

        val testSpec = TestSpecFactory.create(testRunner.throughputTestConfig.testSpecName)
        // When create returns null, the job reports an error result with zero throughput, latency
        // and bytes, and the error status as its sample count.
        if (testSpec == null) {
            testRunner.currentTest?.onError(
                UploadTestResult(0.0, 0.0, bytesTransferred = 0L, sampleCount = TTQoSTestStatusEnum.ERROR.value)
            )
        } else {
            testSpec.toString()
            var size = 0
            var duration = 0

            // Copies the byte size and duration of the UploadTestSize entry with the same name as
            // the spec's size; a size with no branch falls to else and leaves both at 0, so the
            // outcome is then built with duration 0 and size 0L.
            when (testSpec.size) {
                TTQoSTestSize.MICRO_TEST -> {
                    run {
                        size = UploadTestSize.MICRO_TEST.sizeBytes
                        duration = UploadTestSize.MICRO_TEST.durationSec
                    }
                }
                TTQoSTestSize.SMALL_TEST -> {
                    size = UploadTestSize.SMALL_TEST.sizeBytes
                    duration = UploadTestSize.SMALL_TEST.durationSec
                }
                TTQoSTestSize.MEDIUM_TEST -> {
                    size = UploadTestSize.MEDIUM_TEST.sizeBytes
                    duration = UploadTestSize.MEDIUM_TEST.durationSec
                }
                TTQoSTestSize.MEDIUM_LARGE_TEST -> {
                    size = UploadTestSize.MEDIUM_LARGE_TEST.sizeBytes
                    duration = UploadTestSize.MEDIUM_LARGE_TEST.durationSec
                }
                TTQoSTestSize.THREE_ONE -> {
                    size = UploadTestSize.THREE_ONE.sizeBytes
                    duration = UploadTestSize.THREE_ONE.durationSec
                }
                TTQoSTestSize.LARGE_TEST -> {
                    size = UploadTestSize.LARGE_TEST.sizeBytes
                    duration = UploadTestSize.LARGE_TEST.durationSec
                }
                TTQoSTestSize.HUGE_TEST -> {
                    size = UploadTestSize.HUGE_TEST.sizeBytes
                    duration = UploadTestSize.HUGE_TEST.durationSec
                }
                TTQoSTestSize.CONTINUOUS_TEST -> {
                    size = UploadTestSize.CONTINUOUS_TEST.sizeBytes
                    duration = UploadTestSize.CONTINUOUS_TEST.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST2010 -> {
                    size = UploadTestSize.MASSIVE_TEST2010.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST2010.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST3015 -> {
                    size = UploadTestSize.MASSIVE_TEST3015.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST3015.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST5025 -> {
                    size = UploadTestSize.MASSIVE_TEST5025.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST5025.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST205 -> {
                    size = UploadTestSize.MASSIVE_TEST205.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST205.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST305 -> {
                    size = UploadTestSize.MASSIVE_TEST305.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST305.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST505 -> {
                    size = UploadTestSize.MASSIVE_TEST505.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST505.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST3010 -> {
                    size = UploadTestSize.MASSIVE_TEST3010.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST3010.durationSec
                }
                TTQoSTestSize.MASSIVE_TEST5010 -> {
                    size = UploadTestSize.MASSIVE_TEST5010.sizeBytes
                    duration = UploadTestSize.MASSIVE_TEST5010.durationSec
                }
                TTQoSTestSize.NR_NSA_TEST_10_1 -> {
                    size = UploadTestSize.NR_NSA_TEST_10_1.sizeBytes
                    duration = UploadTestSize.NR_NSA_TEST_10_1.durationSec
                }
                TTQoSTestSize.NR_NSA_TEST_20_1 -> {
                    size = UploadTestSize.NR_NSA_TEST_20_1.sizeBytes
                    duration = UploadTestSize.NR_NSA_TEST_20_1.durationSec
                }
                TTQoSTestSize.NR_NSA_TEST_30_1 -> {
                    size = UploadTestSize.NR_NSA_TEST_30_1.sizeBytes
                    duration = UploadTestSize.NR_NSA_TEST_30_1.durationSec
                }
                TTQoSTestSize.NR_NSA_TEST_50_1 -> {
                    size = UploadTestSize.NR_NSA_TEST_50_1.sizeBytes
                    duration = UploadTestSize.NR_NSA_TEST_50_1.durationSec
                }
                TTQoSTestSize.CONTINUOUS_TEST_100_50 -> {
                    size = UploadTestSize.CONTINUOUS_TEST_100_50.sizeBytes
                    duration = UploadTestSize.CONTINUOUS_TEST_100_50.durationSec
                }
                TTQoSTestSize.CONTINUOUS_TEST_1000_50 -> {
                    size = UploadTestSize.CONTINUOUS_TEST_1000_50.sizeBytes
                    duration = UploadTestSize.CONTINUOUS_TEST_1000_50.durationSec
                }
                TTQoSTestSize.TWO_TWO -> {
                    size = UploadTestSize.TWO_TWO.sizeBytes
                    duration = UploadTestSize.TWO_TWO.durationSec
                }
                TTQoSTestSize.FIVE_TWO -> {
                    size = UploadTestSize.FIVE_TWO.sizeBytes
                    duration = UploadTestSize.FIVE_TWO.durationSec
                }
                TTQoSTestSize.TEN_TWO -> {
                    size = UploadTestSize.TEN_TWO.sizeBytes
                    duration = UploadTestSize.TEN_TWO.durationSec
                }
                TTQoSTestSize.FIVE_FIVE -> {
                    size = UploadTestSize.FIVE_FIVE.sizeBytes
                    duration = UploadTestSize.FIVE_FIVE.durationSec
                }
                TTQoSTestSize.TEN_TEN -> {
                    size = UploadTestSize.TEN_TEN.sizeBytes
                    duration = UploadTestSize.TEN_TEN.durationSec
                }
                else -> {}
            }

            // Progress report before the run: zero throughput and latency, the planned size as
            // bytesTransferred and the error status in sampleCount; onProgress only turns it into
            // a string.
            val result = UploadTestResult(0.0, 0.0, bytesTransferred = size.toLong(), sampleCount = TTQoSTestStatusEnum.ERROR.value)
            testRunner.currentTest?.onProgress(result)

            // The shared context holder is set before the network code is looked up and
            // recordOutcome runs.
            ContextHolder.context = applicationContext
            val networkCode = StringUtils.getNetworkCode(applicationContext)
            // The network code is mapped by TestHelper.getTypeCode to the response code that
            // recordOutcome receives.
            val responseCode = TestHelper.getTypeCode(networkCode)

            // Starts with the error status, the chosen duration and the size, and takes the spec's
            // outcomeSpecValue before recordOutcome is given it.
            val outcome = UploadTestOutcome(TTQoSTestStatusEnum.ERROR.value, duration, size.toLong())
            outcome.outcomeSpecValue = testSpec.outcomeSpecValue

            TestHelper.recordOutcome(
                size,
                testSpec.name,
                networkCode,
                responseCode,
                testSpec,
                outcome)

        // Get the result data from the return outcome data member
        val throughput = outcome.throughputMbps
        val latency: Double = outcome.latencyMs
        // Host and port are joined into one string, passed as the third constructor argument
        // below.
        val serverName: String = StringUtils.join(arrayOf(outcome.serverHost, outcome.serverPort))
        val testDuration: Long = outcome.uploadDurationMs
        val bytesTransferred: Long = outcome.bytesTransferred
        val sampleCount: Int = outcome.sampleCount
        val sampleMin: Int = outcome.minSample
        val sampleMax: Int = outcome.maxSample
        val ipAddress: String? = outcome.ipAddress
        val networkName: String = outcome.networkName
        // Built by position from the outcome's fields, including its raw sample and sample-time
        // arrays, and passed to onResult, which stores it and releases the latch.
        val uploadTestResultWithStatus =
            UploadTestResult(
                throughput,
                latency,
                serverName,
                testDuration,
                bytesTransferred,
                sampleCount,
                sampleMin,
                sampleMax,
                ipAddress,
                networkName,
                outcome.samples,
                outcome.sampleTimes
            )
            testRunner.currentTest?.onResult(uploadTestResultWithStatus)
        }

        // While currentTest still points at this job, onResult or onError has already run on this
        // thread, so the count is zero here and await returns without waiting.
        resultLatch.await()

        // This first record is built before endTime, state and the FINISH event are set, so it
        // carries whatever endTime held at this point and its events lack FINISH.
        callback?.onJobResult(jobTypeName, buildResultRecord(throughputUploadTestResult, eventRecorder.toJson()))

        endTime = System.currentTimeMillis()
        this.taskName = taskName
        state = JobState.FINISHED
        recordEvent("FINISH")

        // Teardown mirrors setup: the listener is removed and both detectors are reset with their
        // listeners cleared, so a later run starts with no old callbacks attached.
        connectionRepository.removeListener(connectionListener)

        continuousNetworkDetector.reset()
        continuousNetworkDetector.listener = null

        serviceStateDetector.reset()
        serviceStateDetector.listener = null

        Objects.toString(throughputUploadTestResult)
        // Rebuilt after endTime and FINISH are set, so the record sent to onJobFinished has the
        // final end time and the full event log.
        val resultRecord = buildResultRecord(this.throughputUploadTestResult, eventRecorder.toJson())
        this.callback?.onJobFinished(this.jobTypeName, resultRecord)
    }

    /**
     * Does not store the error result: throughputUploadTestResult keeps the default set in
     * startTest, and only the latch is released.
     */
    override fun onError(result: UploadTestResult?) {
        result.toString()
        resultLatch.countDown()
    }

    /**
     * Milliseconds since startTest took its start time; for example, a start at 10,000 and a
     * current reading of 12,500 give 2,500. Before any startTest the base is 0, so this returns
     * the whole elapsedRealtime reading.
     */
    fun getElapsedTime(): Long {
        return SystemClock.elapsedRealtime() - startElapsedTime
    }

    /**
     * Logs a connection event with the connection's ID and START_TIME as parameters, stamped with
     * the current elapsed offset.
     */
    @VisibleForTesting
    fun recordConnectionEvent(eventName: String, connection: Connection) {
        eventRecorder.record(
            TestEvent(
                eventName,
                arrayOf(
                    TestEvent.EventParameter("ID", connection.id),
                    TestEvent.EventParameter("START_TIME", connection.startTime)
                ),
                getElapsedTime(),
                0
            )
        )
    }

    /**
     * Parameterless event stamped with the elapsed offset; it is used for START, STOP and FINISH.
     */
    private fun recordEvent(name: String) {
        eventRecorder.record(TestEvent(name, null, getElapsedTime()))
    }

    /**
     * Adds a STOP event after the base stop; the latch is released only by onResult and onError.
     */
    override fun stopTest(jobId: Long, taskName: String) {
        super.stopTest(jobId, taskName)
        recordEvent("STOP")
    }

    /**
     * Keeps the result for both records built in startTest and lets the waiting startTest
     * continue.
     */
    override fun onResult(result: UploadTestResult) {
        result.toString()
        throughputUploadTestResult = result
        resultLatch.countDown()
    }

    /**
     * Flattens a result into a ResultEvent. The sample and sample-time arrays are joined into
     * strings, or passed as null when absent. System.currentTimeMillis at build time is added next
     * to the job's start and end times.
     */
    @VisibleForTesting
    fun buildResultRecord(result: UploadTestResult, events: String): ResultEvent {
        Objects.toString(result)
        val samples = if (result.samples != null) StringUtils.join(result.samples) else null
        val sampleTimes = if (result.sampleTimes != null) StringUtils.join(result.sampleTimes) else null
        return ResultEvent(
            this.startTime,
            this.endTime,
            name,
            System.currentTimeMillis(),
            this.jobId,
            JobType.THROUGHPUT_UPLOAD.name,
            result.throughputMbps,
            result.latencyMs,
            result.uploadServer,
            result.uploadDurationMs,
            result.bytesTransferred,
            result.sampleCount,
            result.minSample,
            result.maxSample,
            result.ipAddress,
            result.networkName,
            samples,
            sampleTimes,
            events
        )
    }

    /**
     * Progress reports are neither stored nor forwarded.
     */
    override fun onProgress(result: UploadTestResult) {
        result.toString()
    }

    override fun getJobTypeName(): String {
        return jobTypeName
    }
}
