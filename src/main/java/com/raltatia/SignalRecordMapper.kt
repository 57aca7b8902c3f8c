/*
 * Turns one SignalRecord into a new HashMap of upper-case column keys to values, which toMap
 * returns as the Converter result. toMap casts its argument and writes the record-level identity
 * and version fields with plain put. It then copies each nested section, either inline through
 * safe-call chains or through one add* helper per section. Every helper receives the same map and
 * changes it in place, so that map is the only shared state. A null section, a null field or a
 * null Boolean feeds null into putIfNotNull rather than failing.
 */
package com.raltatia

// Flattens a signal record into column-keyed values; booleans are stored as 1/0.
class SignalRecordMapper : Converter {
    /**
     * The declared return type is Any even though the value is always the HashMap built below, so
     * callers must cast it before reading entries.
     */
    override fun toMap(obj: Any): Any {
        // Any argument that is not a SignalRecord throws ClassCastException here; after this line
        // obj is smart-cast, so the rest of the method reads SignalRecord properties directly.
        obj as SignalRecord
        // apply returns its receiver, so every put inside the block lands on the map that is
        // returned; each call builds a fresh map, and nothing carries over between calls.
        return HashMap<String, kotlin.Any?>().apply {
            // Plain put stores the value as given, null included, so _id and the other keys
            // written this way are present in every map this method returns.
            put("_id", obj.id)
            put("TIME", obj.time)
            put("NAME", obj.name)
            put("ANDROID_SDK", obj.androidSdk)
            // This is the first record-level field routed through putIfNotNull instead of put, so
            // it gets different null handling from the identity fields around it.
            putIfNotNull("ANDROID_VRS", obj.androidVrs)
            put("APP_VRS_CODE", obj.appVrsCode)
            put("CLIENT_VRS_CODE", obj.clientVrsCode)
            put("APP_VRS_CODE", obj.appVrsCode)
            put("DC_VRS_CODE", obj.dcVrsCode)
            put("DB_VRS_CODE", obj.dbVrsCode)
            put("REPORT_CONFIG_REVISION", obj.reportConfigRevision)
            put("REPORT_CONFIG_ID", obj.reportConfigId)
            put("CONFIG_HASH", obj.configHash)
            put("COHORT_ID", obj.cohortId)
            put("NETWORK_CONNECTION_TYPE", obj.networkConnectionType)
            // cellsInfo is stored as the object the record holds and is not broken into separate
            // columns.
            putIfNotNull("CELLS_INFO", obj.cellsInfo)
            // The chain yields null when phoneSettings is null or dataEnabled is null, and
            // putIfNotNull then receives null; true becomes 1 and false becomes 0, so a record
            // with dataEnabled = false gets DATA_ENABLED = 0.
            putIfNotNull("DATA_ENABLED", obj.phoneSettings?.dataEnabled?.let { if (it) 1 else 0 })
            // preferredNetworkMode passes through unconverted, because only the Boolean? fields go
            // through the 1/0 let.
            putIfNotNull("PREFERRED_NETWORK_MODE", obj.phoneSettings?.preferredNetworkMode)
            putIfNotNull("ADAPTIVE_CONNECTIVITY_ENABLED", obj.phoneSettings?.adaptiveConnectivityEnabled?.let { if (it) 1 else 0 })
            putIfNotNull("IS_AIRPLANE_MODE_ON", obj.phoneSettings?.isAirplaneModeOn?.let { if (it) 1 else 0 })
            putIfNotNull("IS_TETHERING", obj.phoneSettings?.isTethering?.let { if (it) 1 else 0 })
            // Every SS_ key reads from serviceState, so a record with no serviceState contributes
            // null to all nine of them.
            putIfNotNull("SS_IS_MANUAL", obj.serviceState?.isManual?.let { if (it) 1 else 0 })
            putIfNotNull("SS_OPERATOR_ALPHA_LNG", obj.serviceState?.operatorAlphaLong)
            putIfNotNull("SS_OPERATOR_NUM", obj.serviceState?.operatorNum)
            putIfNotNull("SS_ROAMING", obj.serviceState?.roaming?.let { if (it) 1 else 0 })
            putIfNotNull("SS_STATE", obj.serviceState?.state)
            putIfNotNull("SS_IS_USING_CARRIER_AGGREGATION", obj.serviceState?.isUsingCarrierAggregation?.let { if (it) 1 else 0 })
            putIfNotNull("SS_STRING_VALUE", obj.serviceState?.stringValue)
            // cellBandwidths and networkRegistrationInfo on the next lines are stored as whole
            // values, with no splitting into columns.
            putIfNotNull("SS_CELL_BANDWIDTHS", obj.serviceState?.cellBandwidths)
            putIfNotNull("SS_UPDATE_TIME", obj.serviceState?.updateTime)
            putIfNotNull("NETWORK_REGISTRATION_INFO", obj.serviceState?.networkRegistrationInfo)
            // The PM_ permission values have no 1/0 let and are stored exactly as permissionState
            // holds them.
            putIfNotNull("PM_READ_PHONE_STATE", obj.permissionState?.readPhoneState)
            putIfNotNull("PM_ACCESS_FINE_LOCATION", obj.permissionState?.accessFineLocation)
            putIfNotNull("PM_ACCESS_COARSE_LOCATION", obj.permissionState?.accessCoarseLocation)
            putIfNotNull("PM_ACCESS_BACKGROUND_LOCATION", obj.permissionState?.accessBackgroundLocation)
            // The let body runs only when locationInfo is non-null, and lc names that location
            // object inside it.
            obj.locationInfo?.let { lc ->
                if (lc.isValid()) {
                    // All nine location keys are gated together, so if lc.isValid() returns false
                    // then ALTITUDE, LATITUDE, LONGITUDE and the LOC_ fields are all skipped, even
                    // the ones that hold values.
                    putIfNotNull("ALTITUDE", lc.altitude)
                    putIfNotNull("LATITUDE", lc.latitude)
                    putIfNotNull("LONGITUDE", lc.longitude)
                    putIfNotNull("LOC_ACCURACY", lc.accuracy)
                    putIfNotNull("LOC_AGE", lc.age)
                    // mockingEnabled is the only Boolean in the location group, so it is the only
                    // one mapped to 1 or 0.
                    putIfNotNull("LOC_MOCKING_ENABLED", lc.mockingEnabled?.let { if (it) 1 else 0 })
                    putIfNotNull("LOC_SPEED", lc.speed)
                    putIfNotNull("LOC_TIME", lc.time)
                    putIfNotNull("LOC_PROVIDER", lc.provider)
                }
            }
            // LOC_ENABLED comes from locationSettings and is not gated by locationInfo or its
            // isValid check, so a map can carry LOC_ENABLED without any coordinates.
            obj.locationSettings?.let { lc ->
                putIfNotNull("LOC_ENABLED", lc.enabled?.let { if (it) 1 else 0 })
            }
            // The SB_ keys all read subscriptionInfo; when it is null, every value passed on is
            // null.
            putIfNotNull("SB_ACTIVE_COUNT", obj.subscriptionInfo?.activeCount)
            putIfNotNull("SB_CARRIER_NAME", obj.subscriptionInfo?.carrierName)
            // dataRoaming has no 1/0 let, unlike the SB_IS_ flags below, so it keeps whatever type
            // the record gives it.
            putIfNotNull("SB_DATA_ROAMING", obj.subscriptionInfo?.dataRoaming)
            putIfNotNull("SB_DISPLAY_NAME", obj.subscriptionInfo?.displayName)
            putIfNotNull("SB_ID", obj.subscriptionInfo?.id)
            putIfNotNull("SB_IS_DATA_SIM", obj.subscriptionInfo?.isDataSim?.let { if (it) 1 else 0 })
            putIfNotNull("SB_IS_DEFAULT_SIM", obj.subscriptionInfo?.isDefaultSim?.let { if (it) 1 else 0 })
            putIfNotNull("SB_IS_SMS_SIM", obj.subscriptionInfo?.isSmsSim?.let { if (it) 1 else 0 })
            putIfNotNull("SB_IS_VOICE_SIM", obj.subscriptionInfo?.isVoiceSim?.let { if (it) 1 else 0 })
            // mccmncList is stored as a single value rather than one key per entry.
            putIfNotNull("SB_MCCMNC_LIST", obj.subscriptionInfo?.mccmncList)
            putIfNotNull("SB_NETWORK_ID", obj.subscriptionInfo?.networkId)
            putIfNotNull("SB_SLOT_INDEX", obj.subscriptionInfo?.slotIndex)
            putIfNotNull("SB_CARD_ID", obj.subscriptionInfo?.cardId)
            putIfNotNull("SB_IS_EMBEDDED", obj.subscriptionInfo?.isEmbedded?.let { if (it) 1 else 0 })
            putIfNotNull("SB_ACTIVE_DATA_ID", obj.subscriptionInfo?.activeDataId)
            // The keys from here to DNS_SERVERS all come from telephonyInfo; only its Boolean?
            // fields are converted to 1 or 0.
            putIfNotNull("CALL_STATE", obj.telephonyInfo?.callState)
            putIfNotNull("DATA_ACTIVITY", obj.telephonyInfo?.dataActivity)
            putIfNotNull("DATA_STATE", obj.telephonyInfo?.dataState)
            putIfNotNull("IS_NETWORK_ROAMING", obj.telephonyInfo?.isNetworkRoaming?.let { if (it) 1 else 0 })
            putIfNotNull("CAPABILITY_SLICING_SUPPORTED", obj.telephonyInfo?.capabilitySlicingSupported?.let { if (it) 1 else 0 })
            putIfNotNull("NETWORK_ID", obj.telephonyInfo?.networkId)
            putIfNotNull("NETWORK_ID_SIM", obj.telephonyInfo?.networkIdSim)
            putIfNotNull("NETWORK_NAME", obj.telephonyInfo?.networkName)
            putIfNotNull("NETWORK_NAME_SIM", obj.telephonyInfo?.networkNameSim)
            putIfNotNull("NETWORK_TYPE_INT", obj.telephonyInfo?.networkTypeInt)
            putIfNotNull("VOICE_NETWORK_TYPE_INT", obj.telephonyInfo?.voiceNetworkTypeInt)
            putIfNotNull("ACTIVE_MODEM_COUNT", obj.telephonyInfo?.activeModemCount)
            putIfNotNull("SUPPORTED_MODEM_COUNT", obj.telephonyInfo?.supportedModemCount)
            putIfNotNull("IS_DATA_CAPABLE", obj.telephonyInfo?.isDataCapable?.let { if (it) 1 else 0 })
            putIfNotNull("IS_DATA_CONNECTION_ALLOWED", obj.telephonyInfo?.isDataConnectionAllowed?.let { if (it) 1 else 0 })
            // dataDisabledReasons, equivalentHomePlmns and dnsServers are each stored as one value
            // under a single key.
            putIfNotNull("DATA_DISABLED_REASONS", obj.telephonyInfo?.dataDisabledReasons)
            putIfNotNull("EQUIVALENT_HOME_PLMNS", obj.telephonyInfo?.equivalentHomePlmns)
            putIfNotNull("IS_ACTIVE_NETWORK_METERED", obj.telephonyInfo?.isActiveNetworkMetered?.let { if (it) 1 else 0 })
            putIfNotNull("RESTRICT_BACKGROUND_STATUS", obj.telephonyInfo?.restrictBackgroundStatus)
            putIfNotNull("DNS_SERVERS", obj.telephonyInfo?.dnsServers)
            // The powerState flags are converted to 1 or 0, while appStandbyBucket passes through
            // as is.
            putIfNotNull("IS_APP_INACTIVE", obj.powerState?.isAppInactive?.let { if (it) 1 else 0 })
            putIfNotNull("FOREGROUND_APP_PROCESS", obj.powerState?.foregroundAppProcess?.let { if (it) 1 else 0 })
            putIfNotNull("IS_DEVICE_IDLE", obj.powerState?.isDeviceIdle?.let { if (it) 1 else 0 })
            putIfNotNull("IS_POWER_SAVE_MODE", obj.powerState?.isPowerSaveMode?.let { if (it) 1 else 0 })
            putIfNotNull("APP_STANDBY_BUCKET", obj.powerState?.appStandbyBucket)
            putIfNotNull("IS_IGNORING_BATTERY_OPTIMIZATIONS", obj.powerState?.isIgnoringBatteryOptimizations?.let { if (it) 1 else 0 })
            // experimental sits directly on the record and is stored without any conversion.
            putIfNotNull("EXPERIMENTAL", obj.experimental)
            // Every key down to WF_INFO_STRING reads wifiInfo, so a null wifiInfo contributes null
            // to all of them.
            putIfNotNull("WF_BSSID", obj.wifiInfo?.bssid)
            putIfNotNull("WF_FREQ", obj.wifiInfo?.freq)
            putIfNotNull("WF_SSID", obj.wifiInfo?.ssid)
            putIfNotNull("WF_HIDDEN_SSID", obj.wifiInfo?.hiddenSsid?.let { if (it) 1 else 0 })
            putIfNotNull("WF_LINK_SPD", obj.wifiInfo?.linkSpeed)
            putIfNotNull("WF_RSSI", obj.wifiInfo?.rssi)
            putIfNotNull("WF_IP", obj.wifiInfo?.ip)
            putIfNotNull("WF_SUPPLICANT_STATE", obj.wifiInfo?.supplicantState)
            putIfNotNull("WF_CAPABILITIES", obj.wifiInfo?.capabilities)
            putIfNotNull("WF_CENTER_FQ_0", obj.wifiInfo?.centerFq0)
            putIfNotNull("WF_CENTER_FQ_1", obj.wifiInfo?.centerFq1)
            putIfNotNull("WF_CHANNEL_WD", obj.wifiInfo?.channelWd)
            putIfNotNull("WF_FQ", obj.wifiInfo?.fq)
            // Both is80211mc and passpoint on the next line are Boolean? and are mapped to 1 or 0.
            putIfNotNull("WF_80211MC", obj.wifiInfo?.is80211mc?.let { if (it) 1 else 0 })
            putIfNotNull("WF_PASSPOINT", obj.wifiInfo?.passpoint?.let { if (it) 1 else 0 })
            putIfNotNull("WF_LEVEL", obj.wifiInfo?.level)
            putIfNotNull("WF_OPERATOR_NAME", obj.wifiInfo?.operatorName)
            putIfNotNull("WF_VENUE_NAME", obj.wifiInfo?.venueName)
            putIfNotNull("WF_SCAN_AGE", obj.wifiInfo?.scanAge)
            // WIFI_ON has no WF_ prefix, but it still reads wifiInfo, so it is null whenever
            // wifiInfo is null.
            putIfNotNull("WIFI_ON", obj.wifiInfo?.wifiOn?.let { if (it) 1 else 0 })
            putIfNotNull("WF_STANDARD", obj.wifiInfo?.standard)
            putIfNotNull("WF_SUBSCRIPTION_ID", obj.wifiInfo?.subscriptionId)
            putIfNotNull("WF_TX_LINK_SPEED_MBPS", obj.wifiInfo?.txLinkSpeedMbps)
            putIfNotNull("WF_RX_LINK_SPEED_MBPS", obj.wifiInfo?.rxLinkSpeedMbps)
            putIfNotNull("WF_PROVISIONER_CARRIER_NAME", obj.wifiInfo?.provisionerCarrierName)
            putIfNotNull("WF_CURRENT_SECURITY_TYPE", obj.wifiInfo?.currentSecurityType)
            putIfNotNull("WF_INFO_STRING", obj.wifiInfo?.infoString)
            // From here the nested sections are delegated to the add* helpers, each given this
            // same map; a later write to an existing key replaces the earlier value, so a helper
            // writing a key already present would overwrite it.
            addTrafficStats(obj.trafficStats, this)
            addDhcpInfo(obj.dhcpInfo, this)
            addNetworkCapabilities(obj.networkCapabilities, this)
            addBatteryInfo(obj.batteryInfo, this)
            // The four cell-info helpers write disjoint prefixes (GSM_, LTE_, CDMA_, WCDMA_, plus
            // matching CS_ keys), so a record carrying more than one cell type gets all of them
            // side by side.
            addGsmCellInfo(obj.gsmCellInfo, this)
            addLteCellInfo(obj.lteCellInfo, this)
            addCdmaCellInfo(obj.cdmaCellInfo, this)
            addWcdmaCellInfo(obj.wcdmaCellInfo, this)
            // These LTE_ keys come from lteInfo, which is separate from the lteCellInfo handled by
            // addLteCellInfo; LTE_RSRQ here and CS_LTE_RSRQ there are distinct keys and can both
            // be present.
            putIfNotNull("LTE_RSRP", obj.lteInfo?.rsrp)
            putIfNotNull("LTE_RSRQ", obj.lteInfo?.rsrq)
            putIfNotNull("LTE_RSSNR", obj.lteInfo?.rssnr)
            putIfNotNull("LTE_CQI", obj.lteInfo?.cqi)
            // The sim, screen, esim and storage helpers each write nothing when their section is
            // null.
            addSimInfo(obj.simInfo, this)
            addScreenState(obj.screenStatus, this)
            addEsimInfo(obj.esimInfo, this)
            addStorageInfo(obj.storageInfo, this)
            addSignalStrength(obj.signalStrength, this)
            addDisplayInfo(obj.displayInfo, this)
            addPhysicalChannelInfo(obj.physicalChannelConfig, this)
            // elapsedRealTime and audioMode sit directly on the record and pass through
            // unconverted.
            putIfNotNull("ELAPSED_REAL_TIME", obj.elapsedRealTime)
            putIfNotNull("AUDIO_MODE", obj.audioMode)
            // The public IP and connection helpers run last and write only their own LAST_PUBLIC_
            // and CONNECTION_ keys.
            addPublicIpInfo(obj.lastPublicIp, this)
            addConnectionInfo(obj.connectionInfo, this)
        }
    }
    /**
     * The helper is public and mutates the caller's map; passing null writes no keys. DT_DELTA_
     * keys take the interval-style fields and DT_TOT_ keys the tot-prefixed fields.
     */
    fun addTrafficStats(trafficStats: TrafficStats?, map: HashMap<String, kotlin.Any?>) {
        trafficStats?.let { s ->
            map.putIfNotNull("DT_DELTA_TX_BYTES_WIFI", s.txBytesWifi)
            map.putIfNotNull("DT_DELTA_RX_BYTES_WIFI", s.rxBytesWifi)
            map.putIfNotNull("DT_DELTA_TX_BYTES_CELL", s.txBytesCell)
            map.putIfNotNull("DT_DELTA_RX_BYTES_CELL", s.rxBytesCell)
            // interval is written under its own DT_DELTA_ key next to the per-interval counters.
            map.putIfNotNull("DT_DELTA_INTERVAL", s.interval)
            map.putIfNotNull("DT_DELTA_TX_DROPS_WIFI", s.txDropsWifi)
            map.putIfNotNull("DT_DELTA_TX_PACKETS_WIFI", s.txPacketsWifi)
            map.putIfNotNull("DT_DELTA_TX_DROPS_CELL", s.txDropsCell)
            map.putIfNotNull("DT_DELTA_TX_PACKETS_CELL", s.txPacketsCell)
            map.putIfNotNull("DT_DELTA_RX_DROPS_WIFI", s.rxDropsWifi)
            map.putIfNotNull("DT_DELTA_RX_PACKETS_WIFI", s.rxPacketsWifi)
            map.putIfNotNull("DT_DELTA_RX_DROPS_CELL", s.rxDropsCell)
            map.putIfNotNull("DT_DELTA_RX_PACKETS_CELL", s.rxPacketsCell)
            map.putIfNotNull("DT_TOT_TX_DROPS_WIFI", s.totTxDropsWifi)
            map.putIfNotNull("DT_TOT_TX_PACKETS_WIFI", s.totTxPacketsWifi)
            map.putIfNotNull("DT_TOT_TX_DROPS_CELL", s.totTxDropsCell)
            map.putIfNotNull("DT_TOT_TX_PACKETS_CELL", s.totTxPacketsCell)
            map.putIfNotNull("DT_TOT_RX_DROPS_WIFI", s.totRxDropsWifi)
            map.putIfNotNull("DT_TOT_RX_PACKETS_WIFI", s.totRxPacketsWifi)
            map.putIfNotNull("DT_TOT_RX_DROPS_CELL", s.totRxDropsCell)
            map.putIfNotNull("DT_TOT_RX_PACKETS_CELL", s.totRxPacketsCell)
            // The byte totals are written after the packet and drop totals; with distinct keys,
            // this order has no effect on the result.
            map.putIfNotNull("DT_TOT_RX_BYTES_CELL", s.totRxBytesCell)
            map.putIfNotNull("DT_TOT_RX_BYTES_WIFI", s.totRxBytesWifi)
            map.putIfNotNull("DT_TOT_TX_BYTES_CELL", s.totTxBytesCell)
            map.putIfNotNull("DT_TOT_TX_BYTES_WIFI", s.totTxBytesWifi)
        }
    }

