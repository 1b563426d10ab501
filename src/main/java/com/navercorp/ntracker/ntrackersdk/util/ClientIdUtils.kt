/*
 * Derives a client id from the MD5 hash of the device's ANDROID_ID and maps an id to a sampling
 * bucket.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import android.provider.Settings

object ClientIdUtils {
    private const val TAG = "ClientIdUtils"

    private fun generateClientId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return StringUtils.hashMD5(androidId)
    }

    fun getClientId(ctx: Context?): String {
        return if(ctx == null) {
            "INVALID-CLIENT-ID"
        } else {
            // An empty hash becomes a fixed marker string, so this never returns an empty id.
            generateClientId(ctx).ifEmpty { "CLIENT-ID_GENERATION-FAIL" }
        }
    }

    fun getSamplingIndex(deviceId: String): Int {
        if(deviceId.isEmpty()) {
            return Int.MAX_VALUE
        }

        return try {
            // The last three characters are read as hex and reduced mod 100, so "a1f" gives 2591
            // and bucket 91; unparsable ids get Int.MAX_VALUE.
            val lastDigit = deviceId.takeLast(3).toInt(16)
            lastDigit.rem(100)
        } catch (e: RuntimeException) {
            Int.MAX_VALUE
        }
    }
}
