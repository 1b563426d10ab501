/*
 * Drives the SDK's public calls end to end against the stub collector in the shared default
 * sandbox. Each test first runs TestTracker.configure, then tracks events, conversions, inflow
 * links, identity, cookies or purchases, and waits for the matching collector lines to check the
 * JSON that arrived. All tests share one configured SDK and one collector. They therefore tell
 * their logs apart by event names, IDs or values unique to each test, not by order.
 */
package com.navercorp.ntracker.ntrackersdk

import android.net.Uri
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.model.NTrackerSamplingInfo
import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient
import com.navercorp.ntracker.ntrackersdk.system.HeartbeatDelivery
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The host app's calls, each through the SDK as configure joins it, ending at the stub collector.
 */
@RunWith(RobolectricTestRunner::class)
class TrackerJobsTest {
    @Before
    fun setUp() {
        TestTracker.configure()
    }

    @Test
    fun customAndPredefinedEventsCarryTheirParamsAndTags() {
        // The second map goes out as event_param and the third as svc_tags.
        NTrackerCore.trackEvent("job.custom-1", mapOf("color" to "red", "count" to 3), mapOf("screen" to "home"))
        // The perf event is sent only when sampled, yet the await below expects it, so this test
        // needs job_perf to be sampled under the collector's sampling info.
        if (NTrackerCore.isSamplingPerfLog("job_perf")) {
            NTrackerCore.trackPredefineEvent("job_perf", mapOf("ms" to 120))
        }
        val custom = StubCollector.log(TestTracker.await { it.contains(" event_name=job.custom-1 ") }[0])
        assertEquals("custom_event", custom.getString("log_name"))
        assertEquals(3, custom.getInt("schema_ver"))
        // event_param arrives as JSON text, so it is compared with the string form of the same
        // map's JSONObject.
        assertEquals(JSONObject(mapOf("color" to "red", "count" to 3)).toString(), custom.getString("event_param"))
        assertEquals("""{"screen":"home"}""", custom.getString("svc_tags"))
        val perf = TestTracker.await { it.contains(" event_name=job_perf ") }[0]
        assertTrue(perf.contains(" log_name=predefine_event "))
    }

    @Test
    fun conversionsCarryValueItemsAndTotals() {
        NTrackerCore.trackConversionEvent("job_signup", mapOf("type" to "mine", "plan" to "pro"))
        // A NaN value goes out as conv_value 0. The totals add up the items: quantities 2 + 3 = 5
        // and amounts 1000 + 2000.5 = 3000.5, without multiplying by quantity.
        NTrackerExt.trackPurchaseEvent(Double.NaN, arrayOf(
            NTrackerConversionItem(2, 1000, id = "p1"), NTrackerConversionItem(3, 2000.5, name = "job_purchase")))
        // An infinite item amount goes out as pay_amount 0, and this call, which passes no value,
        // sends no conv_value.
        NTrackerExt.trackInAppPurchaseEvent(arrayOf(NTrackerConversionItem(1, Double.POSITIVE_INFINITY, id = "job_iap")))

        val signup = StubCollector.param(TestTracker.await { it.contains(" conv_type=job_signup ") }[0])
        assertEquals("custom.conversion", signup.getString("type"))
        assertEquals("pro", signup.getString("plan"))
        val purchase = StubCollector.param(TestTracker.await {
            // The item name is matched as well, because other tests in the sandbox also send
            // purchase conversions.
            it.contains(" conv_type=purchase ") && it.contains("job_purchase") }[0])
        assertEquals(0, purchase.getInt("conv_value"))
        assertEquals(2, purchase.getJSONArray("items").length())
        assertEquals(5, purchase.getJSONObject("conversion_info").getInt("total_quantity"))
        assertEquals(3000.5, purchase.getJSONObject("conversion_info").getDouble("total_pay_amount"), 0.0)
        val iap = StubCollector.param(TestTracker.await { it.contains(" conv_type=in_app_purchase ") && it.contains("job_iap") }[0])
        assertFalse(iap.has("conv_value"))
        assertEquals(0, iap.getJSONArray("items").getJSONObject(0).getInt("pay_amount"))
    }

    @Test
    fun inflowClickIdsGoOutWithLaterConversions() {
        val uri = "jobapp://open?gfa_click_id=gfa-1&sa_click_id=sa-1"
        // The link goes out with an app_open that carries the link and its click IDs, and later
        // conversions keep the click IDs in attribution_info.
        NTrackerExt.setInflow(Uri.parse(uri))
        NTrackerCore.trackConversionEvent("job_after_inflow")

        // Matching the click ID separates this app_open from the one sent when the sandbox's first
        // session began.
        val open = TestTracker.await { it.contains(" conv_type=app_open ") && it.contains("gfa-1") }
        assertEquals(uri, StubCollector.log(open[0]).getString("app_link"))
        val later = StubCollector.param(TestTracker.await { it.contains(" conv_type=job_after_inflow ") }[0])
        assertEquals("sa-1", later.getJSONObject("attribution_info").getString("sa_click_id"))
    }

    @Test
    fun identityGoesOutWithTheLogs() {
        // Identity set here stays on later logs: the member number goes out as mbr_id_no, and the
        // user properties as JSON text in user_prop.
        NTrackerCore.setUserID("job-user")
        NTrackerCore.setNidIdNo("job-nid")
        NTrackerCore.setUserProperty("grade", "gold")
        NTrackerCore.trackEvent("job_identity", emptyMap())

        TestTracker.await(2) { it.contains(" log_name=set_user_id ") && it.contains("job-user") }
        val log = StubCollector.log(TestTracker.await { it.contains(" event_name=job_identity ") }[0])
        assertEquals("job-user", log.getString("user_id"))
        assertEquals("job-nid", log.getString("mbr_id_no"))
        assertEquals("""{"grade":"gold"}""", log.getString("user_prop"))
    }

