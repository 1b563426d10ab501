/*
 * Defines the app-open log, which is always created with immediate set to true and adds no fields
 * of its own to those its parent builds. The companion exposes its log type without needing an
 * instance.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import org.json.JSONException
import org.json.JSONObject

class NTrackerLogAppOpen(nTrackerContext: NTrackerContext): NTrackerVerboseLogBase(
    LogType, nTrackerContext, true
) {
    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    companion object {
        private val LogType = NTrackerLogType.APP_OPEN

        val logType: NTrackerLogType
            get() = LogType
    }
}
