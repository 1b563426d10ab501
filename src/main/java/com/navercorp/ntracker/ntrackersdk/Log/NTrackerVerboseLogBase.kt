/*
 * Base for logs whose body carries detailed device and app fields read from the context;
 * NTrackerLogSetUserID uses it as it stands.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.NTrackerLoggingOption

import org.json.JSONObject

open class NTrackerVerboseLogBase(
    logType: NTrackerLogType,
    nTrackerContext: NTrackerContext,
    immediate: Boolean)
    : LogBase(logType, nTrackerContext, immediate) {

    override fun toJsonObject(): JSONObject {
        val deviceInfo = nTrackerContext.deviceInfo
        // Fields go into a mutable map first, and the map is turned into a JSONObject at the end.
        val json = mutableMapOf<String, Any>()

        json["last_boot_ts"] = deviceInfo.getBootTime()
        json["screen_size"] = deviceInfo.displayResolution
        json["language"] = deviceInfo.language
        // webview_ua is always sent as an empty string.
        json["webview_ua"] = ""
        json["build"] = deviceInfo.appVersionCode
        json["bundle_id"] = deviceInfo.packageName
        json["storage_size"] = deviceInfo.getStorageSize()
        json["first_open_yn"] = deviceInfo.isFirstOpen


        // ssaid and adid appear only when the matching logging option is set on the context, and
        // idfv only when appSetID is non-empty.
        if (nTrackerContext.loggingOptions.contains(NTrackerLoggingOption.COLLECT_ANDROIDID)
        ) {
            json["ssaid"] = deviceInfo.androidId
        }

        if (nTrackerContext.loggingOptions.contains(NTrackerLoggingOption.COLLECT_ADID)) {
            json["adid"] = nTrackerContext.adid
        }

        if (nTrackerContext.appSetID.isNotEmpty()) {
            json["idfv"] = nTrackerContext.appSetID
        }

        return JSONObject(json)
    }



}
