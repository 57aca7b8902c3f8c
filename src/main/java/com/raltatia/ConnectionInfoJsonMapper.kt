/*
 * Converts connection records between ConnectionInfo2 and flat JSON objects, building on the
 * base-field helpers of JsonMapper. fromJson first takes the shared identity fields from
 * readBaseFields and then reads the connection and version keys. It then parses two nested
 * payloads, the cell tower and the location, which arrive as JSON text inside string fields.
 * toJson runs the other way: writeBaseFields creates the object, required values are put directly,
 * and optional ones go through putIfNotNull so that absent values leave no key.
 */
package com.raltatia

import com.raltatia.sdk.domain.connection.NetworkGeneration
import java.util.Objects
import org.json.JSONException
import org.json.JSONObject

class ConnectionInfoJsonMapper : JsonMapper<ConnectionInfo2>() {


    /**
     * Keys read with getString, getInt, getLong or getBoolean are required. With org.json a
     * missing or mistyped one throws JSONException, which escapes this method and fails the whole
     * record. Keys read through the opt helpers may be absent and yield null.
     */
    public override fun fromJson(input: JSONObject): ConnectionInfo2 {
        Objects.toString(input)
        val baseFields: BaseFieldsData = readBaseFields(input)
        val connectionId: String = input.getString("CONNECTION_ID")
        val startTime: Long? = optLong(input, "CONNECTION_START_TIME")
        val endTime: Long? = optLong(input, "CONNECTION_END_TIME")
        // A missing connected flag reads as false rather than null.
        val isConnected: Boolean = input.optBoolean("DEVICE_CONNECTION_IS_CONNECTED", false)
        val connectionType: Int? = optInt(input, "DEVICE_CONNECTION_TYPE")
        val mobileSubtype: Int? = optInt(input, "DEVICE_CONNECTION_MOBILE_SUBTYPE")
        val wifiBssid: String? = optString(input, "DEVICE_CONNECTION_WIFI_BSSID")
        val cellTowerJson: String? = optString(input, "DEVICE_CONNECTION_CELL_TOWER")
        val appVersion: String = input.getString("APP_VRS_CODE")
        val sdkVersionCode: String = input.getString("DC_VRS_CODE")
        val dbVersionCode: Int = input.getInt("DB_VRS_CODE")
        val androidReleaseName: String = input.getString("ANDROID_VRS")
        val androidSdk: Int = input.getInt("ANDROID_SDK")
        val clientVersionCode: Long = input.getLong("CLIENT_VRS_CODE")
        val cohortId: String = input.getString("COHORT_ID")
        val reportConfigRevision: Int = input.getInt("REPORT_CONFIG_REVISION")
        val reportConfigId: Int = input.getInt("REPORT_CONFIG_ID")
        val configHash: String = input.getString("CONFIG_HASH")
        val isRoaming: Boolean = input.getBoolean("DEVICE_CONNECTION_IS_ROAMING")
        val locationJson: String? = optString(input, "JOB_RESULT_DEVICE_CONNECTION_LOCATION")
        // Cell tower details are a JSON object encoded as a string, and a null or blank string
        // skips parsing entirely.
        val cellDetails: CellDetails?
        if (cellTowerJson.isNullOrBlank()) {
            cellDetails = null
        } else {
            // A parse error here is caught and only the cell details become null. So a value such
            // as the text "not json" still yields a full ConnectionInfo2, just without tower data.
            cellDetails = try {
                val cellTowerObject = JSONObject(cellTowerJson)
                // When the generation key is absent, the default is the UNKNOWN constant's own
                // name, so fromName receives that name instead of an empty string.
                val networkGeneration =
                    NetworkGeneration.fromName(cellTowerObject.optString("cell_tower_network_generation", NetworkGeneration.UNKNOWN.name))
                val mcc = optString(cellTowerObject, "cell_tower_mcc")
                val mnc = optString(cellTowerObject, "cell_tower_mnc")
                val lac = optInt(cellTowerObject, "cell_tower_lac")
                val pci = optInt(cellTowerObject, "cell_tower_pci")
                CellDetails(
                    networkGeneration,
                    mcc,
                    mnc,
                    lac,
                    pci,
                    optLong(cellTowerObject, "cell_tower_cid"),
                    optInt(cellTowerObject, "cell_tower_bandwidth"),
                    optInt(cellTowerObject, "cell_tower_rfcn")
                )
            } catch (e: JSONException) {
                null
            }
        }
        // Location follows the same rule as the cell tower: null or blank text gives null, and
        // text that fails to parse also gives null without affecting the other fields.
        val locationInfo: LocationInfo?
        if (locationJson.isNullOrBlank()) {
            locationInfo = null
        } else {
            locationInfo = try {
                val locationObject = JSONObject(locationJson)
                LocationInfo(
                    optDouble(locationObject, "altitude"),
                    optDouble(locationObject, "latitude"),
                    optDouble(locationObject, "longitude"),
                    optDouble(locationObject, "accuracy"),
                    optLong(locationObject, "age"),
                    optBoolean(locationObject, "mocking_enabled"),
                    optDouble(locationObject, "speed"),
                    optLong(locationObject, "time"),
                    optString(locationObject, "provider")
                )
            } catch (e: JSONException) {
                null
            }
        }
        // Arguments are positional, so their order must follow the ConnectionInfo2 constructor,
        // which differs from the order in which the keys were read.
        return ConnectionInfo2(
            baseFields.id,
            baseFields.timestamp,
            baseFields.clientId,
            baseFields.userId,
            baseFields.deviceId,
            baseFields.sessionId,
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
            connectionType,
            mobileSubtype,
            isConnected,
            startTime,
            endTime,
            cellDetails,
            wifiBssid,
            isRoaming,
            locationInfo
        )
    }

