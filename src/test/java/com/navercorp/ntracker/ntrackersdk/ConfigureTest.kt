/*
 * Takes configure from rejected calls to a successful one in a fresh sandbox. Tracking before
 * configure, a null context, and a null, blank or over-long service ID each leave the SDK
 * uninitialized, and each bad configure logs its own error under the NTrackerCore tag. A valid
 * configure in the DEBUG phase then initializes the SDK. Starting an activity begins the first
 * session, whose app_first_open and app_open logs reach the stub collector carrying the app name
 * set beforehand.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Activity
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * A sandbox of its own (the instrumented package only sets it apart), because NTrackerCore keeps
 * its first successful configure for the life of a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.configure"])
class ConfigureTest {
    @Test
    fun configureRejectsBadServiceIdsThenReportsTheAppOpen() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives no ANDROID_ID, so one is set before configure reads the device info.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-configure")
        // Reading lines starts the stub collector before the SDK sends anything.
        StubCollector.lines
        // Before configure, tracking sends nothing and throws nothing.
        NTrackerCore.trackEvent("too_early", emptyMap())
        NTrackerCore.trackConversionEvent("too_early")

        NTrackerCore.configure(null, "svc")
        NTrackerExt.configure(app, null)
        NTrackerExt.configure(app, " \t")
        // 101 characters, one more than the valid ID below, which has exactly 100: the 10
        // characters of "configure-" plus 90.
        NTrackerExt.configure(app, "x".repeat(101))
        assertFalse(NTrackerCore.isInitialized)
        val errors = ShadowLog.getLogsForTag("NTrackerCore").map { it.msg }
        assertTrue(errors.contains("NTracker initialize fail. Context is null."))
        assertTrue(errors.contains("NTracker initialize fail. Service ID is null."))
        assertTrue(errors.contains("NTracker initialize fail. Service ID is invalid."))
        assertTrue(errors.contains("NTracker initialize fail. Service ID exceeds 100 characters."))

        val serviceId = "configure-" + "c".repeat(90)
        // Set before configure; the assertion at the end expects both opens to carry this name.
        NTrackerCore.setAppName("ConfigureApp")
        NTrackerExt.configure(app, serviceId, NTrackerPhase.DEBUG)
        assertTrue(NTrackerCore.isInitialized)
        assertTrue(ShadowLog.getLogsForTag("NTrackerCore").any { it.msg == "- phase : DEBUG" })
        // Delivery begins with the first session.
        Robolectric.buildActivity(Activity::class.java).setup()

        // The order assertion depends on the collector printing app_first_open before app_open.
        val opens = StubCollector.await(2) { it.startsWith("collector: /app/v1/$serviceId ") }
        assertEquals(listOf("app_first_open", "app_open"), opens.map { StubCollector.param(it).getString("conv_type") })
        assertTrue(opens.all { it.contains("ConfigureApp") })
    }
}
