/*
 * Runs one ICMP test by shelling out to the system ping executable, parsing its text output into
 * round-trip, packet count, loss and size figures, optionally tracing the route hop by hop, and
 * handing one IcmpTestResult to the listener. ping drives the whole flow: it builds PingParams and
 * a PingResultBuilder, calls runCommand and getPingStatistics, then traceroute, which passes its
 * outcome back through a Bundle. Timeout and process handling go through the shared
 * PingProcessState flags, so ping resets them before the run and traceroute resets timedOut again.
 * Figures that cannot be parsed keep the value -32768.
 */
package com.raltatia

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.raltatia.sdk.common.throughput.TTQoSTestStatusEnum
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.InetAddress
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IcmpPinger(private val config: IcmpTestConfig, private val mapper: IcmpConfigMapper) {

    /**
     * Optional; when null, both the start and completion notifications are skipped.
     */
    var listener: PingListener? = null

    fun ping(context: Context) {
        // The start notification carries an empty result because no measurement exists yet.
        listener?.onTestStarted(IcmpTestResult())
        // Stored globally because traceroute later reads it to decide between the Wi-Fi and mobile
        // settings.
        ContextHolder.context = context
        // Millisecond timeouts are turned into whole seconds by integer division, so 2500 ms
        // becomes 2 and anything under 1000 ms becomes 0.
        val pingParams = PingParams(
            config.testId,
            config.pingTimeoutMs / 1000,
            config.testType,
            config.testRank,
            config.originalUrl,
            config.server,
            config.servers,
            config.tracerouteEnabled,
            config.tracerouteTimeoutMs / 1000,
            config.pingCount,
            config.maxHops,
            config.hopTimeoutMs / 1000,
            config.packetSize,
            config.initialTtlWifi,
            config.initialTtlMobile,
            config.pingArguments,
            config.tracerouteArguments,
            config.pingInterval,
            config.tracerouteOptionWifi,
            config.tracerouteOptionMobile,
        )
        val builder = PingResultBuilder(
            pingParams.testId,
            pingParams.testType,
            pingParams.testRank,
            pingParams.originalUrl,
        )

        // With a server list, one entry is picked at random for each run, e.g. index 0, 1 or 2 out
        // of three; otherwise the single server is used.
        val target = if (pingParams.servers.isNotEmpty()) {
            pingParams.servers[RandomHolder.random.nextInt(pingParams.servers.size)]
        } else {
            pingParams.server
        }
        builder.targetUrl = target
        var hostAddress: String? = null
        var is6 = false
        var dnsError = false
        // On Android P the name is not resolved here; ping receives the name and the address is
        // read back from its output further down. On other versions a failed lookup skips the ping
        // entirely, and an IPv6 result switches the command to its IPv6 form.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            try {
                val ia = InetAddress.getByName(target)
                hostAddress = ia.hostAddress
                is6 = ia is Inet6Address
            } catch (dns: Exception) {
                // can't even start, so maybe DNS error:
                dnsError = true
                builder.icmpTestStatus = TTQoSTestStatusEnum.DNS_ERROR.value
            }
        }
        if (!dnsError) {
            val pingHost = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) target else hostAddress
            // Both flags are shared with runCommand and the timeout runnable, so they are cleared
            // first to stop an earlier run's state from ending this read or marking it as timed
            // out.
            PingProcessState.readComplete = false
            PingProcessState.timedOut = false

            val commandBuilder = PingCommand.Builder().ipv6(is6)
            // The leading space is needed because the host is appended directly after the other
            // argument fragments.
            commandBuilder.command.host = String.format(Locale.ENGLISH, " %s", pingHost)
            val pingCommand = commandBuilder.params(pingParams).command
            // Fragments are concatenated with no separator, so each one has to carry its own
            // spacing; a null extraArguments adds nothing.
            val command = StringBuilder()
                .append(pingCommand.executable)
                .append(pingCommand.countArgument)
                .append(pingCommand.sizeArgument)
                .append(pingCommand.intervalArgument)
                .append(pingCommand.extraArguments ?: "")
                .append(pingCommand.timeoutArgument)
                .append(pingCommand.host)
                .toString()

            // Null when the command throws or when the read loop is stopped through readComplete
            // before reaching the end of output.
            val pingResponse = runCommand(command, pingParams.pingTimeout)
            val pingStats: DoubleArray? = getPingStatistics(pingResponse)

            var countTransmittedPackets = -32768
            var countLostPackets = -32768
            var countReceivedPackets: Int
            var packetLossRate = -32768
            if (pingResponse != null) {
                try {
                    // For a summary such as "5 packets transmitted, 4 received, 20% packet loss"
                    // this yields transmitted 5, received 4, loss rate 20 and lost 1.
                    val pattern = Pattern.compile("(\\d+)\\spackets\\stransmitted")
                    val matcher = pattern.matcher(pingResponse)
                    if (matcher.find()) {
                        countTransmittedPackets = Integer.parseInt(matcher.group(1))
                    }
                    val receivedPattern = Pattern.compile("(\\d+)\\sreceived")
                    val receivedMatcher = receivedPattern.matcher(pingResponse)
                    countReceivedPackets = if (receivedMatcher.find()) {
                        Integer.parseInt(receivedMatcher.group(1))
                    } else {
                        0
                    }
                    val lossPattern = Pattern.compile("([0-9]+)%\\spacket\\sloss")
                    val lossMatcher = lossPattern.matcher(pingResponse)
                    if (lossMatcher.find()) {
                        packetLossRate = Integer.parseInt(lossMatcher.group(1))
                    }
                    // Lost packets are only derived when a positive transmitted count was found;
                    // otherwise they stay -32768.
                    if (countTransmittedPackets > 0 && countReceivedPackets >= 0) {
                        countLostPackets = countTransmittedPackets - countReceivedPackets
                    }
                } catch (e: java.lang.Exception) {
                    countLostPackets = -32768
                    packetLossRate = -32768
                }
            }

            // The statistics are null when no min/avg/max line was found; when found they always
            // hold exactly three values.
            if (pingStats == null || pingStats.size != 3) {
                if (PingProcessState.timedOut) {
                    builder.icmpTestStatus = TTQoSTestStatusEnum.TIMEOUT.value
                } else {
                    builder.icmpTestStatus = TTQoSTestStatusEnum.ERROR.value
                }
            } else {
                // COMPLETED is chosen only from the presence of the summary line, regardless of
                // the loss figures.
                builder.icmpTestStatus = TTQoSTestStatusEnum.COMPLETED.value
                // ranks: 0 min, 1 avg, 2 max:
                builder.rttMax = pingStats[2]
                builder.rttMin = pingStats[0]
                builder.rttAvg = pingStats[1]
                if (pingParams.checkConnectivity) {
                    TTQoSTestStatusEnum.ERROR.value
                    ConnectivityChecker.isWifiConnected(ContextHolder.context)
                }
            }

            // Takes the first text in parentheses, which on a line like "PING name (address) ..."
            // is the resolved address; with no match or no output it stays -32768.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                var hostIP = "-32768"
                if (pingResponse != null) {
                    try {
                        val pattern = Pattern.compile("[^(]*\\(([^)]*)\\)")
                        val matcher = pattern.matcher(pingResponse)
                        if (matcher.find()) {
                            hostIP = matcher.group(1)
                        }
                    } catch (ignored: Exception) {
                    }
                }
                hostAddress = hostIP
            }
            // On other versions this is the address resolved before pinging.
            builder.destinationAddress = hostAddress

            if (pingResponse != null) {
                try {
                    val pattern = Pattern.compile("ttl=(\\d+)\\s")
                    val matcher = pattern.matcher(pingResponse)
                    if (matcher.find()) {
                        matcher.group(1)
                    }
                } catch (e: java.lang.Exception) {
                }
            }
            var packetSize = -32768 // Placeholder for ICMP header + data payload
            if (pingResponse != null) {
                try {
                    // For IPv4, "56(84) bytes of" yields 84, the figure in parentheses; for IPv6,
                    // " 56 data bytes" yields 56, which becomes 104 below.
                    val pattern = Pattern.compile(
                        if (is6) {
                            ".(\\d+)\\sdata\\sbytes"
                        } else {
                            "\\d+\\((\\d+)\\)\\sbytes\\sof"
                        },
                    )
                    val matcher = pattern.matcher(pingResponse)
                    if (matcher.find()) {
                        packetSize = Integer.parseInt(matcher.group(1))
                        if (is6) {
                            // 8 bytes for ICMP header + 40 bytes for IPv6 header:
                            packetSize += 48
                        }
                    }
                } catch (e: java.lang.Exception) {
                }
            }

            builder.packetSize = packetSize

            // Counts are stored as doubles here and narrowed back to Int when the result is built.
            builder.packetsSent = countTransmittedPackets.toDouble()
            builder.packetsLost = countLostPackets.toDouble()
            builder.packetLossRate = packetLossRate.toDouble()
        }

        var jsonOutput: String? = null
        var traceJSONErrorCode: Int? = null
        var hopCount: Int? = null
        // Runs even after a DNS failure; then the destination is null and, outside Android P, the
        // traceroute records a DNS error for itself.
        if (config.tracerouteEnabled) {
            val destinationIP = builder.destinationAddress
            val url = builder.targetUrl
            val result = Bundle()
            traceroute(destinationIP, url, pingParams, result)
            // traceroute writes this status key on every path it takes, so the COMPLETED default
            // is not relied on.
            traceJSONErrorCode =
                result.getInt("ttqos_9", TTQoSTestStatusEnum.COMPLETED.value)
            // The hop list and hop count are only written when the destination was reached, so
            // both stay null otherwise.
            val jsonArrayString = result.getString("ttqos_8", null)
            jsonOutput = if (jsonArrayString != null) {
                JSONArray(jsonArrayString).toString()
            } else {
                null
            }
            hopCount = if (result.containsKey("ttqos_7")) {
                result.getInt("ttqos_7")
            } else {
                null
            }
        }

        val testId = builder.testId
        val type = builder.testType
        val rank = builder.testRank
        val urlOriginal = builder.originalUrl
        // Every path above sets a status, either DNS_ERROR or one of the three ping outcomes, so
        // the non-null assertion holds.
        val errCode = builder.icmpTestStatus!!

        val url = builder.targetUrl
        var finalUrl = "-32768"
        // A URL containing '[', ',' or ']' is replaced by -32768 so it cannot break the bracketed
        // pair built below.
        if (url != null && !url.matches(Regex(".*[\\[,\\]].*"))) {
            finalUrl = url
        }
        var destinationAddress = builder.destinationAddress
        if (destinationAddress == null || destinationAddress.matches(Regex(".*[\\[,\\]].*"))) {
            destinationAddress = "-32768"
        }

        // Produces "[url,address]", with -32768 standing in for either part that was missing or
        // rejected.
        val sourceDestinationAddress = "[$finalUrl,$destinationAddress]"

        val rttMinMs = builder.rttMin
        val rttMaxMs = builder.rttMax
        val rttAvgMs = builder.rttAvg
        val packetsSent = builder.packetsSent
        val packetLostRate = builder.packetLossRate
        val icmpPacketSize = builder.packetSize

        // Sent and lost counts are turned back into Int here; a null builder value stays null.
        val results = IcmpTestResult(
            testId,
            type,
            rank,
            urlOriginal,
            errCode,
            sourceDestinationAddress,
            rttMaxMs,
            rttMinMs,
            rttAvgMs,
            packetsSent?.toInt(),
            builder.packetsLost?.toInt(),
            packetLostRate,
            icmpPacketSize,
            traceJSONErrorCode,
            jsonOutput,
            hopCount,
        )
        listener?.onTestCompleted(results)
    }

    /**
     * Runs the command and returns its whole standard output, or null on any exception or when
     * readComplete is set from elsewhere during the read. A timeout runnable is posted before
     * starting and removed afterwards, and the process is always destroyed in finally.
     */
    private fun runCommand(completeCommand: String, pingTimeOut: Int): String? {
        var bReader: BufferedReader? = null
        var result: String? = null
        var mHandler: Handler? = null
        try {
            // A Handler needs a looper on the current thread, so one is prepared before the
            // handler is created.
            LooperHelper.prepare()
            mHandler = Handler(LooperHelper.myLooper())
            // The timeout is given in seconds and converted to milliseconds, e.g. 5 becomes 5000.
            mHandler.postDelayed(PingProcessState.timeoutRunnable, pingTimeOut * 1000L)
            val process = Runtime.getRuntime().exec(completeCommand)
            PingProcessState.process = process
            val reader = InputStreamReader(process.inputStream, "UTF-8")
            bReader = BufferedReader(reader)
            val buffer = CharArray(4096)
            val stringBuffer = StringBuffer()
            // Reads in 4096-character chunks. If readComplete becomes true first, the loop breaks
            // without assigning result, so the partial output is dropped and null is returned.
            while (true) {
                val read = bReader.read(buffer)
                if (read > 0) {
                    stringBuffer.append(String(buffer, 0, read))
                }
                if (PingProcessState.readComplete) {
                    break
                }
                if (read <= 0) {
                    PingProcessState.readComplete = true
                    result = stringBuffer.toString()
                    break
                }
            }
        } catch (ex: java.lang.Exception) {
        } finally {
            // The timeout callback is removed before the process is destroyed, and each cleanup
            // step swallows its own exception so the reader still gets closed.
            try {
                mHandler?.removeCallbacks(PingProcessState.timeoutRunnable)
                PingProcessState.process?.destroy()
            } catch (ex: java.lang.Exception) {
            }
            try {
                bReader?.close()
            } catch (ex: java.lang.Exception) {
            }
        }
        return result
    }

    /**
     * Extracts min, avg and max from the summary line; returns null when there is no output or no
     * matching line.
     */
    private fun getPingStatistics(pingResponse: String?): DoubleArray? {
        var pingStats: DoubleArray? = null
        if (pingResponse != null) {
            try {
                // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" the three groups give [10.1,
                // 12.3, 15.0]; mdev is matched but not captured.
                val pattern =
                    Pattern.compile("min/avg/max/mdev\\s=\\s([^/]*)/([^/]*)/([^/]*)/")
                val matcher = pattern.matcher(pingResponse)
                if (matcher.find()) {
                    pingStats = DoubleArray(3)
                    for (group in 0 until matcher.groupCount()) {
                        try {
                            pingStats[group] = matcher.group(group + 1).toDouble()
                        } catch (ex: java.lang.Exception) {
                            pingStats[group] = -32768.0
                        }
                        // A zero or unparsable value is stored as -32768.0 instead.
                        if (pingStats[group] == 0.0) {
                            pingStats[group] = -32768.0
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {
            }
        }
        return pingStats
    }

    // Traces the route to targetHost hop by hop and stores the outcome in bundle.
    private fun traceroute(host: String?, targetHost: String?, pingParams: PingParams, bundle: Bundle) {
        // On Android P the route is always traced as IPv4, and host is not resolved here.
        val is6 = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            false
        } else {
            try {
                InetAddress.getByName(host!!) is Inet6Address
            } catch (dns: Exception) {
                // Ends right away with only a status; a null host lands here too, because the
                // non-null assertion throws inside the try.
                bundle.putInt("ttqos_9", TTQoSTestStatusEnum.DNS_ERROR.value)
                return
            }
        }

        val hops: MutableList<TracerouteHop> = ArrayList()

        var hasReachedDestination = false
        var hopCount = 1

        try {
            val tracerouteOption: Boolean?
            var hopNumber: Int
            // Both the starting TTL and the traceroute option depend on whether Wi-Fi is
            // connected.
            if (ConnectivityChecker.isWifiConnected(ContextHolder.context)) {
                tracerouteOption = pingParams.tracerouteOptionWifi
                hopNumber = pingParams.initialTtlWifi
            } else {
                tracerouteOption = pingParams.tracerouteOptionMobile
                hopNumber = pingParams.initialTtlMobile
            }

            val processHandler = Handler(LooperHelper.myLooper())
            // Cleared again because the ping run may have left it set, which would otherwise stop
            // the loop after its first hop.
            PingProcessState.timedOut = false
            processHandler.postDelayed(
                PingProcessState.timeoutRunnable,
                pingParams.tracerouteTimeout * 1000L,
            )
            // -32768 marks that no hop has answered yet, so the first reply is never treated as a
            // repeat.
            var lastHopIP = "-32768"

            try {
                // Each pass probes one TTL; a null hop adds nothing and the loop moves on to the
                // next TTL.
                while (hopNumber <= pingParams.maxHops) {
                    val hopReturned = PingProcessState.traceHop(
                        targetHost,
                        is6,
                        pingParams,
                        hopNumber,
                        tracerouteOption!!,
                    )

                    if (hopReturned != null) {
                        // When a hop repeats the previous address, the destination is taken as
                        // reached one TTL earlier, e.g. the same address at TTL 5 and 6 gives
                        // hopNumber 5.
                        if (lastHopIP != "-32768" && lastHopIP == hopReturned.address) {
                            hopNumber--
                            hasReachedDestination = true
                        } else {
                            hops.add(hopReturned)
                            lastHopIP = hopReturned.address

                            // Reaching the destination is also accepted when the hop's address
                            // equals the address resolved by the ping.
                            if (hopReturned.isDestination || host!! == lastHopIP) {
                                hasReachedDestination = true
                            }
                        }

                        if (hasReachedDestination) {
                            break
                        }
                    }

                    // A timeout is checked after each hop, so a hop already in progress finishes
                    // first.
                    if (PingProcessState.timedOut) {
                        break
                    }
                    hopNumber++
                }
                // Running out of hops leaves hopNumber one past maxHops, e.g. 31 with maxHops 30,
                // which is what selects the TTL-exceeded status below.
                hopCount = hopNumber

                try {
                    processHandler.removeCallbacks(PingProcessState.timeoutRunnable)
                } catch (ex: java.lang.Exception) {
                }
            } catch (ex: java.lang.Exception) {
                hopCount = hopNumber
                processHandler.removeCallbacks(PingProcessState.timeoutRunnable)
            }
        } catch (ex: java.lang.Exception) {
            // Failures before the loop, such as creating the Handler, reset the count to 1.
            hopCount = 1
        }

        when {
            // A timeout takes precedence over every other outcome, even when some hops were
            // recorded.
            PingProcessState.timedOut -> {
                bundle.putInt("ttqos_9", TTQoSTestStatusEnum.TIMEOUT.value)
            }
            !hasReachedDestination && hopCount > pingParams.maxHops -> {
                bundle.putInt("ttqos_9", TTQoSTestStatusEnum.TRACEROUTE_TTL_EXCEEDED.value)
            }
            hasReachedDestination -> {
                bundle.putInt("ttqos_9", TTQoSTestStatusEnum.COMPLETED.value)
                // Each recorded hop becomes an object holding its number, address and packet
                // count, in the order the hops were found.
                val jsonHops = JSONArray()
                try {
                    for (hop in hops) {
                        val jsonHop =
                            JSONObject().put("hop_number", hop.hopNumber)
                                .put("ip_address", hop.ipAddress())
                                .put("packet_count", hop.packetCount)
                        jsonHops.put(jsonHop)
                    }
                } catch (je: JSONException) {
                    // ignore implosion
                }
                bundle.putString("ttqos_8", jsonHops.toString())
                bundle.putInt("ttqos_7", hopCount)
            }
            else -> {
                // Reached when the loop stopped early, by an exception, without reaching the
                // destination or passing maxHops.
                bundle.putInt("ttqos_9", TTQoSTestStatusEnum.ERROR.value)
            }
        }
    }
}