    /**
     * Uses the same key names that fromJson reads; the cell tower and location are serialized by
     * their own toJson and toJsonString calls.
     */
    public override fun toJson(input: ConnectionInfo2): JSONObject {
        val json: JSONObject = super.writeBaseFields(input)
        input.toString()
        json.put("APP_VRS_CODE", input.appVersion)
        json.put("DC_VRS_CODE", input.sdkVersionCode)
        json.put("DB_VRS_CODE", input.dbVersionCode)
        json.put("ANDROID_VRS", input.androidRelease)
        json.put("ANDROID_SDK", input.androidSdk)
        json.put("CLIENT_VRS_CODE", input.clientVersionCode)
        json.put("COHORT_ID", input.cohortId)
        json.put("REPORT_CONFIG_REVISION", input.reportConfigRevision)
        json.put("REPORT_CONFIG_ID", input.reportConfigId)
        json.put("CONFIG_HASH", input.configHash)
        json.put("CONNECTION_ID", input.connectionId)
        json.put("DEVICE_CONNECTION_IS_ROAMING", input.isRoaming)
        // Optional values pass through putIfNotNull, so a null start time, for example, leaves
        // CONNECTION_START_TIME out of the object entirely.
        json.putIfNotNull("CONNECTION_START_TIME", input.startTime)
        json.putIfNotNull("CONNECTION_END_TIME", input.endTime)
        json.putIfNotNull("DEVICE_CONNECTION_IS_CONNECTED", input.isConnected)
        json.putIfNotNull("DEVICE_CONNECTION_TYPE", input.connectionType)
        json.putIfNotNull("DEVICE_CONNECTION_MOBILE_SUBTYPE", input.mobileSubtype)
        json.putIfNotNull("DEVICE_CONNECTION_WIFI_BSSID", input.wifiBssid)
        // Nested objects are written only when present; a null cellTower or locationInfo leaves
        // its key absent.
        json.putIfNotNull(
            "DEVICE_CONNECTION_CELL_TOWER",
            input.cellTower?.toJson()
        )
        json.putIfNotNull("JOB_RESULT_DEVICE_CONNECTION_LOCATION", input.locationInfo?.toJsonString())
        return json
    }
}
