/*
 * Predefined event log that hands its name, optional parameters and tags to NTrackerEventLogBase
 * under the PREDEFINE_EVENT type and adds no fields of its own.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogPredefineEvent(
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    override val eventName: String,
    private val eventParam: Map<String, Any?>?,
    private val tags: Map<String, String>?,
    )
    : NTrackerEventLogBase(LogType, nTrackerContext, immediate, eventName, eventParam, tags)
{
     companion object {
         val LogType = NTrackerLogType.PREDEFINE_EVENT
     }
}
