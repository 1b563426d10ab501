package com.navercorp.ntracker.ntrackersdk.util

import kotlin.math.min

/**
 * nextBackoff gives the current delay, then multiplies it for the next call, up to maxMs.
 */
class ExponentialBackoffCounter(private val initialMs: Long, private val multiplier: Float, private val maxMs: Long) {
    private var current = initialMs

    @Synchronized
    fun nextBackoff(): Long {
        val backoff = current
        current = min((current * multiplier).toLong(), maxMs)
        return backoff
    }

    @Synchronized
    fun reset() {
        current = initialMs
    }
}
