/*
 * Session start log with an empty JSON body, so only the SESSION_START type and context given to
 * LogBase set it apart.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

import org.json.JSONObject

class NTrackerLogSessionStart(
    nTrackerContext: NTrackerContext
    )
    : LogBase(LogType, nTrackerContext, true) {

    companion object {
        val LogType = NTrackerLogType.SESSION_START
    }

    override fun toJsonObject(): JSONObject {
        val params = mutableMapOf<String, Any>()
        return JSONObject(params)
    }
}
