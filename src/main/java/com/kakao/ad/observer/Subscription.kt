package com.kakao.ad.observer

/**
 * Ends the observation it came from.
 */
class Subscription(private val onUnsubscribe: () -> Unit) {
    fun unsubscribe() = onUnsubscribe()
}
