/*
 * Converts download test results between DownloadTestResult and JSON. The shared identity fields
 * are handled by JsonMapper's readBaseFields and writeBaseFields, and the test measurements are
 * stored under their own keys.
 */
package com.raltatia

import org.json.JSONObject

class DownloadTestJsonMapper : JsonMapper<DownloadTestResult>() {
    /**
     * Required keys use the get methods and throw JSONException when absent, while the three read
     * through optLong and optString may be missing. Arguments are positional, so
     * download_time_response comes first among the measurements because of the constructor's
     * order, not the key order used in toJson.
     */
    public override fun fromJson(input: JSONObject): DownloadTestResult {
        val baseFields: BaseFieldsData = readBaseFields(input)
        return DownloadTestResult(
            baseFields.id,
            baseFields.timestamp,
            baseFields.clientId,
            baseFields.userId,
            baseFields.deviceId,
            baseFields.sessionId,
            input.getLong("download_time_response"),
            input.getLong("download_speed"),
            input.getLong("trimmed_download_speed"),
            input.getLong("download_file_size"),
            optLong(input, "download_last_time"),
            optString(input, "download_file_sizes"),
            optString(input, "download_times"),
            input.getString("download_cdn_name"),
            input.getString("download_ip"),
            input.getString("download_host"),
            input.getInt("download_thread_count"),
            input.getInt("download_unreliability"),
            optString(input, "download_events"),
            input.getLong("download_test_duration")
        )
    }

    public override fun toJson(input: DownloadTestResult): JSONObject {
        val json: JSONObject = super.writeBaseFields(input)
        json.put("download_speed", input.downloadSpeed)
        json.put("trimmed_download_speed", input.trimmedDownloadSpeed)
        json.put("download_file_size", input.downloadFileSize)
        // If these values are null, org.json's put removes the key instead of storing null, which
        // matches the optional reads in fromJson.
        json.put("download_last_time", input.downloadLastTime)
        json.put("download_file_sizes", input.downloadFileSizes)
        json.put("download_times", input.downloadTimes)
        json.put("download_cdn_name", input.downloadCdnName)
        json.put("download_ip", input.downloadIp)
        json.put("download_host", input.downloadHost)
        json.put("download_thread_count", input.downloadThreadCount)
        json.put("download_unreliability", input.downloadUnreliability)
        json.put("download_events", input.downloadEvents)
        json.put("download_time_response", input.downloadTimeResponse)
        json.put("download_test_duration", input.downloadTestDuration)
        return json
    }
}
