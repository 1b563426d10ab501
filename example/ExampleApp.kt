package com.navercorp.ntracker.example

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.provider.Settings
import com.navercorp.ntracker.ntrackersdk.NTrackerConversionItem
import com.navercorp.ntracker.ntrackersdk.NTrackerCore
import com.navercorp.ntracker.ntrackersdk.NTrackerExt
import com.navercorp.ntracker.ntrackersdk.StubCollector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A short host app: its Application configures the SDK, its activity tracks. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric's device has no ANDROID_ID; a real one does.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")
        NTrackerExt.configure(this, "example-service")
    }
}

class ExampleActivity : Activity() {
    override fun onStart() {
        super.onStart()
        NTrackerCore.trackEvent("example_view", mapOf("screen" to "home", "banner" to 2))
        NTrackerExt.trackPurchaseEvent(arrayOf(
            NTrackerConversionItem(1, 1500, id = "A-1", name = "Apple"),
            NTrackerConversionItem(2, 1000, id = "B-2", name = "Banana")))
        NTrackerExt.setInflow(Uri.parse("example://promo?gfa_click_id=example-click"))
    }
}

/**
 * Runs the host app under Robolectric against the stub collector, whose lines show what arrived.
 * An example, not a test: mvn -q -B -Pexample test
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        StubCollector.lines
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        for (name in listOf("app_first_open", "app_open", "example_view", "purchase")) {
            StubCollector.await { it.contains("/app/v1/example-service ") && it.contains("=$name ") }
        }
        activity.stop()
    }
}