    /**
     * A null dhcpInfo leaves the map untouched; otherwise all seven fields are copied without
     * conversion.
     */
    fun addDhcpInfo(dhcpInfo: DhcpInfo?, map: HashMap<String, kotlin.Any?>) {
        dhcpInfo?.let { dc ->
            map.putIfNotNull("DHCP_DNS1", dc.dns1)
            map.putIfNotNull("DHCP_DNS2", dc.dns2)
            map.putIfNotNull("DHCP_GATEWAY", dc.gateway)
            map.putIfNotNull("DHCP_IP", dc.ip)
            map.putIfNotNull("DHCP_LEASE_DUR", dc.leaseDuration)
            map.putIfNotNull("DHCP_NETMASK", dc.netmask)
            map.putIfNotNull("DHCP_SERVER_ADDR", dc.serverAddr)
        }
    }

    /**
     * Every NC_IS_ flag is a Boolean? mapped to 1, 0 or null; for example, isValidated = true
     * gives NC_IS_VALIDATED = 1, and a null isValidated passes null.
     */
    fun addNetworkCapabilities(networkCapabilities: NetworkCapabilities2?, map: HashMap<String, kotlin.Any?>) {
        networkCapabilities?.let { nc ->
            map.putIfNotNull("NC_IS_CAPTIVE_PORTAL", nc.isCaptivePortal?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_CBS_AVAILABLE", nc.isCbsAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_DUN_AVAILABLE", nc.isDunAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_EIMS_AVAILABLE", nc.isEimsAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_FOREGROUND_APPS", nc.isForegroundApps?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_FOTA_AVAILABLE", nc.isFotaAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_IA_AVAILABLE", nc.isIaAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_IMS_AVAILABLE", nc.isImsAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_INTERNET_AVAILABLE", nc.isInternetAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_MMS_AVAILABLE", nc.isMmsAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_RCS_AVAILABLE", nc.isRcsAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_SUPL_AVAILABLE", nc.isSuplAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_WIFI_P2P_AVAILABLE", nc.isWifiP2pAvailable?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_XCAP_AVAILABLE", nc.isXcapAvailable?.let { if (it) 1 else 0 })
            // The NOT_ keys keep the record's negative sense, so a value of 1 means the property
            // named after NOT holds.
            map.putIfNotNull("NC_IS_NOT_CONGESTED", nc.isNotCongested?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_NOT_METERED", nc.isNotMetered?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_NOT_RESTRICTED", nc.isNotRestricted?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_NOT_ROAMING", nc.isNotRoaming?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_NOT_SUSPENDED", nc.isNotSuspended?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_NOT_VPN", nc.isNotVpn?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRUSTED", nc.isTrusted?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_VALIDATED", nc.isValidated?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_BLUETOOTH", nc.isTransportBluetooth?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_CELLULAR", nc.isTransportCellular?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_ETHERNET", nc.isTransportEthernet?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_LOWPAN", nc.isTransportLowpan?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_VPN", nc.isTransportVpn?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_WIFI", nc.isTransportWifi?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_TRANSPORT_WIFI_AWARE", nc.isTransportWifiAware?.let { if (it) 1 else 0 })
            // The two bandwidth values are copied as numbers with no 1/0 step.
            map.putIfNotNull("NC_UPSTREAM_BANDWIDTH_KBPS", nc.upstreamBandwidthKbps)
            map.putIfNotNull("NC_DOWNSTREAM_BANDWIDTH_KBPS", nc.downstreamBandwidthKbps)
            map.putIfNotNull("NC_IS_NETWORK_ENTERPRISE", nc.isNetworkEnterprise?.let { if (it) 1 else 0 })
            map.putIfNotNull("NC_IS_CONNECTED_TO_HEAD_UNIT", nc.isConnectedToHeadUnit?.let { if (it) 1 else 0 })
            // capabilities is stored as one value, alongside the individual flags above.
            map.putIfNotNull("NC_CAPABILITIES", nc.capabilities)
        }
    }

    /**
     * Of the battery fields only present is converted; level, scale and the rest are copied
     * unchanged.
     */
    fun addBatteryInfo(batteryInfo: BatteryInfo?, map: HashMap<String, kotlin.Any?>) {
        batteryInfo?.let { bt ->
            map.putIfNotNull("BT_LEVEL", bt.level)
            map.putIfNotNull("BT_SCALE", bt.scale)
            map.putIfNotNull("BT_HEALTH", bt.health)
            map.putIfNotNull("BT_PLUGGED", bt.plugged)
            map.putIfNotNull("BT_STATUS", bt.status)
            map.putIfNotNull("BT_TECH", bt.tech)
            map.putIfNotNull("BT_TEMP", bt.temp)
            map.putIfNotNull("BT_VOLT", bt.volt)
            // present uses the same 1/0 mapping, with null when present is null.
            map.putIfNotNull("BT_PRESENT", bt.present?.let { if (it) 1 else 0 })
            map.putIfNotNull("BT_CURRENT_AVERAGE", bt.currentAverage)
            map.putIfNotNull("BT_CURRENT_NOW", bt.currentNow)
            map.putIfNotNull("BT_CHARGE_COUNTER", bt.chargeCounter)
            map.putIfNotNull("BT_ENERGY_COUNTER", bt.energyCounter)
        }
    }

    /**
     * Identity fields go under GSM_ keys and signal fields under CS_GSM_ keys; a null gsmCellInfo
     * adds neither group.
     */
    fun addGsmCellInfo(gsmCellInfo: GsmCellInfo?, map: HashMap<String, kotlin.Any?>) {
        gsmCellInfo?.let { gsm ->
            map.putIfNotNull("GSM_CID", gsm.cid)
            map.putIfNotNull("GSM_LAC", gsm.lac)
            map.putIfNotNull("GSM_MCC", gsm.mcc)
            map.putIfNotNull("GSM_MNC", gsm.mnc)
            map.putIfNotNull("GSM_ARFCN", gsm.arfcn)
            map.putIfNotNull("GSM_BSIC", gsm.bsic)
            map.putIfNotNull("CS_GSM_ASU", gsm.csGsmAsu)
            map.putIfNotNull("CS_GSM_DBM", gsm.csGsmDbm)
            map.putIfNotNull("CS_GSM_LEVEL", gsm.csGsmLevel)
        }
    }

    /**
     * Identity fields go under LTE_ keys and signal fields under CS_LTE_ keys, plus
     * LTE_CI_CONNECTION_STATUS.
     */
    fun addLteCellInfo(lteCellInfo: LteCellInfo?, map: HashMap<String, kotlin.Any?>) {
        lteCellInfo?.let { lte ->
            map.putIfNotNull("LTE_CI", lte.ci)
            map.putIfNotNull("LTE_PCI", lte.pci)
            map.putIfNotNull("LTE_TAC", lte.tac)
            map.putIfNotNull("LTE_MCC", lte.mcc)
            map.putIfNotNull("LTE_MNC", lte.mnc)
            map.putIfNotNull("LTE_EARFCN", lte.earfcn)
            map.putIfNotNull("CS_LTE_ASU", lte.csLteAsu)
            map.putIfNotNull("CS_LTE_RSRQ", lte.csLteRsrq)
            map.putIfNotNull("CS_LTE_RSSNR", lte.csLteRssnr)
            map.putIfNotNull("CS_LTE_DBM", lte.csLteDbm)
            map.putIfNotNull("CS_LTE_LEVEL", lte.csLteLevel)
            map.putIfNotNull("CS_LTE_TIMING_ADVANCE", lte.csLteTimingAdvance)
            map.putIfNotNull("LTE_CI_CONNECTION_STATUS", lte.ciConnectionStatus)
        }
    }

    /**
     * CDMA and EVDO signal values both come from the one cdmaCellInfo object, under the CS_CDMA_
     * and CS_EVDO_ keys.
     */
    fun addCdmaCellInfo(cdmaCellInfo: CdmaCellInfo?, map: HashMap<String, kotlin.Any?>) {
        cdmaCellInfo?.let { cdma ->
            map.putIfNotNull("CDMA_BSID", cdma.bsid)
            map.putIfNotNull("CDMA_SYS_ID", cdma.sysId)
            map.putIfNotNull("CDMA_NET_ID", cdma.netId)
            map.putIfNotNull("CDMA_LAT", cdma.lat)
            map.putIfNotNull("CDMA_LNG", cdma.lng)
            map.putIfNotNull("CS_CDMA_ASU", cdma.csCdmaAsu)
            map.putIfNotNull("CS_CDMA_DBM", cdma.csCdmaDbm)
            map.putIfNotNull("CS_CDMA_ECIO", cdma.csCdmaEcio)
            map.putIfNotNull("CS_CDMA_LEVEL", cdma.csCdmaLevel)
            map.putIfNotNull("CS_EVDO_DBM", cdma.csEvdoDbm)
            map.putIfNotNull("CS_EVDO_ECIO", cdma.csEvdoEcio)
            map.putIfNotNull("CS_EVDO_LEVEL", cdma.csEvdoLevel)
            map.putIfNotNull("CS_EVDO_SNR", cdma.csEvdoSnr)
        }
    }

    /**
     * This mirrors the GSM helper with WCDMA_ and CS_WCDMA_ keys; psc and uarfcn replace bsic and
     * arfcn.
     */
    fun addWcdmaCellInfo(wcdmaCellInfo: WcdmaCellInfo?, map: HashMap<String, kotlin.Any?>) {
        wcdmaCellInfo?.let { wcdma ->
            map.putIfNotNull("WCDMA_CID", wcdma.cid)
            map.putIfNotNull("WCDMA_LAC", wcdma.lac)
            map.putIfNotNull("WCDMA_MCC", wcdma.mcc)
            map.putIfNotNull("WCDMA_MNC", wcdma.mnc)
            map.putIfNotNull("WCDMA_PSC", wcdma.psc)
            map.putIfNotNull("WCDMA_UARFCN", wcdma.uarfcn)
            map.putIfNotNull("CS_WCDMA_ASU", wcdma.csWcdmaAsu)
            map.putIfNotNull("CS_WCDMA_DBM", wcdma.csWcdmaDbm)
            map.putIfNotNull("CS_WCDMA_LEVEL", wcdma.csWcdmaLevel)
        }
    }

    /**
     * A null simInfo writes nothing, and ACCESS_POINT_NAME is read from simInfo despite having no
     * SIM_ prefix.
     */
    fun addSimInfo(simInfo: SimInfo?, map: HashMap<String, kotlin.Any?>) {
        simInfo?.let { sim ->
            map.putIfNotNull("SIM_CARRIER_ID", sim.carrierId)
            map.putIfNotNull("SIM_CARRIER_NAME", sim.carrierName)
            map.putIfNotNull("SIM_SPECIFIC_CARRIER_ID", sim.specificCarrierId)
            map.putIfNotNull("SIM_SPECIFIC_CARRIER_NAME", sim.specificCarrierName)
            map.putIfNotNull("SIM_STATE", sim.simState)
            map.putIfNotNull("SIM_GROUP_ID_LEVEL1", sim.simGroupIdLevel1)
            map.putIfNotNull("ACCESS_POINT_NAME", sim.accessPointName)
        }
    }

    /**
     * Both screen flags are Boolean? mapped to 1 or 0, so a locked screen that is on gives
     * SCREEN_ON = 1 and SCREEN_LOCKED = 1.
     */
    fun addScreenState(screenStatus: ScreenStatus?, map: HashMap<String, kotlin.Any?>) {
        screenStatus?.let { scr ->
            map.putIfNotNull("SCREEN_ON", scr.isScreenOn?.let { if (it) 1 else 0 })
            map.putIfNotNull("SCREEN_LOCKED", scr.isScreenLocked?.let { if (it) 1 else 0 })
        }
    }

    /**
     * Only isEsimEnabled is converted; the version and card id are copied as they are.
     */
    fun addEsimInfo(esimInfo: EsimInfo?, map: HashMap<String, kotlin.Any?>) {
        esimInfo?.let { esim ->
            map.putIfNotNull("IS_ESIM_ENABLED", esim.isEsimEnabled?.let { if (it) 1 else 0 })
            map.putIfNotNull("ESIM_OS_VERSION", esim.osVersion)
            map.putIfNotNull("ESIM_CARD_ID_FOR_DEFAULT_EUICC", esim.defaultEuiccCardId)
        }
    }

    /**
     * The free and used figures are copied as given; nothing here derives one from the other.
     */
    fun addStorageInfo(storageInfo: StorageInfo?, map: HashMap<String, kotlin.Any?>) {
        storageInfo?.let { si ->
            map.putIfNotNull("DEVICE_STORAGE_FREE_BYTES", si.deviceStorageFreeBytes)
            map.putIfNotNull("DEVICE_STORAGE_USED_BYTES", si.deviceStorageUsedBytes)
            map.putIfNotNull("DEVICE_RAM_FREE_BYTES", si.deviceRamFreeBytes)
            map.putIfNotNull("DEVICE_RAM_USED_BYTES", si.deviceRamUsedBytes)
        }
    }

    /**
     * These keys carry no CS_ prefix, so CDMA_DBM here and CS_CDMA_DBM from addCdmaCellInfo are
     * separate entries and neither replaces the other.
     */
    fun addSignalStrength(signalStrength: SignalStrength2?, map: HashMap<String, kotlin.Any?>) {
        signalStrength?.let { sig ->
            map.putIfNotNull("GSM_SIGNAL_STRENGTH", sig.gsmSignalStrength)
            map.putIfNotNull("GSM_BIT_ERROR_RATE", sig.gsmBitErrorRate)
            map.putIfNotNull("CDMA_DBM", sig.cdmaDbm)
            map.putIfNotNull("CDMA_ECIO", sig.cdmaEcio)
            map.putIfNotNull("EVDO_DBM", sig.evdoDbm)
            map.putIfNotNull("EVDO_ECIO", sig.evdoEcio)
            map.putIfNotNull("EVDO_SNR", sig.evdoSnr)
            map.putIfNotNull("SIGNAL_STRENGTH_STRING", sig.signalStrengthString)
            map.putIfNotNull("SIGNAL_STRENGTH_TIME", sig.signalStrengthTime)
        }
    }

    /**
     * DisplayInfo fields are written under DISPLAY_ keys, which keeps them apart from
     * NETWORK_TYPE_INT written from telephonyInfo.
     */
    fun addDisplayInfo(displayInfo: DisplayInfo?, map: HashMap<String, kotlin.Any?>) {
        displayInfo?.let { di ->
            map.putIfNotNull("DISPLAY_NETWORK_TYPE_INT", di.networkType)
            map.putIfNotNull("DISPLAY_OVERRIDE_NETWORK_TYPE_INT", di.overrideNetworkType)
            map.putIfNotNull("DISPLAY_NETWORK_TYPE_UPDATE_TIME", di.updateTime)
        }
    }

    /**
     * The channel configuration is stored as one string value together with its timestamp.
     */
    fun addPhysicalChannelInfo(physicalChannelConfig: PhysicalChannelConfigResult?, map: HashMap<String, kotlin.Any?>) {
        physicalChannelConfig?.let { pc ->
            map.putIfNotNull("PHYSICAL_CHANNEL_CONFIG_STRING", pc.physicalChannelConfigString)
            map.putIfNotNull("PHYSICAL_CHANNEL_CONFIG_TIMESTAMP", pc.timestamp)
        }
    }

    /**
     * The single address, its time and the plural lastPublicIps are three separate keys; a null
     * lastPublicIp adds none of them.
     */
    fun addPublicIpInfo(lastPublicIp: LastPublicIpResult?, map: HashMap<String, kotlin.Any?>) {
        lastPublicIp?.let { pub ->
            map.putIfNotNull("LAST_PUBLIC_IP", pub.lastPublicIp)
            map.putIfNotNull("LAST_PUBLIC_IP_TIMESTAMP", pub.lastPublicIpTime)
            map.putIfNotNull("LAST_PUBLIC_IPS", pub.lastPublicIps)
        }
    }

    /**
     * It is called last in toMap and writes only the two CONNECTION_ keys; a null connectionInfo
     * adds nothing.
     */
    fun addConnectionInfo(connectionInfo: ConnectionInfo?, map: HashMap<String, kotlin.Any?>) {
        connectionInfo?.let { conn ->
            map.putIfNotNull("CONNECTION_ID", conn.connectionId)
            map.putIfNotNull("CONNECTION_START_TIME", conn.connectionStartTime)
        }
    }
}
