/*
 * Converts throughput test results to and from org.json objects under flat, prefixed keys.
 * fromJson reads the shared result fields through parseBaseFields and toJson writes them through
 * toBaseJson, then each handles the test-specific measurements. A key renamed in one method must
 * be renamed in the other, or reading back a written object fails. Only events is optional; every
 * other measurement is read with a throwing getter.
 */
package com.raltatia

import org.json.JSONObject

/**
 * Mapper for [ThroughputServerResponse], handles all Json conversion operations
 *
 */
class ThroughputServerResponseMapper :
    JsonMapper<ThroughputServerResponse, JSONObject>() {

    //region fromJson
    override fun fromJson(input: JSONObject): ThroughputServerResponse {
        // Inside with, getDouble, getInt and getString resolve against input; in org.json they
        // throw JSONException when a key is missing or its value cannot be converted, so one
        // absent field fails the whole parse.
        return with(input) {
            // The shared fields are parsed once up front and then copied into the constructor by
            // name.
            val baseResult = parseBaseFields(input)

            ThroughputServerResponse(
                id = baseResult.id,
                taskId = baseResult.taskId,
                taskName = baseResult.taskName,
                timeOfResult = baseResult.timeOfResult,
                dataEndpoint = baseResult.dataEndpoint,
                jobType = baseResult.jobType,
                minLatency = getDouble("throughput_server_response_min_latency"),
                maxLatency = getDouble("throughput_server_response_max_latency"),
                avgLatency = getDouble("throughput_server_response_avg_latency"),
                minJitter = getDouble("throughput_server_response_min_jitter"),
                maxJitter = getDouble("throughput_server_response_max_jitter"),
                avgJitter = getDouble("throughput_server_response_avg_jitter"),
                packetsSent = getInt("throughput_server_response_packets_sent"),
                packetsDiscarded = getInt("throughput_server_response_packets_discarded"),
                discardPercentage = getDouble("throughput_server_response_packets_discard_percentage"),
                packetsLost = getInt("throughput_server_response_packets_lost"),
                lostPercentage = getDouble("throughput_server_response_packets_lost_percentage"),
                testServer = getString("throughput_server_response_test_server"),
                numberOfPackets = getInt("throughput_server_response_config_number_of_packets"),
                packetSize = getInt("throughput_server_response_config_packet_size"),
                packetDelay = getInt("throughput_server_response_config_packet_delay"),
                testStatus = getInt("throughput_server_response_test_status"),
                dnsLookupTime = getInt("throughput_server_response_dns_lookup_time"),
                sentTimes = getString("throughput_server_response_sent_times"),
                receivedTimes = getString("throughput_server_response_received_times"),
                receivedPackets = getString("throughput_server_response_received_packets"),
                events = getStringOrNull("throughput_server_response_events")
            )
        }
    }
    //endregion

    //region toJson
    override fun toJson(input: ThroughputServerResponse): JSONObject {
        // Starts from the object toBaseJson returns, so the shared fields sit beside the
        // measurement keys in one flat object.
        return super.toBaseJson(input).apply {
            // org.json rejects NaN and infinite numbers with JSONException, so a NaN or infinite
            // latency, jitter or percentage makes serialization throw.
            put("throughput_server_response_min_latency", input.minLatency)
            put("throughput_server_response_max_latency", input.maxLatency)
            put("throughput_server_response_avg_latency", input.avgLatency)
            put("throughput_server_response_min_jitter", input.minJitter)
            put("throughput_server_response_max_jitter", input.maxJitter)
            put("throughput_server_response_avg_jitter", input.avgJitter)
            put("throughput_server_response_packets_sent", input.packetsSent)
            put("throughput_server_response_packets_discarded", input.packetsDiscarded)
            put("throughput_server_response_packets_discard_percentage", input.discardPercentage)
            put("throughput_server_response_packets_lost", input.packetsLost)
            put("throughput_server_response_packets_lost_percentage", input.lostPercentage)
            put("throughput_server_response_test_server", input.testServer)
            put(
                "throughput_server_response_config_number_of_packets",
                input.numberOfPackets
            )
            put("throughput_server_response_config_packet_size", input.packetSize)
            put("throughput_server_response_config_packet_delay", input.packetDelay)
            put("throughput_server_response_test_status", input.testStatus)
            put("throughput_server_response_dns_lookup_time", input.dnsLookupTime)
            // The sent times, received times and received packets are each stored as a single
            // string, written as held with no parsing or splitting.
            put("throughput_server_response_sent_times", input.sentTimes)
            put("throughput_server_response_received_times", input.receivedTimes)
            put("throughput_server_response_received_packets", input.receivedPackets)
            // events is written only when non-null, so the key is left out rather than stored as a
            // null value; fromJson reads it with getStringOrNull.
            input.events?.let {
                put("throughput_server_response_events", it)
            }
        }
    }
    //endregion
}
