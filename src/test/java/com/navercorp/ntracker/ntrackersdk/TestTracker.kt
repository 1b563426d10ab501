package com.navercorp.ntracker.ntrackersdk

import android.app.Activity
import android.app.Application
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The host's part of the tests that share the default sandbox. NTrackerCore keeps the first
 * configure of a sandbox, so the first caller configures it and starts its first session, which
 * starts delivery; later callers only hand the SDK their test's preferences again.
 */
object TestTracker {
    const val SERVICE_ID = "ntracker-test"

    fun configure(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives no ANDROID_ID, which would leave the device unsampled.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-test")
        StubCollector.lines
        val first = !NTrackerCore.isInitialized
        NTrackerExt.configure(app, SERVICE_ID)
        if (first) Robolectric.buildActivity(Activity::class.java).setup().stop()
        return app
    }

    /** The logs of this sandbox's service whose line matches. */
    fun await(count: Int = 1, match: (String) -> Boolean) =
        StubCollector.await(count) { it.startsWith("collector: /app/v1/$SERVICE_ID ") && match(it) }
}
