/*
 * Checks NetworkMonitor against Robolectric's shadow connectivity and telephony services. Before
 * each test, ContextProvider gets the application and ACCESS_NETWORK_STATE is granted. The first
 * test steps the device from mobile to Wi-Fi and grants the phone state permission in between. The
 * second drives the Wi-Fi observer with connectivity broadcasts. A separate class covers a sandbox
 * in which the network permission is never granted.
 */
package com.kakao.ad.network

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun setUp() {
        ContextProvider.init(app)
        // Granted before any NetworkMonitor call, because the check happens once per process and
        // would otherwise stick at denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    /**
     * Makes a connected Wi-Fi network the active one; NetworkInfo is deprecated, hence the
     * suppression.
     */
    @Suppress("DEPRECATION")
    private fun connectWifi() = shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    @Test
    fun networkInfoTypeAndOperatorFollowTheDevice() {
        // The operator string is set now, but the operator stays null until READ_PHONE_STATE is
        // granted below.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("45005")
        assertNotNull(NetworkMonitor.getNetworkInfo())
        // Robolectric's default active network is a connected mobile one, so the type starts as
        // TYPE_MOBILE and Wi-Fi reads as off.
        assertEquals(ConnectivityManager.TYPE_MOBILE, NetworkMonitor.getNetworkType())
        assertFalse(NetworkMonitor.isWifiConnected())
        assertFalse(NetworkMonitor.hasPhoneStatePermission())
        // Without READ_PHONE_STATE the operator is null, not the string set above.
        assertNull(NetworkMonitor.getNetworkOperator())

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("45005", NetworkMonitor.getNetworkOperator())
        connectWifi()
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkMonitor.getNetworkType())
        assertTrue(NetworkMonitor.isWifiConnected())

        @Suppress("DEPRECATION")
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING))
        // A Wi-Fi network that is still connecting gives a null type, so only connected networks
        // report a type.
        assertNull(NetworkMonitor.getNetworkType())
    }

    @Suppress("DEPRECATION")
    @Test
    fun observeNetworkStateCallsBackUntilUnsubscribed() {
        val seen = ArrayList<Boolean>()
        // The callback ignores the subscription and records each Wi-Fi state it is given.
        val subscription = NetworkMonitor.observeNetworkState { _, wifi -> seen.add(wifi) }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Registered receivers run on the main looper, so it must be idled before the callback
        // fires.
        shadowOf(Looper.getMainLooper()).idle()
        connectWifi()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        subscription.unsubscribe()
        // This broadcast comes after unsubscribe; its absence from seen shows the receiver was
        // unregistered.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // Mobile at the first broadcast, Wi-Fi at the second, and nothing after unsubscribe.
        assertEquals(listOf(false, true), seen)
    }
}

/**
 * A sandbox of its own: NetworkMonitor checks ACCESS_NETWORK_STATE once per process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.network"])
class NetworkMonitorWithoutPermissionTest {
    @Test
    fun withoutNetworkStatePermissionThereIsNoInfo() {
        ContextProvider.init(RuntimeEnvironment.getApplication())
        // With no permission granted in this sandbox, the info and type are null and Wi-Fi reads
        // as off.
        assertNull(NetworkMonitor.getNetworkInfo())
        assertNull(NetworkMonitor.getNetworkType())
        assertFalse(NetworkMonitor.isWifiConnected())
    }
}
