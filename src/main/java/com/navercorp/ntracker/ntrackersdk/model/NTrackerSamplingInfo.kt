/*
 * Decides whether this device sends a given log by comparing a fixed samplingIndex with percentage
 * rates loaded once from stored preferences. The init block parses a service-wide rate and
 * optional per-event rates keyed as "logName||eventName". If parsing fails, whatever was assigned
 * before the exception stays and the rest remains at the default of 100.
 */
package com.navercorp.ntracker.ntrackersdk.model

import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import kotlin.math.min
import org.json.JSONObject

class NTrackerSamplingInfo(private val samplingIndex: Int) {
    val DEFAULT_SAMPLING_RATE = 100
    private var serviceSamplingRate = DEFAULT_SAMPLING_RATE
    private var eventSamplingInfos = mapOf<String, Int>()

    val isSampleDevice: Boolean
        get() = samplingIndex < serviceSamplingRate

    fun checkSendLog(type: NTrackerLogType, eventName: String?): Boolean {
        // A null eventName looks up the key "logName||", which matches entries stored with an
        // empty event name.
        val eventSampling = eventSamplingInfos[type.logName + "||" + (eventName ?: "")]
        // Example: index 42, event rate 30, service rate 50 gives min 30, and 42 < 30 is false, so
        // the log is dropped; with no event rate, min(100, 50) is 50 and the log is sent.
        val samplingRate = min(eventSampling ?: DEFAULT_SAMPLING_RATE, serviceSamplingRate)
        return samplingIndex < samplingRate
    }

    init {
        try {
            val samplingInfo = JSONObject(SharedPreferenceManager.getSamplingInfo())
            serviceSamplingRate = samplingInfo.getInt("samplingRate")
            if (samplingInfo.has("samplingInfos")) {
                val infos = samplingInfo.getJSONArray("samplingInfos")
                eventSamplingInfos = (0 until infos.length())
                    .map { i: Int -> infos.getJSONObject(i) }
                    .associate { jObj: JSONObject ->
                        jObj.getString("logName") + "||" + jObj.getString("eventName") to jObj.getInt("samplingRate")
                    }
            }
        } catch (e: Exception) {
            GLog.d(TAG, "Failed to load sampling info. (" + e.message + ")")
        }
        GLog.d(TAG, "Service Sampling Rate : $serviceSamplingRate")
        eventSamplingInfos.forEach { (key, value): Map.Entry<String, Int> ->
            GLog.d(TAG, "> Sampling : $key = $value")
        }
    }

    companion object {
        private val TAG = NTrackerSamplingInfo::class.java.simpleName
    }
}
