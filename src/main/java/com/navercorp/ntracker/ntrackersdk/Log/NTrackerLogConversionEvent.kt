/*
 * Defines the conversion log. On top of the event fields, it adds boot time, app build and
 * package, and referral links. Depending on logging options and stored IDs, it also adds device
 * identifiers. It never passes tags.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.NTrackerLoggingOption
import org.json.JSONException
import org.json.JSONObject

class NTrackerLogConversionEvent(
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    override val eventName: String,
    private val eventParam: Map<String, Any?>?,
    private val referrer: String?,
    private val installReferrer: String?
): NTrackerEventLogBase(
    LogType, nTrackerContext, immediate, eventName,
    eventParam, null
) {
    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val jsonObject = super.toJsonObject()
        val deviceInfo = nTrackerContext.deviceInfo

        jsonObject.put("last_boot_ts", deviceInfo.bootTime)
        jsonObject.put("build", deviceInfo.appVersionCode)
        jsonObject.put("bundle_id", deviceInfo.packageName)

        // A null referrer or install referrer leaves the key out, since put with a null value
        // removes the mapping.
        jsonObject.put("app_link", referrer)
        jsonObject.put("install_ref", installReferrer)

        // The Android ID and the advertising ID are sent only when the matching logging option is
        // enabled. idfv is sent only when appSetID is non-empty.
        if (nTrackerContext.loggingOptions.contains(NTrackerLoggingOption.COLLECT_ANDROIDID)) {
            jsonObject.put("ssaid", deviceInfo.androidId)
        }
        if (nTrackerContext.loggingOptions.contains(NTrackerLoggingOption.COLLECT_ADID)) {
            jsonObject.put("adid", nTrackerContext.adid)
        }

        if (nTrackerContext.appSetID.isNotEmpty()) {
            jsonObject.put("idfv", nTrackerContext.appSetID)
        }
        return jsonObject
    }

    companion object {
        private val LogType = NTrackerLogType.CONVERSION_EVENT

        val logType: NTrackerLogType
            get() = LogType
    }
}
