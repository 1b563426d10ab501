/*
 * Set-user-ID log that sends the device and app body of NTrackerVerboseLogBase unchanged.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogSetUserID(
    nTrackerContext: NTrackerContext)
    : NTrackerVerboseLogBase(LogType, nTrackerContext, true) {


    companion object {
        val LogType = NTrackerLogType.SET_USER_ID
    }
}
