/*
 * Robolectric tests for the tracker's rules, most of them driving one piece directly with the
 * shared state set up first through TestTracker.configure or SharedPreferenceManager.init. For
 * EventDelivery, ScriptedClient takes the place of the network client: it decodes each posted body
 * into its logs, records the batch, and picks a status from the event names, so a test can script
 * failures and then poll until a name has been sent. Robolectric shadows supply the missing
 * network, the Play Store referrer service and a failing bind. The last test posts to the URL from
 * collectorUrl and checks the answers read back from it.
 */
package com.navercorp.ntracker.ntrackersdk

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogCustomEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.model.Entry
import com.navercorp.ntracker.ntrackersdk.model.NTrackerSamplingInfo
import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkResponse
import com.navercorp.ntracker.ntrackersdk.system.DeliveryQueue
import com.navercorp.ntracker.ntrackersdk.system.EventDelivery
import com.navercorp.ntracker.ntrackersdk.util.CompressionUtils
import com.navercorp.ntracker.ntrackersdk.util.InstallReferrerUtil
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The rules and error paths that the tracker's jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {
    /** Answers by the event names in the batch and keeps every batch it was sent. */
    private class ScriptedClient(private val status: ScriptedClient.(names: List<String>) -> Int) : NTrackerNetworkClient {
        /**
         * awaitSent reads this list from the test thread while post adds to it from whichever
         * thread sends, so the list has to allow adding during iteration.
         */
        val batches = CopyOnWriteArrayList<List<JSONObject>>()

        override fun post(networkRequest: NTrackerNetworkRequest): NTrackerNetworkResponse {
            // Every request built here carries a body, so a null body fails at once instead of
            // being read as an empty batch.
            var body = networkRequest.getBody()!!
            // Uses the same header check as bodiesFrom4096BytesAreDeflated, so large batches are
            // read back as plain JSON.
            if (networkRequest.getHeaderFields()["Content-Encoding"] == "deflate") body = CompressionUtils.inflate(body)
            val logs = JSONObject(String(body)).getJSONArray("logs")
            val batch = (0 until logs.length()).map { logs.getJSONObject(it) }
            // The batch is recorded before status runs, so sent() inside the script already counts
            // the batch being answered.
            batches.add(batch)
            return NTrackerNetworkResponse(networkRequest, status(batch.map { it.optString("event_name") }), emptyMap(), "")
        }

        /**
         * Counts batches, not events: a batch holding the name twice counts once.
         */
        fun sent(name: String) = batches.count { batch -> batch.any { it.optString("event_name") == name } }

        fun awaitSent(name: String, count: Int = 1) {
            val deadline = System.currentTimeMillis() + 20_000
            // Polls every 50 ms for up to 20 s; the assertion below fails if the deadline passes
            // first.
            while (sent(name) < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue("$name sent $count times", sent(name) >= count)
        }
    }

    /**
     * Reads the shared context, so it is only called after TestTracker.configure.
     */
    private fun event(name: String) = NTrackerLogCustomEvent(NTrackerContext.getInstance(), true, name, null, null)

    @Test
    fun eventNamesOutsideTheRuleAreRejected() {
        TestTracker.configure()
        NTrackerCore.trackEvent("my event", emptyMap())
        // The empty name and the 101-character name each give the length error, which is why two
        // are expected.
        NTrackerCore.trackEvent("", emptyMap())
        NTrackerCore.trackEvent("x".repeat(101), emptyMap())
        val errors = ShadowLog.getLogsForTag("NTrackerCore").map { it.msg }
        assertTrue(errors.contains("log name has invalid character. (my event)"))
        assertEquals(2, errors.count { it.startsWith("log name length is too long or empty.") })
    }

    @Test
    fun theLowerOfServiceAndEventSamplingRateWins() {
        SharedPreferenceManager.init(RuntimeEnvironment.getApplication())
        SharedPreferenceManager.setSamplingInfo("""{"samplingRate":50,"samplingInfos":[
            {"logName":"custom_event","eventName":"promo","samplingRate":30},
            {"logName":"custom_event","eventName":"wide","samplingRate":80}]}""")
        // The number is the device's sampling index: 37 is below the service rate of 50 and is
        // sampled, while 60 is not.
        val index37 = NTrackerSamplingInfo(37)
        val index60 = NTrackerSamplingInfo(60)
        assertTrue(index37.isSampleDevice)
        assertFalse(index60.isSampleDevice)
        // "other" has no entry of its own, so only the service rate of 50 applies and index 37
        // sends.
        assertTrue(index37.checkSendLog(NTrackerLogType.CUSTOM_EVENT, "other"))
        // "promo" takes min(50, 30) = 30, and 37 is not below 30, so it is dropped.
        assertFalse(index37.checkSendLog(NTrackerLogType.CUSTOM_EVENT, "promo"))
        // The entries name custom_event, so a predefined event called "promo" keeps the service
        // rate and is sent.
        assertTrue(index37.checkSendLog(NTrackerLogType.PREDEFINE_EVENT, "promo"))
        // "wide" takes min(50, 80) = 50, so its higher rate does not let index 60 through.
        assertFalse(index60.checkSendLog(NTrackerLogType.CUSTOM_EVENT, "wide"))

        SharedPreferenceManager.setSamplingInfo("not json")
        // When the stored text is not JSON, even index 99 is sent, so a parse failure does not
        // stop sending.
        assertTrue(NTrackerSamplingInfo(99).checkSendLog(NTrackerLogType.CUSTOM_EVENT, "promo"))
    }

    @Test
    fun failedBatchIsRetriedWithRetryFlagWhile400And413AreDropped() {
        val app = TestTracker.configure()
        // The first rule_retry post sees sent == 1 and gets 500; the resend sees 2 and gets 200.
        // rule_bad gets 400 and rule_large gets 413.
        val client = ScriptedClient { names ->
            when {
                "rule_retry" in names && sent("rule_retry") == 1 -> 500
                "rule_bad" in names -> 400
                "rule_large" in names -> 413
                else -> 200
            }
        }
        val delivery = EventDelivery(app, "https://rules.example", "/app/v1/rules", client)
        delivery.start()
        delivery.offer(event("rule_retry"))
        // Two sends mean the original post and one retry.
        client.awaitSent("rule_retry", 2)
        // Only the two rule_retry batches exist at this point, so the destructuring takes exactly
        // those.
        val (first, retried) = client.batches.map { b -> b.first { it.optString("event_name") == "rule_retry" } }
        assertFalse(first.has("retry"))
        assertEquals(1, retried.getInt("retry"))
        // The retry keeps the original log_id, so it is the same log marked with retry = 1 rather
        // than a new log.
        assertEquals(first.getString("log_id"), retried.getString("log_id"))

        delivery.offer(event("rule_bad"))
        delivery.offer(event("rule_large"))
        client.awaitSent("rule_bad")
        client.awaitSent("rule_large")
        // Gives any retry of the 400 and 413 batches 2.5 s to appear; the single counts below show
        // that both were dropped.
        Thread.sleep(2500)
        assertEquals(1, client.sent("rule_bad"))
        assertEquals(1, client.sent("rule_large"))
        delivery.stop()
    }

    @Test
    fun deliveryWaitsForTheNetwork() {
        val app = TestTracker.configure()
        val client = ScriptedClient { 200 }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        // Clearing the capabilities of the active network makes it look offline to the delivery.
        shadowOf(cm).setNetworkCapabilities(network, null)
        val delivery = EventDelivery(app, "https://rules.example", "/app/v1/rules", client)
        delivery.start()
        delivery.offer(event("rule_offline"))
        // Two quiet seconds with no send show that delivery holds the event while offline.
        Thread.sleep(2000)
        assertEquals(0, client.sent("rule_offline"))

        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        // Restores the capabilities and fires onAvailable on every registered callback, after
        // which the held event has to go out.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network!!) }
        client.awaitSent("rule_offline")
        delivery.stop()
    }

    @Test
    fun stopEndsTheWaitingDeliveryTask() {
        // Snapshots the existing threads so the one started by delivery.start can be told apart.
        val before = Thread.getAllStackTraces().keys
        val delivery = EventDelivery(RuntimeEnvironment.getApplication(), "https://rules.example", "/app/v1/rules", ScriptedClient { 200 })
        delivery.start()
        // Lets the task start and settle into waiting on an empty queue.
        Thread.sleep(1500)
        // single() fails if no new thread, or more than one, is running
        // EventDelivery$DeliveryTask.
        val waiting = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !in before && stack.any { it.className.endsWith("EventDelivery\$DeliveryTask") }
        }.keys.single()
        delivery.stop()
        // Waits at most 2 s; a task that ignored stop would still be alive.
        waiting.join(2000)
        assertFalse(waiting.isAlive)
    }

    @Test
    fun offerDoesNotWaitForABatchBeingSent() {
        val queue = DeliveryQueue(RuntimeEnvironment.getApplication())
        queue.offer("""{"n":1}""".toByteArray())
        val sending = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val sender = thread {
            queue.consume(object : DeliveryQueue.Consumer {
                override fun consume(entries: List<Entry>) {
                    sending.countDown()
                    // Holds consume open, as if a batch were still being sent, until the test
                    // releases it.
                    answered.await()
                }
            }, 50)
        }
        sending.await()
        val offering = thread { queue.offer("""{"n":2}""".toByteArray()) }
        offering.join(2000)
        // Read before releasing the consumer, because after answered.countDown a blocked offer
        // would finish anyway and hide the wait.
        val offerWaited = offering.isAlive
        answered.countDown()
        sender.join()
        assertFalse(offerWaited)
    }

    @Test
    fun bodiesFrom4096BytesAreDeflated() {
        val small = NTrackerNetworkRequest("https://h", "/p", null, ByteArray(4095) { 'a'.code.toByte() })
        small.deflate()
        // 4095 bytes is just under the threshold, so the body stays the same size and no
        // Content-Encoding header is added.
        assertEquals(4095, small.getBody()!!.size)
        assertNull(small.getHeaderFields()["Content-Encoding"])

        val large = ByteArray(4096) { 'a'.code.toByte() }
        val request = NTrackerNetworkRequest("https://h", "/p", null, large)
        request.deflate()
        assertEquals("deflate", request.getHeaderFields()["Content-Encoding"])
        // At 4096 bytes the body is deflated, and inflating it gives back the original bytes.
        assertTrue(CompressionUtils.inflate(request.getBody()!!).contentEquals(large))
    }

    @Test
    fun queueReloadsFromSQLiteAfterARestart() {
        val app = TestTracker.configure()
        DeliveryQueue(app).apply {
            offer("""{"n":1}""".toByteArray())
            offer("""{"n":2}""".toByteArray())
        }
        // A new queue over the same app has to see the two stored entries before the new third
        // one.
        val restarted = DeliveryQueue(app)
        restarted.offer("""{"n":3}""".toByteArray())
        val consumed = ArrayList<String>()
        restarted.consume(object : DeliveryQueue.Consumer {
            override fun consume(entries: List<Entry>) {
                entries.forEach { consumed.add(it.jsonString()!!) }
            }
        }, 50)
        // The prefix filter keeps only these test entries and drops any others already in the
        // store, and the order 1, 2, 3 shows reloaded entries come first.
        assertEquals(listOf("""{"n":1}""", """{"n":2}""", """{"n":3}"""), consumed.filter { it.startsWith("{\"n\"") })
    }

    @Test
    fun installReferrerClickIdsFeedAttributionInfo() {
        val app = TestTracker.configure()
        SharedPreferenceManager.setInstallReferrerInfo(
            InstallReferrerUtil.InstallReferrerInfo("utm_source=ads&gfa_click_id=ref-gfa", 10, 20))
        var fetched: InstallReferrerUtil.InstallReferrerInfo? = null
        InstallReferrerUtil.fetch(app, object : InstallReferrerUtil.InstallReferrerCallback {
            override fun onReceiveReferrerInfo(referrerInfo: InstallReferrerUtil.InstallReferrerInfo?) {
                fetched = referrerInfo
            }
        })
        // Checked right after fetch returns, so the stored info has to reach the callback
        // synchronously.
        assertEquals("utm_source=ads&gfa_click_id=ref-gfa", fetched?.referrer)

        NTrackerCore.trackConversionEvent("rule_referred")
        // The spaces around conv_type=rule_referred match the line Collector.handle prints for a
        // log whose event_param carries conv_type.
        val param = StubCollector.param(TestTracker.await { it.contains(" conv_type=rule_referred ") }[0])
        // The gfa_click_id in attribution_info is taken from the stored referrer string.
        assertEquals("ref-gfa", param.getJSONObject("attribution_info").getString("gfa_click_id"))
    }

    @Test
    fun referrerSetupErrorStillAnswers() {
        val app = RuntimeEnvironment.getApplication()
        SharedPreferenceManager.init(app)
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).apply {
            // Installs the Play Store package and its referrer service with a matching intent
            // filter, so the lookup finds a service to bind.
            installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 80837300L })
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        }
        // Every bind now throws, and the callback still has to be called, with null.
        shadowOf(app).setThrowInBindService(SecurityException("permission error"))
        var answered = false
        InstallReferrerUtil.fetch(app, object : InstallReferrerUtil.InstallReferrerCallback {
            override fun onReceiveReferrerInfo(referrerInfo: InstallReferrerUtil.InstallReferrerInfo?) {
                answered = referrerInfo == null
            }
        })
        assertTrue(answered)
    }

    @Test
    fun httpsClientReadsStatusHeadersBodyAndErrorStream() {
        TestTracker.configure()
        val client = NTrackerHttpsURLConnectionClient()
        val url = NTrackerContext.getInstance().collectorUrl()
        val heartbeat = client.post(NTrackerNetworkRequest(url, "/heartbeat", mutableMapOf(),
            """{"logs":[{"log_name":"heartbeat"}]}"""))
        assertEquals(200, heartbeat.statusCode)
        assertEquals(StubCollector.SAMPLING_INFO, heartbeat.body)
        // Header names are compared ignoring case, because header names are case-insensitive.
        assertTrue(heartbeat.headerFields!!.keys.any { it.equals("Content-Length", ignoreCase = true) })

        val bad = client.post(NTrackerNetworkRequest(url, "", mutableMapOf(), "not json"))
        assertEquals(400, bad.statusCode)
        assertEquals("bad request", bad.body)
        // A 400 still counts as isSuccess, so isSuccess means an answer was received, not that the
        // status was 2xx.
        assertTrue(bad.isSuccess)

        val unreachable = client.post(NTrackerNetworkRequest("https://nowhere.invalid", "/", mutableMapOf(), "{}"))
        // A host that cannot be reached gives status 0 and isSuccess false instead of an
        // exception.
        assertEquals(0, unreachable.statusCode)
        assertFalse(unreachable.isSuccess)
    }
}
