/*
 * Maps a WiFi scan result to and from JSON. The common fields go through readBaseFields and
 * baseToJson, and the scan items sit under WIFI_RESULT_ITEMS. Items are parsed with the injected
 * item mapper but serialised by each item's own toJson, so the two directions agree only while
 * those two conversions match.
 */
package com.raltatia

import org.json.JSONArray
import org.json.JSONObject

class WifiScanResultsMapper(private val wifiScanResultItemMapper: JsonMapper<WifiScanResultItem>): JsonMapper<WifiScanResult>() {

    override fun fromJson(input: JSONObject): WifiScanResult {
        val testResultBase = readBaseFields(input)
        val itemsString = JsonFieldReader.readOptionalString(input, "WIFI_RESULT_ITEMS")
        val wifiScanResultItems = mutableListOf<WifiScanResultItem>()
        // When the items string is null, this block is skipped and the result carries an empty
        // list rather than null.
        itemsString?.let {
            val jsonArray = JSONArray(itemsString)
            // Each array element is read as a string and parsed again as its own JSONObject. With
            // zero elements the range 0..-1 is empty, so nothing is added.
            for (i in 0..(jsonArray.length() - 1)) {
                val itemString = jsonArray.getString(i)
                val itemJson = JSONObject(itemString)
                val item: WifiScanResultItem = wifiScanResultItemMapper.fromJson(itemJson)
                wifiScanResultItems.add(item)
            }
        }
        return WifiScanResult(
                taskId = testResultBase.taskId,
                taskRunId = testResultBase.taskRunId,
                dateOfResult = testResultBase.dateOfResult,
                dataEndpointType = testResultBase.dataEndpointType,
                testName = testResultBase.testName,
                elapsedTimeMs = testResultBase.elapsedTimeMs,
                wifiScanResultItems = wifiScanResultItems)
    }

    override fun toJson(input: WifiScanResult): JSONObject {
        val baseJson = super.baseToJson(input)
        val jsonArray = JSONArray()
        input.wifiScanResultItems.forEach {
            // Items are appended in list order, so the JSON array keeps the order of
            // wifiScanResultItems.
            jsonArray.put(it.toJson())
        }
        baseJson.put("WIFI_RESULT_ITEMS", jsonArray)
        return baseJson
    }
}
