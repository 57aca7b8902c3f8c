/*
 * Converts lists of DownloadConfig to and from org.json arrays. Each element is handled by
 * serializeDownloadConfig or parseDownloadConfig. Both list-level methods catch JSONException,
 * pass it to the CrashReporter and return an empty collection instead of throwing. A single
 * malformed element therefore discards the whole list.
 */
package com.raltatia

import com.raltatia.sdk.common.throughput.TTQoSTestSize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DownloadConfigJsonMapper(private val crashReporter: CrashReporter
) : Mapper<List<DownloadConfig>, JSONArray> {

    /**
     * Parses elements in order. Any JSONException reports the error and returns an empty list,
     * even if earlier elements parsed fine. That exception can come from a non-object element or a
     * missing "url" or "test_size".
     */
    override fun reverseMap(jsonArray: JSONArray): ArrayList<DownloadConfig> {
        return try {
            val downloadConfigs = ArrayList<DownloadConfig>()
            for (index in 0 until jsonArray.length()) {
                val downloadConfigJson = jsonArray.getJSONObject(index)
                downloadConfigs.add(parseDownloadConfig(downloadConfigJson))
            }
            downloadConfigs
        } catch (jsonException: JSONException) {
            crashReporter.report(jsonException)
            ArrayList()
        }
    }

    /**
     * Any JSONException thrown while serializing is reported, and an empty array is returned in
     * place of the partly built one.
     */
    override fun map(downloadConfigs: List<DownloadConfig>): JSONArray {
        return try {
            val downloadConfigsJson = JSONArray()
            downloadConfigs.forEach { downloadConfig ->
                downloadConfigsJson.put(serializeDownloadConfig(downloadConfig))
            }
            downloadConfigsJson
        } catch (jsonException: JSONException) {
            crashReporter.report(jsonException)
            JSONArray()
        }
    }

    /**
     * Omits "timeout_ms" and "monitor_collection_rate_ms" when null. Parsing such an object yields
     * 25000 and 0 for those fields rather than null.
     */
    fun serializeDownloadConfig(downloadConfig: DownloadConfig): JSONObject {
        return JSONObject().apply {
            put("url", downloadConfig.url)
            downloadConfig.timeoutMs?.let { put("timeout_ms", it) }
            downloadConfig.monitorCollectionRateMs?.let {
                put(
                    "monitor_collection_rate_ms",
                    it
                )
            }
            put("test_size", downloadConfig.testSize.numberValue)
        }
    }

    fun parseDownloadConfig(downloadConfigJson: JSONObject): DownloadConfig {
        // "url" and "test_size" are required, and getString and getInt throw JSONException when
        // they are absent. For example, an object without "timeout_ms" gets timeoutMs = 25000L,
        // and one without "monitor_collection_rate_ms" gets 0L.
        return DownloadConfig(
            url = downloadConfigJson.getString("url"),
            timeoutMs = downloadConfigJson.getLongOrNull("timeout_ms") ?: 25000L,
            monitorCollectionRateMs = downloadConfigJson.getLongOrNull("monitor_collection_rate_ms") ?: 0L,
            testSize = TTQoSTestSize.getTestSizeFromInt(
                downloadConfigJson.getInt("test_size")
            )
        )
    }
}
