/*
 * Flattens a DeviceInfo into one JSON object under fixed upper-case keys. Required fields are put
 * directly. Optional ones go through ?.let or putIfNotNull. Permission flags first pass through
 * booleanToCode. A new object is built on each call, so the mapper holds no state between calls.
 */
package com.raltatia

import org.json.JSONObject

class DeviceInfoJsonMapper : Converter<DeviceInfo, JSONObject> {

    override fun convert(input: DeviceInfo): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("MODEL", input.model)
        jsonObject.put("MANUFACTURER", input.manufacturer)
        jsonObject.put("TOS_APP_VERSION_CODE", input.appVersionCode)
        jsonObject.put("PHONE_TYPE", input.phoneType)
        jsonObject.put("TOS_TIME", input.time)
        jsonObject.put("CLIENT_CODE", input.clientCode)
        jsonObject.put("DEVICE_ID_TIME", input.deviceIdTime)
        jsonObject.put("PACKAGE_NAME", input.packageName)
        jsonObject.put("ANDROID_TARGET_SDK", input.androidTargetSdk)

        // With ?.let, put runs only when the value is non-null, so a null leaves the key out of
        // the object entirely rather than storing a JSON null.
        input.manufacturerCode?.let {
            jsonObject.put("MANUFACTURER_CODE", it)
        }
        input.networkId?.let { jsonObject.put("TOS_NETWORK_ID", it) }
        input.networkIdSim?.let { jsonObject.put("TOS_NETWORK_ID_SIM", it) }

        input.typeAllocationCode?.let { jsonObject.put("TYPE_ALLOCATION_CODE", it) }

        // true -> 0 (READ_PHONE_STATE) or PackageManager.PERMISSION_GRANTED
        jsonObject.putIfNotNull("PM_READ_PHONE_STATE", booleanToCode(input.readPhoneStateGranted))

        // true -> 0 (ACCESS_FINE_LOCATION) or PackageManager.PERMISSION_GRANTED
        jsonObject.putIfNotNull("PM_ACCESS_FINE_LOCATION", booleanToCode(input.fineLocationGranted))

        // true -> 0 (ACCESS_COARSE_LOCATION) or PackageManager.PERMISSION_GRANTED
        jsonObject.putIfNotNull("PM_ACCESS_COARSE_LOCATION", booleanToCode(input.coarseLocationGranted))

        // true -> 0 (ACCESS_BACKGROUND_LOCATION) or PackageManager.PERMISSION_GRANTED
        jsonObject.putIfNotNull("PM_ACCESS_BACKGROUND_LOCATION", booleanToCode(input.backgroundLocationGranted))

        // These flags are plain Booleans and are always written, as 1 for enabled and 0 for
        // disabled, unlike the permission flags above, which use 0 and -1.
        input.isCoreEnabled.let { jsonObject.put("IS_CORE_ENABLED", if (it) 1 else 0) }
        input.isSpeedCellEnabled.let { jsonObject.put("IS_SPEED_CELL_ENABLED", if (it) 1 else 0) }
        input.isSpeedWifiEnabled.let { jsonObject.put("IS_SPEED_WIFI_ENABLED", if (it) 1 else 0) }

        jsonObject.put("TOS_GOOGLE_PLAY_SERVICES_VERSION", input.googlePlayServicesVersion)
        input.sbNetworkId?.let { jsonObject.put("TOS_SB_NETWORK_ID", it) }

        jsonObject.putIfNotNull("TOS_NETWORK_NAME", input.networkName)
        jsonObject.putIfNotNull("TOS_NETWORK_NAME_SIM", input.networkNameSim)
        jsonObject.putIfNotNull("TOS_LATITUDE", input.latitude)
        jsonObject.putIfNotNull("TOS_LONGITUDE", input.longitude)

        // The elvis fallback means PHONE_COUNT always receives a value: a null count is sent as
        // -1, while a count of 2 stays 2.
        jsonObject.putIfNotNull("PHONE_COUNT", input.phoneCount ?: -1)

        jsonObject.put("SDK_GENERATION", input.sdkGeneration)

        jsonObject.putIfNotNull("SOC_MANUFACTURER", input.socManufacturer)
        jsonObject.putIfNotNull("SOC_MODEL", input.socModel)

        jsonObject.putIfNotNull("SKU", input.sku)
        jsonObject.putIfNotNull("ODM_SKU", input.odmSku)

        jsonObject.putIfNotNull("TAGS", input.tags)

        jsonObject.putIfNotNull("DEVICE_RAM_TOTAL_BYTES", input.ramTotalBytes)
        jsonObject.putIfNotNull("DEVICE_STORAGE_TOTAL_BYTES", input.storageTotalBytes)

        jsonObject.putIfNotNull("DEVICE_LANGUAGE", input.language)
        jsonObject.putIfNotNull("DEVICE_COUNTRY_CODE", input.countryCode)

        jsonObject.putIfNotNull("DEVICE_USER_AGENT", input.userAgent)

        jsonObject.putIfNotNull("SCREEN_WIDTH_LANDSCAPE", input.screenWidthLandscape)
        jsonObject.putIfNotNull("SCREEN_HEIGHT_LANDSCAPE", input.screenHeightLandscape)

        jsonObject.putIfNotNull("HARDWARE", input.hardware)
        return jsonObject
    }

    /**
     * Maps a permission flag to a status code: true gives 0 and false gives -1. Null stays null,
     * so a permission that was never checked can be told apart from one that was denied.
     */
    fun booleanToCode(isGranted: Boolean?): Int? {
        return when (isGranted) {
            true -> 0
            false -> -1
            null -> null
        }
    }
}