    @Test
    fun cookieProviderSetsTheCookieHeader() {
        NTrackerCore.setCookieProvider(object : NTrackerCookieProvider {
            override fun getCookie(): String? = "job=cookie"
        })
        NTrackerCore.trackEvent("job_cookie", emptyMap())
        // The stub collector prints the Cookie header as a cookie= field on the line.
        assertTrue(TestTracker.await { it.contains(" event_name=job_cookie ") }[0].contains(" cookie=job=cookie "))
        // A provider that returns null sends no Cookie header, so later tests in the sandbox are
        // not affected by this cookie.
        NTrackerCore.setCookieProvider(object : NTrackerCookieProvider {
            override fun getCookie(): String? = null
        })
    }

    @Test
    fun deliverySendsBatchesOfFiftyAndDeflatesLargeBodies() {
        // With immediate = false the events are queued rather than sent one by one. The batch
        // field shows that no request held more than 50, so the 60 events took at least two
        // requests.
        repeat(60) { NTrackerCore.trackEvent("job_batch_$it", emptyMap(), immediate = false) }
        // A 5000-character param makes the body large enough to be sent deflated.
        NTrackerCore.trackEvent("job_large", mapOf("text" to "x".repeat(5000)))

        val batch = TestTracker.await(60) { it.contains(" event_name=job_batch_") }
        assertTrue(batch.all { it.substringAfter(" batch=").substringBefore(' ').toInt() <= 50 })
        assertTrue(TestTracker.await { it.contains(" event_name=job_large ") }[0].contains(" deflated=true "))
    }

    @Test
    fun heartbeatResponseBecomesTheSamplingInfo() {
        // Runs a heartbeat delivery by hand against the collector. Its response is stored as the
        // sampling info, which is polled for up to 20 seconds.
        HeartbeatDelivery(RuntimeEnvironment.getApplication(), NTrackerContext.getInstance().collectorUrl(), "/heartbeat",
            NTrackerHttpsURLConnectionClient()).start()
        val deadline = System.currentTimeMillis() + 20_000
        while (SharedPreferenceManager.getSamplingInfo() != StubCollector.SAMPLING_INFO && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        assertEquals(StubCollector.SAMPLING_INFO, SharedPreferenceManager.getSamplingInfo())
        // The next configure builds its sampling from it.
        val next = NTrackerSamplingInfo(0)
        assertFalse(next.checkSendLog(NTrackerLogType.CUSTOM_EVENT, "unsampled_event"))
        assertTrue(next.checkSendLog(NTrackerLogType.CUSTOM_EVENT, "other_event"))
    }

    @Test
    fun infoDescribesTheConfiguredSdk() {
        // SDKInfos holds exactly two entries: the device ID and the SDK version.
        assertEquals(mapOf(NTrackerCore.InfoKeyDeviceID to NTrackerContext.getInstance().deviceID,
            NTrackerCore.InfoKeySDKVersion to "1.0.2"), NTrackerCore.SDKInfos)
        assertEquals(32, NTrackerContext.getInstance().deviceID.length)
        assertTrue(NTrackerCore.isSampledDevice)
        // The staging URL is listed first, the production URL second.
        assertEquals(listOf("https://ext-collector-stg.example/app/v1/", "https://ext-collector.example/app/v1/"),
            NTrackerCore.collectorUrls)
        // The default options contain ADID and ANDROIDID but not COLLECT_IAB.
        assertEquals(setOf(NTrackerLoggingOption.COLLECT_ADID, NTrackerLoggingOption.COLLECT_ANDROIDID),
            NTrackerCore.loggingOptions)

        // setInflow logs the link only while debug logging is on: the first link appears under the
        // NTrackerExt tag, the second does not.
        NTrackerExt.enableDebugLog(true)
        NTrackerExt.setInflow(Uri.parse("jobapp://debug"))
        NTrackerExt.enableDebugLog(false)
        NTrackerExt.setInflow(Uri.parse("jobapp://quiet"))
        val debug = ShadowLog.getLogsForTag("NTrackerExt").map { it.msg }
        assertTrue(debug.any { it.contains("jobapp://debug") })
        assertFalse(debug.any { it.contains("jobapp://quiet") })
    }

    @Test
    fun inAppPurchaseLogIsSent() {
        // The order ID is "ntracker." followed by the first 24 characters of the purchase token.
        // price_amount_micros 1,990,000 becomes pay_amount 1.99, and type "inapp" goes out as
        // product_type "1".
        NTrackerCore.trackIABEvent(
            JSONObject(mapOf("purchaseToken" to "job-token-0123456789-abcdefghij", "purchaseTime" to 1700000000000L)),
            JSONObject(mapOf("productId" to "job_gem", "type" to "inapp", "price_amount_micros" to 1990000L,
                "price_currency_code" to "KRW", "title" to "Gem", "description" to "A gem")))
        val log = StubCollector.log(TestTracker.await { it.contains(" log_name=in_app_purchase ") && it.contains("job_gem") }[0])
        assertEquals("ntracker.job-token-0123456789-abc", log.getString("order_id"))
        assertEquals(1.99, log.getDouble("pay_amount"), 0.0)
        assertEquals("1", log.getString("product_type"))
    }
}
