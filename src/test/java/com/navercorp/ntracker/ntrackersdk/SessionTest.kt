/*
 * Checks that activity lifecycle callbacks start and stop SDK sessions. A foreground activity
 * records the session start time and sends a heartbeat and an app_first_adid conversion, which
 * carries the advertising ID read from a fake binder service. A second activity starts and stops
 * another session with its own heartbeat. After a pause, the test confirms that app_first_adid
 * went out only once.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import android.os.SystemClock
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * A sandbox of its own, so that this test's configure is the first and its Application is the one
 * whose activities the SDK watches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.sessions"])
class SessionTest {
    /** Stands in for the device's advertising ID service, so AdvertisingIdUtil's own code runs. */
    private class AdIdService : Binder() {
        /**
         * Enforces the interface token, writes no exception, then writes the ID string for code 1
         * and the int 0 for any other code.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            reply!!.writeNoException()
            if (code == 1) reply.writeString("ad-id-1") else reply.writeInt(0)
            return true
        }
    }

    @Test
    fun activitiesStartAndStopSessions() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-sessions")
        // Registers that package as installed and routes the advertising ID service intent to
        // AdIdService.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
            ComponentName("com.google.android.gms", "AdIdService"), AdIdService())
        // onServiceConnected is called directly at bind time, so the ID is available without
        // waiting on a looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        StubCollector.lines
        val service = "ntracker-sessions"
        NTrackerExt.configure(app, service)
        val sessions = { it: String -> it.startsWith("collector: /app/v1/$service") }

        // The clock moves 5 seconds on before the activity starts, so the assertion below shows
        // that the session start is taken at the activity's start and not earlier.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val foreground = SystemClock.elapsedRealtime()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(NTrackerContext.getInstance().sessionStartElapsedRealTime >= foreground)
        StubCollector.await { sessions(it) && it.contains(" log_name=heartbeat ") }
        val adid = StubCollector.await { sessions(it) && it.contains(" conv_type=app_first_adid ") }
        // The value comes from AdIdService's reply to code 1.
        assertEquals("ad-id-1", StubCollector.log(adid[0]).getString("adid"))
        first.stop()

        // A second start and stop makes another session with its own heartbeat, so two heartbeats
        // are awaited in all.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        StubCollector.await(2) { sessions(it) && it.contains(" log_name=heartbeat ") }
        // Leaves time for any late send before the test checks that app_first_adid went out
        // exactly once.
        Thread.sleep(1500)
        assertEquals(1, StubCollector.lines.count { sessions(it) && it.contains(" conv_type=app_first_adid ") })
    }
}
