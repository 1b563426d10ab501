/*
 * Gives every event log an event_name field and, when present, its tags and parameters. Each of
 * these is encoded as a JSON string and stored as a string value rather than as a nested object.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.util.GLog
import org.json.JSONException
import org.json.JSONObject

open class NTrackerEventLogBase(
    logType: NTrackerLogType,
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    open val eventName: String,
    private val eventParam: Map<String, Any?>?,
    private val tags: Map<String, String>?
): LogBase(logType, nTrackerContext, immediate) {
    @Throws(JSONException::class)
    override fun toJsonObject(): JSONObject {
        val userMap: MutableMap<String, String> = mutableMapOf()

        userMap["event_name"] = eventName

        if (!tags.isNullOrEmpty()) {
            val tagsString = try {
                JSONObject(tags).toString()
            } catch (ex: Exception) {
                GLog.e("NTracker.EventLogBase", tags.toString())
                ex.printStackTrace()
                null
            }
            if (tagsString != null) {
                userMap["svc_tags"] = tagsString
            }
        }

        if (!eventParam.isNullOrEmpty()) {
            val eventParamString = try {
                JSONObject(eventParam).toString()
            } catch (ex: Exception) {
                GLog.e("NTracker.EventLogBase", eventParam.toString())
                ex.printStackTrace()
                null
            }
            if (eventParamString != null) {
                userMap["event_param"] = eventParamString
            }
        }

        // All values are strings, so a parameter map holding value 3000 appears as the string
        // {"value":3000} under event_param.
        return JSONObject(userMap)
    }
}
