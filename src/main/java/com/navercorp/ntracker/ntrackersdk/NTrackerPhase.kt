package com.navercorp.ntracker.ntrackersdk

/**
 * Selects the collector: DEBUG posts to the staging collector, RELEASE to the production one.
 */
enum class NTrackerPhase {
    DEBUG,
    RELEASE,
    ;

    fun getName(): String = name
}
