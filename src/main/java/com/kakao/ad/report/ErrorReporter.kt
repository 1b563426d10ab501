package com.kakao.ad.report

import com.kakao.ad.log.Logger

/**
 * Records errors that the SDK recovers from in its log.
 */
internal class ErrorReporter private constructor() {

    fun recordError(error: Throwable) {
        Logger.log("Error recorded :: ${error.message}", error)
    }

    companion object {
        private val INSTANCE = ErrorReporter()

        fun instance(): ErrorReporter = INSTANCE
    }
}
