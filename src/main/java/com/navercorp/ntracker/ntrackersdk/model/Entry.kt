/*
 * Holds one buffered event payload as a string, together with its creation time, a storage id and
 * a flag for an earlier failed send, and turns a batch of these into a JSON array for upload. The
 * factories reject null, empty or oversized data. Entries built from raw bytes get the current
 * time and id -1, which means not yet inserted. toJSONArray skips entries that are already dirty
 * and marks any entry whose data is not a non-empty JSON object, so later batches leave it out.
 */
package com.navercorp.ntracker.ntrackersdk.model

import com.navercorp.ntracker.ntrackersdk.util.GLog
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class Entry private constructor(
    val timestamp: Long,
    private val data: String,
    @Volatile var entryId: Long,
    var failed: Boolean = false
) {
    @Volatile
    var isDirty = false
        private set

    val isInserted: Boolean
        get() = entryId > -1

    fun jsonString(): String? {
        return data
    }

    companion object {
        private val TAG = Entry::class.java.simpleName
        const val MAX_ENTRY_DATA_SIZE = 100 * 1024
        val CHARSET = Charset.forName("utf-8")
        fun create(bytes: ByteArray?): Entry? {
            if (bytes == null) {
                GLog.d(TAG, "bytes is null.")
                return null
            }
            // The byte limit applies before decoding. The string overload below checks the
            // character count instead, so the two limits measure different units.
            if (bytes.size > MAX_ENTRY_DATA_SIZE) {
                GLog.d(TAG, "bytes is too long.")
                return null
            }
            // An id of -1 keeps isInserted false until storage assigns a real id.
            return create(System.currentTimeMillis(), String(bytes, CHARSET), -1, false)
        }

        fun create(timestamp: Long, data: String?, entryId: Long, failed: Boolean): Entry? {
            if (data == null || data.isEmpty()) {
                GLog.d(TAG, "data is empty.")
                return null
            }
            if (data.length > MAX_ENTRY_DATA_SIZE) {
                GLog.d(TAG, "bytes is too long.")
                return null
            }
            return Entry(timestamp, data, entryId, failed)
        }

        fun toJSONArray(entries: List<Entry>): JSONArray {
            val eventArray = JSONArray()
            entries.forEach { e: Entry ->
                if (!e.isDirty) {
                    val dataStr = e.jsonString()
                    try {
                        val jsonObject = JSONObject(dataStr)
                        if (jsonObject.length() > 0) {
                            // Entries that failed before are sent with "retry": 1 added to their
                            // own object.
                            if (e.failed) {
                                jsonObject.put("retry", 1)
                            }
                            eventArray.put(jsonObject)
                        } else {
                            // The dirty flag is set here through the private setter, which the
                            // companion can reach.
                            e.isDirty = true
                            GLog.e(TAG, "entry object is invalid.")
                        }
                    } catch (ex: Exception) {
                        e.isDirty = true
                        GLog.w(TAG, "invalid bytes of event received. ignore it.", ex)
                    }
                }
            }
            GLog.d(TAG, "toJSONArray : " + eventArray.length())
            return eventArray
        }
    }
}
