/*
 * Lists each log kind with the log_name string it is sent under; every constant overrides
 * schemaVersion, which is 1 for all but CUSTOM_EVENT, at 3.
 */
package com.navercorp.ntracker.ntrackersdk.Log

enum class NTrackerLogType(val logName : String) {
    APP_OPEN("app_open") {
        override fun schemaVersion(): Int = 1
    },
    SET_USER_ID("set_user_id") {
        override fun schemaVersion(): Int = 1
    },
    SESSION_START("session_start") {
        override fun schemaVersion(): Int = 1
    },
    SESSION_END("session_end") {
        override fun schemaVersion(): Int = 1
    },
    IN_APP_PURCHASE("in_app_purchase") {
        override fun schemaVersion(): Int = 1
    },
    CUSTOM_EVENT("custom_event") {
        override fun schemaVersion(): Int = 3
    },
    PREDEFINE_EVENT("predefine_event") {
        override fun schemaVersion(): Int = 1
    },
    CONVERSION_EVENT("conversion_event") {
        override fun schemaVersion(): Int = 1
    },
    HEARTBEAT("heartbeat") {
        override fun schemaVersion(): Int = 1
    },
    ;

    /**
     * Abstract, so a new constant will not compile until it declares its own schema version.
     */
    abstract fun schemaVersion() : Int
}
