/*
 * Sends heartbeat logs to a configured host and path and stores the sampling settings the server
 * returns. start either fires a single heartbeat on a new thread (external builds) or schedules a
 * repeating timer. Each send wraps one NTrackerLogHeartbeat in a JSON array, builds the body with
 * makeRequestContent and posts it through the optional network client. stop cancels the timer and
 * resets the counter, so the next start numbers heartbeats from 0 again.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import android.text.TextUtils
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogHeartbeat
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray

/**
 *  @suppress
 */
class HeartbeatDelivery(private val appContext: Context, private val urlHost: String, private val urlPath: String, private val networkClient: NTrackerNetworkClient?) {
    /**
     * Period between timer heartbeats in milliseconds: 1000 * 60 = 60,000, one minute.
     */
    private val HEARTBEAT_INTERVAL = 1000 * 60L
    private var timer: Timer? = null
    /**
     * Number given to the next heartbeat; it is post-incremented on each send, so the first
     * heartbeat carries 0.
     */
    private var heartbeatSequence = 0

    fun start() {
        if(NTrackerContext.instance.isExternalBuild) {
            Thread {
                sendHeartbeat()
            }.start()
        } else {
            GLog.d(TAG, "start heartbeat")
            // The first run comes after 100 ms, then one every HEARTBEAT_INTERVAL; ticks run on
            // the Timer's own thread, which is where the blocking post happens.
            timer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        sendHeartbeat()
                    }
                }, 100, HEARTBEAT_INTERVAL)
            }
        }
    }

    fun stop() {
        // External builds never create a timer, so there is nothing to cancel or reset.
        if(!NTrackerContext.instance.isExternalBuild) {
            GLog.d(TAG, "stop heartbeat")
            timer?.cancel()
            timer = null
            heartbeatSequence = 0
        }
    }

    private fun sendHeartbeat() {
        val heartbeat = NTrackerLogHeartbeat(NTrackerContext.instance, heartbeatSequence ++)
        val jsonArray = JSONArray()
        jsonArray.put(heartbeat.getJsonObject())
        val jsonData = NTrackerNetworkRequest.makeRequestContent(jsonArray)

        GLog.d(TAG, "send heartbeat request: $jsonData")
        sendRequest(
            httpHeaderFields = NTrackerContext.instance.httpHeader().toMutableMap(),
            httpContent = jsonData)
    }

    private fun sendRequest(httpHeaderFields: MutableMap<String, String>, httpContent: String) {
        if(TextUtils.isEmpty(httpContent)) {
            GLog.e(TAG, "heartbeat send failed : no data")
            return
        }

        val request = NTrackerNetworkRequest(urlHost, urlPath, httpHeaderFields, httpContent)
        // A null client gives a null response, which falls through to the generic failure log.
        val response = networkClient?.post(request)

        if(response != null && response.isSuccess) {
            GLog.d(TAG, "heartbeat send success!")
            // Only a successful response with a non-null body updates the stored sampling info;
            // failures leave the previous value in place.
            response.body?.let {
                SharedPreferenceManager.setSamplingInfo(it)
            }
        } else {
            response?.apply {
                GLog.e(TAG, "heartbeat send failed : $statusString")
            } ?: run {
                GLog.e(TAG, "heartbeat send failed")
            }
        }
    }

    companion object {
        private const val TAG = "HeartbeatDelivery"
    }
}
