/*
 * Defines the custom event log, which passes its name, parameters and tags straight to the event
 * base class and adds no fields of its own.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogCustomEvent(
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    override val eventName: String,
    private val eventParam: Map<String, Any?>?,
    private val tags: Map<String, String>?
): NTrackerEventLogBase(
    LogType, nTrackerContext, immediate, eventName,
    eventParam, tags
) {
    companion object {
        private val LogType = NTrackerLogType.CUSTOM_EVENT

        val logType: NTrackerLogType
            get() = LogType
    }
}
