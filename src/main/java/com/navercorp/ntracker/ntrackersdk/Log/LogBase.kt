/*
 * Builds the JSON payload for one log: a subclass supplies its own fields through toJsonObject,
 * getJsonObject adds the shared device, app, user and session fields, and serialize turns the
 * result into UTF-8 bytes. A counter shared by all logs gives each instance a sequence number on
 * its first serialization, and that number becomes part of its log_id.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.util.NetworkUtil
import java.nio.charset.Charset
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * contain all log created to log stream.
 */
abstract class LogBase protected constructor(val logType: NTrackerLogType,
                                             val nTrackerContext: NTrackerContext,
                                             val immediate: Boolean) {
    /**
     * Set once at construction, so client_ts records when the log was created rather than when it
     * was serialized.
     */
    protected val timestamp: Long
    /**
     * Stays -1 until the first numbering; later calls reuse the same value, so a resent log keeps
     * its log_id.
     */
    private var sequence = -1

    init {
        timestamp = System.currentTimeMillis()
    }

    @Synchronized
    fun getJsonObject(): JSONObject? {
        var incrementValue = false
        try {
            val context = nTrackerContext.appContext
            val deviceInfo = nTrackerContext.deviceInfo
            // A subclass may return null, and then only the common fields are sent; because the
            // common fields are put afterwards, they replace any subclass key with the same name.
            val jsonObject = toJsonObject() ?: JSONObject()
            jsonObject.put("sdk_type", if (nTrackerContext.isExternalBuild) "app.ext" else "app")
            jsonObject.put("sdk_ver", NTrackerContext.sdkVersion)
            jsonObject.put("service_id", nTrackerContext.serviceID)
            jsonObject.put("log_name", logType.logName)
            jsonObject.put("schema_ver", logType.schemaVersion())
            // client_ts is the larger of the creation time and this fixed floor, so it never falls
            // below 2222222222.
            jsonObject.put("client_ts", max(timestamp, NTrackerContext.minLongValue))
            jsonObject.put("timezone", TimeZone.getDefault().id)
            jsonObject.put("os", "Android")
            jsonObject.put("os_ver", deviceInfo.platformVersion)
            jsonObject.put("device_type", deviceInfo.screenSizeType)
            jsonObject.put("device_model", deviceInfo.model)
            jsonObject.put("device_id", nTrackerContext.deviceID)
            jsonObject.put("network_type", NetworkUtil.getNetworkType(context))
            jsonObject.put("app_ver", deviceInfo.appVersionName)
            jsonObject.put("mcc_mnc", deviceInfo.mccMnc)
            // Empty user fields are left out entirely rather than sent as empty strings.
            if (nTrackerContext.userID.isNotEmpty()) {
                jsonObject.put("user_id", nTrackerContext.userID)
            }
            if (nTrackerContext.nidIDNO.isNotEmpty()) {
                jsonObject.put("mbr_id_no", nTrackerContext.nidIDNO)
            }
            if (nTrackerContext.userPropertyString.isNotEmpty()) {
                jsonObject.put("user_prop", nTrackerContext.userPropertyString)
            }

            // don't increment sequence when re-serialize.
            if (sequence < 0) {
                // The counter runs from 1 to 99999: from 41 it yields 42, and from 99999 it wraps
                // to 99999 % 99999 + 1 = 1.
                sequence = atomicInteger.updateAndGet { it % MAX_LOG_INDEX + 1 }
                incrementValue = true
            }
            try {
                // The sequence is padded to six digits, so 42 in session S gives log_id
                // "S.000042".
                jsonObject.put("log_id", "${nTrackerContext.sessionId}.${sequence.toString().padStart(6, '0')}")
            } catch (e: JSONException) {
                // Returns the counter to where it was before this call took a number.
                if (incrementValue) {
                    atomicInteger.decrementAndGet()
                }
                return null
            }
            // Once the counter reaches 99999 it is reset to 0, so the next update starts again at
            // 1.
            if (atomicInteger.get() == MAX_LOG_INDEX) {
                atomicInteger.set(0)
            }
            return jsonObject
        } catch (e: JSONException) {
        }
        return null
    }

    @Throws(JSONException::class)
    protected abstract fun toJsonObject(): JSONObject?

    fun serialize(): ByteArray? {
        // Returns null when getJsonObject fails, so callers must handle a missing payload.
        val jsonObject = getJsonObject() ?: return null
        val jsonString = jsonObject.toString()
        return jsonString.toByteArray(Charset.forName("utf-8"))
    }

    companion object {
        private val atomicInteger = AtomicInteger()
        const val MAX_LOG_INDEX = 99999
    }
}
