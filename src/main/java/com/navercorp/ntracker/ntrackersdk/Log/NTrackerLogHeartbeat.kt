/*
 * Builds the heartbeat record as a JSON object from device, app, SDK and session fields read from
 * the shared context, plus fixed os and sdk_type values and the name and schema version of the
 * HEARTBEAT log type.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

import org.json.JSONObject

class NTrackerLogHeartbeat(
    private val nTrackerContext: NTrackerContext,
    private val sequence : Int) {

    @Synchronized
    fun getJsonObject() : JSONObject {
        val deviceInfo = nTrackerContext.deviceInfo
        val json = JSONObject()

        json.put("device_id", nTrackerContext.deviceID)
        json.put("os", "Android")
        json.put("os_ver", deviceInfo.platformVersion)
        json.put("service_id", nTrackerContext.serviceID)
        json.put("app_ver", deviceInfo.appVersionName)
        json.put("sdk_ver", NTrackerContext.sdkVersion)
        json.put("log_id", nTrackerContext.sessionId)
        json.put("sdk_type", "app")
        json.put("device_type", deviceInfo.screenSizeType)

        // Empty identifiers are left out of the record entirely rather than sent as empty strings.
        if (nTrackerContext.userID.isNotEmpty()) {
            json.put("user_id", nTrackerContext.userID)
        }
        if (nTrackerContext.nidIDNO.isNotEmpty()) {
            json.put("mbr_id_no", nTrackerContext.nidIDNO)
        }

        json.put("log_name", NTrackerLogType.HEARTBEAT.logName)
        json.put("schema_ver", NTrackerLogType.HEARTBEAT.schemaVersion())

        return json
    }

}
