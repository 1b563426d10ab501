/*
 * Registers a connectivity broadcast receiver on the context that ContextProvider holds. On each
 * broadcast it passes the current Wi-Fi state from NetworkMonitor to the callback, together with
 * the subscription, so the callback can end the updates itself. Unsubscribing unregisters the
 * receiver.
 */
package com.kakao.ad.observer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.kakao.ad.network.ContextProvider
import com.kakao.ad.network.NetworkMonitor

/**
 * Calls onNext with whether Wi-Fi is connected on each connectivity change, until unsubscribed.
 */
internal class WifiStateObserver {

    @Suppress("DEPRECATION")
    fun observe(onNext: (Subscription, Boolean) -> Unit): Subscription {
        val context = ContextProvider.getContext()
        // The field is lateinit because the receiver captures it before it is assigned; it is set
        // before registration, so no broadcast can find it unset.
        lateinit var subscription: Subscription
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onNext(subscription, NetworkMonitor.isWifiConnected())
            }
        }
        subscription = Subscription { context.unregisterReceiver(receiver) }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        return subscription
    }
}
