/*
 * Writes SDK messages to the Android log under one tag, at debug level, or at warning level when a
 * throwable comes with them.
 */
package com.kakao.ad.log

import android.util.Log

internal object Logger {
    private const val TAG = "KakaoAdSDK"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(message: String, throwable: Throwable) {
        Log.w(TAG, message, throwable)
    }
}
