/*
 * Reads connection and carrier state from Android system services through the shared
 * ContextProvider context. It returns null instead of throwing when a permission is missing or a
 * service call fails. The network-state permission check is evaluated once and cached lazily, as
 * is the single WifiStateObserver behind observeNetworkState.
 */
package com.kakao.ad.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.kakao.ad.observer.Subscription
import com.kakao.ad.observer.WifiStateObserver

internal object NetworkMonitor {

    fun getNetworkInfo(): NetworkInfo? {
        // Without ACCESS_NETWORK_STATE, no service lookup is attempted.
        if (!isStateAccessible) return null

        return try {
            val connectivityManager =
                ContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            connectivityManager.activeNetworkInfo
        } catch (ignore: Exception) {
            null
        }
    }

    /**
     * Gives the ConnectivityManager type constant only for a connected network; a disconnected or
     * absent network yields null.
     */
    fun getNetworkType(): Int? = getNetworkInfo()?.takeIf { it.isConnected }?.type

    /**
     * The lint warning is suppressed because hasPhoneStatePermission is checked first.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkOperator(): String? {
        if (!hasPhoneStatePermission()) return null

        return try {
            val telephonyManager =
                ContextProvider.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            telephonyManager.networkOperator
        } catch (ignore: Exception) {
            null
        }
    }

    fun hasPhoneStatePermission(): Boolean = ContextProvider.hasPermission(Manifest.permission.READ_PHONE_STATE)

    /**
     * False both when the network is not connected and when no network info is available.
     */
    fun isWifiConnected() = getNetworkInfo()?.takeIf { it.isConnected }?.type == ConnectivityManager.TYPE_WIFI

    fun observeNetworkState(onNext: (Subscription, Boolean) -> Unit): Subscription = wifiStateObserver.observe(onNext)

    /**
     * Computed on first access and never re-checked, so a permission granted later at runtime is
     * not seen.
     */
    val isStateAccessible: Boolean by lazy {
        ContextProvider.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    val wifiStateObserver: WifiStateObserver by lazy { WifiStateObserver() }
}
