package com.navercorp.ntracker.ntrackersdk

/**
 * eventName is the conv_type that is sent.
 */
enum class NTrackerConversionEvent(val eventName: String) {
    PURCHASE("purchase"),
    IN_APP_PURCHASE("in_app_purchase"),
}
