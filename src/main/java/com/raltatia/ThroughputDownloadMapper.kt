/*
 * Converts a throughput download test result to and from a flat JSONObject whose own keys all
 * carry the THROUGHPUT_DOWNLOAD_ prefix. The common fields are handled by readBaseFields and
 * baseToJson. The speed, server, size, status and timing keys are required in both directions. The
 * AWS diagnostic, edge location, cache, times, cumulative bytes and events keys are optional: they
 * are read through JsonFieldReader and written only when non-null.
 */
package com.raltatia

import org.json.JSONObject

class ThroughputDownloadMapper : JsonMapper<ThroughputDownloadResult>(){

    /**
     * Reads the shared base fields first, then each typed value. The JSONObject get* calls throw
     * JSONException when a required key is absent or cannot be coerced, so one missing field fails
     * the whole result instead of falling back to a default.
     */
    override fun fromJson(input: JSONObject): ThroughputDownloadResult {
        val testResultBase = readBaseFields(input)
        val downloadSpeed = input.getDouble("THROUGHPUT_DOWNLOAD_SPEED")
        val downloadSpeedTestBytesOnly = input.getDouble("THROUGHPUT_DOWNLOAD_SPEED_TEST_BYTES_ONLY")
        val testServer = input.getString("THROUGHPUT_DOWNLOAD_TEST_SERVER")
        val awsDiagnostic = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_AWS_DIAGNOSTIC")
        val dnsLookupTime = input.getInt("THROUGHPUT_DOWNLOAD_DNS_LOOKUP_TIME")
        // The JSON keys TTFA and TTFB feed the ttfaMs and ttfbMs properties of the result.
        val ttfa = input.getInt("THROUGHPUT_DOWNLOAD_TTFA")
        val ttfb = input.getInt("THROUGHPUT_DOWNLOAD_TTFB")
        // Size is read as a Long, unlike the Int timing fields, so byte counts above Int.MAX_VALUE
        // (2147483647) are kept.
        val testSize = input.getLong("THROUGHPUT_DOWNLOAD_TEST_SIZE")
        val testStatus = input.getInt("THROUGHPUT_DOWNLOAD_TEST_STATUS")
        val awsEdgeLocation = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_AWS_EDGE_LOCATION")
        val awsXCache = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_AWS_X_CACHE")
        val times = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_TIMES")
        val cumulativeBytes = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_CUMULATIVE_BYTES")
        val events = JsonFieldReader.readOptionalString(input, "THROUGHPUT_DOWNLOAD_EVENTS")
        return ThroughputDownloadResult(
                taskId = testResultBase.taskId,
                taskRunId = testResultBase.taskRunId,
                dateOfResult = testResultBase.dateOfResult,
                elapsedTimeMs = testResultBase.elapsedTimeMs,
                testName = testResultBase.testName,
                dataEndpointType = testResultBase.dataEndpointType,
                downloadSpeed = downloadSpeed,
                downloadSpeedTestBytesOnly = downloadSpeedTestBytesOnly,
                testServer = testServer,
                awsDiagnostic = awsDiagnostic,
                testSize = testSize,
                testStatus = testStatus,
                dnsLookupTime = dnsLookupTime,
                ttfaMs = ttfa,
                ttfbMs = ttfb,
                awsEdgeLocation = awsEdgeLocation,
                awsXCache = awsXCache,
                times = times,
                cumulativeBytes = cumulativeBytes,
                events = events
        )
    }

    override fun toJson(input: ThroughputDownloadResult): JSONObject {
        // apply adds the download keys onto the object that baseToJson returns, so the base and
        // test fields end up in one JSONObject.
        return super.baseToJson(input).apply {
            put("THROUGHPUT_DOWNLOAD_SPEED", input.downloadSpeed)
            put("THROUGHPUT_DOWNLOAD_SPEED_TEST_BYTES_ONLY", input.downloadSpeedTestBytesOnly)
            put("THROUGHPUT_DOWNLOAD_TEST_SERVER", input.testServer)
            // A null optional value is skipped, so its key is left out of the output rather than
            // written as null.
            input.awsDiagnostic?.let { put("THROUGHPUT_DOWNLOAD_AWS_DIAGNOSTIC", it)}
            put("THROUGHPUT_DOWNLOAD_TEST_SIZE", input.testSize)
            put("THROUGHPUT_DOWNLOAD_TEST_STATUS", input.testStatus)
            put("THROUGHPUT_DOWNLOAD_DNS_LOOKUP_TIME", input.dnsLookupTime)
            put("THROUGHPUT_DOWNLOAD_TTFA", input.ttfaMs)
            put("THROUGHPUT_DOWNLOAD_TTFB", input.ttfbMs)
            input.awsEdgeLocation?.let { put("THROUGHPUT_DOWNLOAD_AWS_EDGE_LOCATION", it) }
            input.awsXCache?.let { put("THROUGHPUT_DOWNLOAD_AWS_X_CACHE", it) }
            input.times?.let { put("THROUGHPUT_DOWNLOAD_TIMES", it) }
            input.cumulativeBytes?.let { put("THROUGHPUT_DOWNLOAD_CUMULATIVE_BYTES", it) }
            input.events?.let { put("THROUGHPUT_DOWNLOAD_EVENTS", it) }
        }
    }
}
