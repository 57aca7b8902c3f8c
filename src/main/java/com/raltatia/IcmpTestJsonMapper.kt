/*
 * Converts an IcmpTestResult to and from a JSONObject, adding ICMP test and traceroute fields on
 * top of the base fields JsonMapper handles. toJson starts from toBaseJson and puts each field
 * only when it is not null, so absent values leave no key. parse reads the base fields first, then
 * each key with readInt, readString or readDouble, and passes them to the constructor by position.
 */
package com.raltatia

import org.json.JSONObject

class IcmpTestJsonMapper : JsonMapper<IcmpTestResult>() {

    override fun toJson(input: IcmpTestResult): JSONObject {
        val json = super.toBaseJson(input)
        // A null value writes no key at all rather than a JSON null, so parse finds the key
        // missing.
        if (input.count != null) json.put("ICMP_TEST_COUNT", input.count)
        if (input.sizeBytes != null) json.put("ICMP_TEST_SIZE_BYTES", input.sizeBytes)
        if (input.periodMs != null) json.put("ICMP_TEST_PERIOD_MS", input.periodMs)
        if (input.arguments != null) json.put("ICMP_TEST_ARGUMENTS", input.arguments)
        if (input.status != null) json.put("ICMP_TEST_STATUS", input.status)
        if (input.server != null) json.put("ICMP_TEST_SERVER", input.server)
        if (input.latencyMax != null) json.put("ICMP_TEST_LATENCY_MAX", input.latencyMax)
        if (input.latencyMin != null) json.put("ICMP_TEST_LATENCY_MIN", input.latencyMin)
        if (input.latencyAverage != null) json.put("ICMP_TEST_LATENCY_AVERAGE", input.latencyAverage)
        if (input.packetSent != null) json.put("ICMP_TEST_PACKET_SENT", input.packetSent)
        if (input.packetLost != null) json.put("ICMP_TEST_PACKET_LOST", input.packetLost)
        if (input.packetLostPercentage != null) json.put("ICMP_TEST_PACKET_LOST_PERCENTAGE", input.packetLostPercentage)
        if (input.bytesSent != null) json.put("ICMP_TEST_BYTES_SENT", input.bytesSent)
        if (input.tracerouteStatus != null) json.put("ICMP_TRACEROUTE_STATUS", input.tracerouteStatus)
        if (input.nodeInfo != null) json.put("ICMP_TRACEROUTE_NODE_INFO", input.nodeInfo)
        if (input.ttl != null) json.put("ICMP_TRACEROUTE_TTL", input.ttl)
        // This key keeps its KEY_ prefix and parse reads the same name, so both sides must change
        // together.
        if (input.events != null) json.put("KEY_ICMP_TEST_EVENTS", input.events)
        return json
    }

    override fun parse(input: JSONObject): IcmpTestResult {
        val base = parseBaseFields(input)
        // Arguments are positional: base fields first, then values in the order the constructor
        // declares them, which matches the toJson order here; reordering swaps same-typed values
        // such as count and sizeBytes without any error.
        return IcmpTestResult(
                base.jobId, base.taskName, base.type, base.triggerType, base.time, base.dateTime,
                input.readInt("ICMP_TEST_COUNT"),
                input.readInt("ICMP_TEST_SIZE_BYTES"),
                input.readInt("ICMP_TEST_PERIOD_MS"),
                input.readString("ICMP_TEST_ARGUMENTS"),
                input.readInt("ICMP_TEST_STATUS"),
                input.readString("ICMP_TEST_SERVER"),
                input.readDouble("ICMP_TEST_LATENCY_MAX"),
                input.readDouble("ICMP_TEST_LATENCY_MIN"),
                input.readDouble("ICMP_TEST_LATENCY_AVERAGE"),
                input.readInt("ICMP_TEST_PACKET_SENT"),
                input.readInt("ICMP_TEST_PACKET_LOST"),
                input.readDouble("ICMP_TEST_PACKET_LOST_PERCENTAGE"),
                input.readInt("ICMP_TEST_BYTES_SENT"),
                input.readInt("ICMP_TRACEROUTE_STATUS"),
                input.readString("ICMP_TRACEROUTE_NODE_INFO"),
                input.readInt("ICMP_TRACEROUTE_TTL"),
                input.readString("KEY_ICMP_TEST_EVENTS")
        )
    }
}
