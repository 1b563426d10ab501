/*
 * Reports connectivity from the active network's capabilities as a flag or a string. The string is
 * "wifi", "none", "cellular" or, for cellular with READ_PHONE_STATE granted, the TelephonyManager
 * data network type code as text. getNetworkType checks Wi-Fi before cellular, so a network with
 * both transports reads as "wifi".
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object NetworkUtil {
    private val TAG = NetworkUtil::class.java.simpleName

    private const val NETWORK_TYPE_WIFI = "wifi"
    private const val NETWORK_TYPE_CELLULAR = "cellular"
    private const val NETWORK_TYPE_NONE = "none"

    fun isNetworkAvailable(ctx : Context?) : Boolean {
        if (ctx == null) return false

        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        val networkCaps = manager.getNetworkCapabilities(activeNetwork)

        // Only the presence of capabilities for the active network is tested, and no capability
        // flag such as internet access is checked.
        return networkCaps != null
    }

    fun getNetworkType(ctx : Context?) : String {
        if (ctx == null) return NETWORK_TYPE_NONE

        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        val networkCaps = manager.getNetworkCapabilities(activeNetwork) ?: return NETWORK_TYPE_NONE

        return if (networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            NETWORK_TYPE_WIFI
        } else if (networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            getCellularNetworkType(ctx)
        } else {
            // Any transport other than Wi-Fi or cellular also reports "none".
            NETWORK_TYPE_NONE
        }
    }

    private fun getCellularNetworkType(ctx : Context?) : String {
        if (ctx == null) return NETWORK_TYPE_CELLULAR

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            return NETWORK_TYPE_CELLULAR
        }

        val manager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // dataNetworkType is used from API 24 (N), and older releases use networkType.
        val networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.dataNetworkType
        } else {
            manager.networkType
        }

        // The integer constant is returned as decimal text and is not mapped to a name.
        return networkType.toString()
    }
}
