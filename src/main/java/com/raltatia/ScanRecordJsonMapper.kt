/*
 * Converts scan records to and from JSON objects, using the same key names in both directions.
 * toJson always writes the version, cohort and config fields, and adds connection and wifi fields
 * only when they are non-null. The location is stored as its own JSON text. fromJson first reads
 * the shared baseline properties. It then reads the wifi and connection fields as optional values
 * and the version and config fields as required ones, and passes them to the ScanRecord
 * constructor by position.
 */
package com.raltatia

import org.json.JSONException
import org.json.JSONObject

internal class ScanRecordJsonMapper : JsonMapper<ScanRecord>() {
    override fun fromJson(json: JSONObject): ScanRecord {
        // The baseline fields come from the base-class reader and fill the first six constructor
        // arguments.
        val baselineRecordProperties = readBaselineRecordProperties(json)
        // toJson leaves out null wifi fields, so an absent wifi key reads back as null.
        val wifiBssid = getOptionalString(json, "wifi_bssid")
        val wifiSsid = getOptionalString(json, "wifi_ssid")
        val wifiRssi = getOptionalInt(json, "wifi_rssi")
        val wifiFrequency = getOptionalInt(json, "wifi_frequency")
        val wifiCapabilities = getOptionalString(json, "wifi_capabilities")
        val wifiChannelWidth = getOptionalInt(json, "wifi_channel_width")
        val wifiStandard = getOptionalInt(json, "wifi_standard")
        val wifiInformationElements = getOptionalString(json, "wifi_information_elements")
        val wifiScanLocation = getOptionalString(json, "wifi_scan_location")
        // The location is stored as a JSON string, so it is parsed only when that string has
        // content. A null, empty or whitespace-only value gives a null location.
        val location = if (!wifiScanLocation.isNullOrEmpty() && !wifiScanLocation.isBlank()) {
            try {
                val locationJson = JSONObject(wifiScanLocation)
                LocationInfo(
                    altitude = getOptionalDouble(locationJson, "altitude"),
                    latitude = getOptionalDouble(locationJson, "latitude"),
                    longitude = getOptionalDouble(locationJson, "longitude"),
                    accuracy = getOptionalDouble(locationJson, "accuracy"),
                    age = getOptionalLong(locationJson, "age"),
                    mockingEnabled = getOptionalBoolean(locationJson, "mocking_enabled"),
                    speed = getOptionalDouble(locationJson, "speed"),
                    time = getOptionalLong(locationJson, "time"),
                    provider = getOptionalString(locationJson, "provider")
                )
            } catch (e: JSONException) {
                // A malformed location string gives a null location and does not fail the whole
                // record, unlike the required keys below.
                null
            }
        } else {
            null
        }

        // These keys are read with getString, getInt and getLong, so a missing key throws
        // JSONException out of fromJson. toJson puts each of them unconditionally.
        val appVersion = json.getString("APP_VRS_CODE")
        val sdkVersionCode = json.getString("DC_VRS_CODE")
        val dbVersionCode = json.getInt("DB_VRS_CODE")
        val androidReleaseName = json.getString("ANDROID_VRS")
        val androidSdk = json.getInt("ANDROID_SDK")
        val clientVersionCode = json.getLong("CLIENT_VRS_CODE")
        val cohortId = json.getString("COHORT_ID")
        val reportConfigRevision = json.getInt("REPORT_CONFIG_REVISION")
        val reportConfigId = json.getInt("REPORT_CONFIG_ID")
        val configHash = json.getString("CONFIG_HASH")
        // The connection fields are read as optional because toJson omits them when they are null.
        val connectionId = getOptionalString(json, "CONNECTION_ID")
        val connectionStartTime = getOptionalLong(json, "CONNECTION_START_TIME")

        // Arguments are positional, so their order must match the ScanRecord constructor. Swapping
        // two values of the same type, such as the Int config fields, would still compile.
        return ScanRecord(
            baselineRecordProperties.id,
            baselineRecordProperties.taskId,
            baselineRecordProperties.taskName,
            baselineRecordProperties.jobType,
            baselineRecordProperties.dataEndpoint,
            baselineRecordProperties.timeOfResult,
            appVersion,
            sdkVersionCode,
            dbVersionCode,
            androidReleaseName,
            androidSdk,
            clientVersionCode,
            cohortId,
            reportConfigRevision,
            reportConfigId,
            configHash,
            connectionId,
            connectionStartTime,
            wifiBssid,
            wifiSsid,
            wifiRssi,
            wifiFrequency,
            wifiCapabilities,
            wifiChannelWidth,
            wifiStandard,
            wifiInformationElements,
            location
        )
    }

    override fun toJson(input: ScanRecord): JSONObject = JSONObject().apply {
        put("APP_VRS_CODE", input.appVersion)
        put("DC_VRS_CODE", input.sdkVersionCode)
        put("DB_VRS_CODE", input.dbVersionCode)
        put("ANDROID_VRS", input.androidReleaseName)
        put("ANDROID_SDK", input.androidSdk)
        put("CLIENT_VRS_CODE", input.clientVersionCode)
        put("COHORT_ID", input.cohortId)
        put("REPORT_CONFIG_REVISION", input.reportConfigRevision)
        put("REPORT_CONFIG_ID", input.reportConfigId)
        put("CONFIG_HASH", input.configHash)
        input.connectionId?.let { put("CONNECTION_ID", it) }
        input.connectionStartTime?.let { put("CONNECTION_START_TIME", it) }
        input.bssid?.let { put("wifi_bssid", it) }
        input.ssid?.let { put("wifi_ssid", it) }
        input.rssi?.let { put("wifi_rssi", it) }
        input.frequency?.let { put("wifi_frequency", it) }
        input.capabilities?.let { put("wifi_capabilities", it) }
        input.channelWidth?.let { put("wifi_channel_width", it) }
        input.standard?.let { put("wifi_standard", it) }
        input.informationElements?.let { put("wifi_information_elements", it) }
        // The location is put as a string produced by toJsonString, not as a nested object, which
        // is why fromJson parses it with a second JSONObject.
        input.location?.toJsonString()?.let { put("wifi_scan_location", it) }
    }
}
