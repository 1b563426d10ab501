/*
 * Session end log whose body holds only the session length in whole seconds, measured from the
 * start time kept on the shared context instance.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import android.os.SystemClock

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

import kotlin.math.max

import org.json.JSONObject

class NTrackerLogSessionEnd(
    nTrackerContext: NTrackerContext
    )
    : LogBase(LogType, nTrackerContext, true) {

    companion object {
        val LogType = NTrackerLogType.SESSION_END
    }

    override fun toJsonObject(): JSONObject {

        // Reads NTrackerContext.instance, not the constructor's context; integer division
        // truncates, so 2999 ms gives 2, and max turns any negative result into 0.
        val sessionDuration = (SystemClock.elapsedRealtime() - NTrackerContext.instance.sessionStartElapsedRealTime) / 1000
        val params: Map<String, Any> = mapOf(
            "session_duration" to max(0L, sessionDuration)
        )

        return JSONObject(params)
    }
}
