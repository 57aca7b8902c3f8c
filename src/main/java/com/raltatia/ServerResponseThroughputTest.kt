/*
 * Runs a UDP server-response test as a job and reports its result to the job listener. start
 * records events, attaches connection, network and service-state listeners, and picks the nearest
 * configured server to the device, falling back to the default host. It then sends packets through
 * a DatagramSocket and polls the socket helper until it finishes, fails or reaches the deadline.
 * The resulting holder is copied into a ThroughputServerResponseResult, which reaches
 * onResultReceived and is then sent out through buildResultEvent. startTime and
 * throughputServerResponseTestResult are shared between start, the listener callbacks and the
 * event helpers.
 */
package com.raltatia

import android.content.Context
import android.location.Location
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import com.raltatia.sdk.common.throughput.TTQoSTestStatusEnum
import com.raltatia.sdk.data.job.JobType
import com.raltatia.sdk.domain.job.JobState
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future

/**
 * A Listener that acts as a mediator between the testing class, the [ServerResponseTestRunner] and
 * the [ThroughputServerResponseResult] data class.
 *
 */
class ServerResponseThroughputTest(
    private val context: Context,
    private val testFactory: TestFactory,
    private val dateTimeRepository: TimestampFormatter,
    jobIdFactory: JobIdFactory,
    private val eventRecorder: EventRecorder,
    private val continuousNetworkDetector: ContinuousNetworkDetector,
    private val serviceStateDetector: ServiceStateDetector,
    private val locationRepository: NetworkState,
    private val connectionRepository: ConnectionRepository
) : BaseJob(jobIdFactory), ServerResponseListener {

    /**
     * Set by start and used as the base for elapsedTime; before start runs, event times equal the
     * raw elapsedRealtime value.
     */
    private var startTime = 0L
    /**
     * Assigned in start before any read; calling buildResultEvent before start would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var throughputServerResponseTestResult: ThroughputServerResponseResult
    /**
     * A new runner is built on every start call, so each run uses the configuration current at
     * that time.
     */
    private var serverResponseRunner: ServerResponseTestRunner? = null

    override val jobTypeName: String = JobType.THROUGHPUT_SERVER_RESPONSE.name

    /**
     * Count of one, released by onResultReceived and never reset, so once a result has arrived
     * every later await on this instance returns at once.
     */
    val resultLatch: CountDownLatch = CountDownLatch(1)

    override fun start(
        taskId: Long,
        taskName: String,
        dataEndpoint: String,
        isManualExecution: Boolean
    ) {
        super.start(taskId, taskName, dataEndpoint, isManualExecution)
        eventRecorder.reset()
        // startTime is taken just before START is logged, so START carries an elapsed time close
        // to zero.
        startTime = SystemClock.elapsedRealtime()
        recordEvent("START")
        // The connection already active is logged once here; later changes arrive through
        // connectionListener, which is registered next.
        connectionRepository.currentlyActive?.let {
            recordConnectionEvent("CONNECTION_DETECTED", it)
        }
        connectionRepository.addListener(connectionListener)
        // The detector is stopped before its observer is replaced and started again, so the
        // observer from an earlier run does not stay attached.
        with(continuousNetworkDetector) {
            stopListener()
            observer = ContinuousNetworkDetectorListener(this@ServerResponseThroughputTest,
                eventRecorder)
            startObserver()
        }
        with(serviceStateDetector) {
            stopListener()
            observer = ServiceStateListener(this@ServerResponseThroughputTest, eventRecorder)
            startObserver(context)
        }

        val serverResponseTestConfig = configuration().testConfig.serverResponseTestConfig
        throughputServerResponseTestResult = ThroughputServerResponseResult()
        serverResponseRunner = ServerResponseTestRunner(serverResponseTestConfig, locationRepository)

        serverResponseRunner?.let {
            it.serverResponseListener = this
            ContextHolder.appContext = context
            // The listener is this object, so the empty initial result only passes through
            // onResultUpdated and changes no state.
            val initialResult = ThroughputServerResponseResult()
            it.serverResponseListener?.onResultUpdated(initialResult)

            val devLocation = it.locationListener.currentLocation
            val serverResponseConfig = it.serverResponseConfig
            val serverJson = serverResponseConfig.servers
            // A missing server JSON or a parse failure gives null, which leads to the default
            // host.
            val serverList = if (serverJson != null) {
                try {
                    ServerList.parse(serverJson)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
            var closestServer: ServerList.Server? = null
            // A server can only be chosen when both the list and a device location exist;
            // otherwise closestServer stays null.
            if (serverList != null && devLocation != null) {
                try {
                    val deviceLocation = Location("LastDevLoc").apply {
                        latitude = devLocation.latitude
                        longitude = devLocation.longitude
                    }
                    // -32768.0 marks a coordinate that is not available
                    if (deviceLocation.latitude != -32768.0 && deviceLocation.longitude != -32768.0) {
                        // Linear nearest search, where the strict comparison keeps the first
                        // server on ties. Example: servers at 5000 m and 2000 m give 2000 m, so
                        // the second server is chosen.
                        var shortestDistance = Double.MAX_VALUE
                        for (server in serverList) {
                            if (server.latitude == -32768.0 || server.longitude == -32768.0) {
                                continue
                            }
                            val serverLocation = Location("Server Loc").apply {
                                latitude = server.latitude
                                longitude = server.longitude
                            }
                            // The device location is checked inside the loop, so an invalid device
                            // location skips every server and leaves closestServer null.
                            if (!LocationValidator.isValid(serverLocation) ||
                                !LocationValidator.isValid(deviceLocation)) {
                                continue
                            }
                            // distanceTo gives the distance in metres as a Float, widened here to
                            // match shortestDistance.
                            val distance = serverLocation.distanceTo(deviceLocation).toDouble()
                            if (distance < shortestDistance) {
                                shortestDistance = distance
                                closestServer = server
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Keeps the closest server found before the failure, if any
                }
            }
            val serverHost = closestServer?.host ?: serverResponseConfig.defaultServerHost

            val socketHelper = ServerResponseSocketHelper()
            val testConfig = it.serverResponseConfig
            // The whole exchange holds the helper's monitor. This is required for the wait call
            // below, which would throw IllegalMonitorStateException without it. The holder starts
            // with ERROR as its status.
            val serverResponseResultHolder = synchronized(socketHelper) {
                val holder = ServerResponseResultHolder(
                    testConfig.packetCount,
                    testConfig.packetSize,
                    testConfig.packetInterval,
                    serverHost,
                    TTQoSTestStatusEnum.ERROR.value)
                // Clears the finished flag and installs a fresh one-element sendState before any
                // packets are sent.
                socketHelper.testFinished = false
                val responseListener = socketHelper.ResponseListener()
                socketHelper.sendState = LongArray(1)
                var packetSender: ServerResponseSocketHelper.PacketSender? = null
                var future: Future<*>? = null
                try {
                    val socket = DatagramSocket()
                    socketHelper.socket = socket
                    // Receives on this socket give up after 2000 ms.
                    socket.soTimeout = 2000
                    val dnsStart = SystemClock.elapsedRealtime()
                    val address = InetAddress.getByName(serverHost)
                    // DNS time is measured around getByName only; for example, dnsStart 1000 and a
                    // return at 1035 give 35 ms.
                    holder.dnsLookupMs = (SystemClock.elapsedRealtime() - dnsStart).toInt()
                    holder.serverAddress = address.hostAddress
                    socketHelper.prepareTest(testConfig.packetCount, testConfig.testDurationMs,
                        testConfig.packetSize)
                    // The deadline is measured on the same elapsedRealtime clock that the loop
                    // checks.
                    val deadline = SystemClock.elapsedRealtime() + testConfig.testDurationMs
                    packetSender = ServerResponseSocketHelper.PacketSender(
                        socketHelper.socket,
                        address,
                        testConfig.packetCount,
                        testConfig.packetSize,
                        testConfig.packetInterval,
                        responseListener)
                    // The Future is kept so the finally block can cancel the sending task.
                    future = packetSender.start()
                    while (true) {
                        if (socketHelper.testFinished) {
                            val resultBundle = socketHelper.resultBundle
                            val status = resultBundle.getInt("srtest_5", TTQoSTestStatusEnum.ERROR.value)
                            val sentTimes = socketHelper.resultBundle.getLongArray("srtest_2")
                            // A non-zero first send time means timing data exists and results are
                            // calculated from it; otherwise the status stored by the helper is
                            // used, with ERROR as the default.
                            if (sentTimes != null && sentTimes[0] != 0L) {
                                val receivedPackets = socketHelper.resultBundle.getIntArray("srtest_3")
                                holder.setPacketTimes(socketHelper.sendState, sentTimes, receivedPackets)
                                socketHelper.calculateResults(testConfig, sentTimes,
                                    socketHelper.sendState, receivedPackets, holder)
                                // COMPLETED is reported only when calculateResults left results in
                                // the holder.
                                holder.status = if (holder.hasResults) {
                                    TTQoSTestStatusEnum.COMPLETED.value
                                } else {
                                    TTQoSTestStatusEnum.ERROR.value
                                }
                            } else {
                                holder.status = status
                            }
                            break
                        }
                        // sendState[0] is read as 0 before sending begins and as a negative value
                        // once sending has failed.
                        val started = socketHelper.sendState[0] != 0L
                        val sendFailed = socketHelper.sendState[0] < 0L
                        // wait releases the monitor for up to 20 ms and is woken earlier by a
                        // notify on the helper. For example, a 5000 ms test gives at most about
                        // 250 polls.
                        if (SystemClock.elapsedRealtime() < deadline && !sendFailed) {
                            (socketHelper as java.lang.Object).wait(20L)
                            continue
                        }
                        // Once the deadline passes or sending fails, -1 maps to ERROR, other
                        // negative values map to SEND_PACKET_ERROR, 0 maps to ERROR, and any
                        // positive value maps to TIMEOUT.
                        holder.status = when {
                            sendFailed -> if (socketHelper.sendState[0] == -1L) {
                                TTQoSTestStatusEnum.ERROR.value
                            } else {
                                TTQoSTestStatusEnum.SEND_PACKET_ERROR.value
                            }
                            !started -> TTQoSTestStatusEnum.ERROR.value
                            else -> TTQoSTestStatusEnum.TIMEOUT.value
                        }
                        break
                    }
                } catch (e: UnknownHostException) {
                    // Raised by getByName when the host cannot be resolved.
                    holder.status = TTQoSTestStatusEnum.DNS_ERROR.value
                } catch (e: SocketException) {
                    // Covers a failure to create the socket or to set its timeout.
                    holder.status = TTQoSTestStatusEnum.SOCKET_OPEN_FAILURE.value
                } catch (e: Exception) {
                    // Any other failure leaves the status as it is
                } finally {
                    // Cleanup runs whatever the outcome: the socket is closed if still open, the
                    // send task is cancelled without interrupting it, and the sender's executor is
                    // shut down.
                    socketHelper.finishTest()
                    val openSocket = socketHelper.socket
                    if (openSocket != null && !openSocket.isClosed) {
                        openSocket.close()
                    }
                    future?.cancel(false)
                    if (packetSender != null) {
                        packetSender.executor.shutdown()
                    }
                }
                holder
            }
            // The holder's fields are copied one to one, except three. The status goes into
            // errorMessage, ip combines the host name and the resolved address, and the three
            // result arrays come from the send times, receive times and received packets.
            val serverResponseThroughputResult = ThroughputServerResponseResult(
                latency = serverResponseResultHolder.latency,
                jitter = serverResponseResultHolder.jitter,
                sent = serverResponseResultHolder.sent,
                received = serverResponseResultHolder.received,
                packetLoss = serverResponseResultHolder.packetLoss,
                lostPacketsBursts = serverResponseResultHolder.lostPacketsBursts,
                stdDevLatency = serverResponseResultHolder.stdDevLatency,
                min = serverResponseResultHolder.min,
                median = serverResponseResultHolder.median,
                max = serverResponseResultHolder.max,
                ninety = serverResponseResultHolder.ninety,
                ip = StringUtils.filterList(serverResponseResultHolder.serverHost,
                    serverResponseResultHolder.serverAddress),
                testUuid = serverResponseResultHolder.testUuid,
                upSeq = serverResponseResultHolder.upSeq,
                downSeq = serverResponseResultHolder.downSeq,
                errorMessage = serverResponseResultHolder.status,
                dnsLookupMs = serverResponseResultHolder.dnsLookupMs,
                pingResults = serverResponseResultHolder.sentTimes,
                jitterResults = serverResponseResultHolder.receivedTimes,
                packetLossResults = serverResponseResultHolder.receivedPackets
            )
            // Because the listener is this object, onResultReceived stores the result and releases
            // resultLatch before the await below.
            it.serverResponseListener?.onResultReceived(serverResponseThroughputResult)
            resultLatch.await()
            // Progress and finish both receive an event built from the same stored result and
            // event log, each with its own timestamp.
            jobListener?.onProgressUpdated(jobTypeName, buildResultEvent(throughputServerResponseTestResult,
                eventRecorder.toJson()))
            this.taskId = taskId
            this.taskName = taskName
            jobState = JobState.FINISHED
            recordEvent("FINISH")
            // The listeners and observers attached at the start of the run are removed once the
            // result has been sent.
            connectionRepository.removeListener(connectionListener)
            continuousNetworkDetector.apply {
                stopListener()
                observer = null
            }
            serviceStateDetector.apply {
                stopListener()
                observer = null
            }
            throughputServerResponseTestResult.toString()
            jobListener?.onJobFinished(jobTypeName, buildResultEvent(throughputServerResponseTestResult,
                eventRecorder.toJson()))
        }
    }

    /**
     * Stores the result read by buildResultEvent and releases the waiting start call.
     */
    override fun onResultReceived(result: ThroughputServerResponseResult) {
        result.toString()
        throughputServerResponseTestResult = result
        resultLatch.countDown()
    }

    /**
     * Intermediate results leave the job state unchanged.
     */
    override fun onResultUpdated(result: ThroughputServerResponseResult) {
        result.toString()
    }

    /**
     * @return the elapsed running time of the test, computed as the difference between the current
     * time and the time when the [start] method was called
     */
    private val elapsedTime: Long
        get() {
            val currentTime = SystemClock.elapsedRealtime()
            return currentTime - startTime
        }

    /**
     * Logs a [TestEvent] through the [EventRecorder]
     */
    fun recordEvent(eventName: String) {
        eventRecorder.logEvent(TestEvent(eventName, null, elapsedTime))
    }

    /***
     * Helper method to log a TestEvent describing the given [Connection]
     */
    @VisibleForTesting
    fun recordConnectionEvent(eventName: String, connection: Connection) {
        val eventParameters = arrayOf(
            TestEvent.EventParameter("ID", connection.id),
            TestEvent.EventParameter("START_TIME", connection.startTime)
        )
        // Unlike recordEvent, connection events carry the connection's id and start time as
        // parameters.
        val event = TestEvent(eventName, eventParameters, elapsedTime, 0)
        eventRecorder.logEvent(event)
    }

    /**
     * Stop only records STOP after the base stop; the listener teardown at the end of start does
     * not run here.
     */
    override fun stop(taskId: Long, taskName: String) {
        super.stop(taskId, taskName)
        recordEvent("STOP")
    }

    /**
     * Initialised during construction, so the same instance is added and removed across runs.
     */
    private val connectionListener = object : ConnectionRepository.ConnectionListener {
        override fun onConnectionChanged(connection: Connection) {
            recordConnectionEvent("CONNECTION_CHANGED", connection)
        }
    }

    /**
     * Fields are passed by position, so the order must match the ThroughputServerResponse
     * constructor. The timestamp is wall-clock time, while event times use elapsedRealtime.
     */
    private fun buildResultEvent(data: ThroughputServerResponseResult, events: String): ThroughputServerResponse {
        data.toString()
        return ThroughputServerResponse(
                jobId(),
                taskId,
                jobName(),
                System.currentTimeMillis(),
                dataEndpoint,
                jobTypeName,
                data.latency,
                data.jitter,
                data.sent,
                data.received,
                data.packetLoss,
                data.lostPacketsBursts,
                data.stdDevLatency,
                data.min,
                data.median,
                data.max,
                data.ninety,
                data.ip,
                data.testUuid,
                data.upSeq,
                data.downSeq,
                data.errorMessage,
                data.dnsLookupMs,
                data.pingResults,
                data.jitterResults,
                data.packetLossResults,
                events)
    }

}
