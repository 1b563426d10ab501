/*
 * Wraps android.util.Log behind one switch that setDebug flips and that starts off. always logs at
 * info level like i, but ignores the switch.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.util.Log

/**
 * always, w and e print always; d and i only with debug logging on.
 */
object GLog {
    /**
     * Volatile, so a change made on one thread is seen by loggers on other threads.
     */
    @Volatile
    private var debug = false

    fun setDebug(enable: Boolean) {
        debug = enable
    }

    fun always(tag: String?, message: String, tr: Throwable? = null) {
        Log.i(tag, message, tr)
    }

    fun d(tag: String?, message: String, tr: Throwable? = null) {
        if (debug) Log.d(tag, message, tr)
    }

    fun i(tag: String?, message: String, tr: Throwable? = null) {
        if (debug) Log.i(tag, message, tr)
    }

    fun w(tag: String?, message: String, tr: Throwable? = null) {
        Log.w(tag, message, tr)
    }

    fun e(tag: String?, message: String, tr: Throwable? = null) {
        Log.e(tag, message, tr)
    }
}
