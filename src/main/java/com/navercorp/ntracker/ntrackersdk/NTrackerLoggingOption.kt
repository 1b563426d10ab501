package com.navercorp.ntracker.ntrackersdk

/**
 * What configure allows the SDK to collect: in-app billing, the advertising ID and the Android ID.
 */
enum class NTrackerLoggingOption {
    COLLECT_IAB,
    COLLECT_ADID,
    COLLECT_ANDROIDID,
}
