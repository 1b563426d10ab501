package com.navercorp.ntracker.ntrackersdk.util

import java.security.MessageDigest

object StringUtils {
    /**
     * Lowercase hex MD5 of the UTF-8 bytes; "" for null or when hashing fails.
     */
    fun hashMD5(value: String?): String {
        if (value == null) return ""
        return try {
            MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }
}
