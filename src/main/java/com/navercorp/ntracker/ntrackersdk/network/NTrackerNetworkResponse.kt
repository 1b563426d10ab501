/*
 * Wraps the outcome of a POST, which is either a status code with headers and body, or the
 * exception that stopped the exchange. isSuccess decides whether the send counts as done. Besides
 * 2xx codes, it also accepts 400 and 413, which are logged as not worth retrying. statusString
 * renders either the exception or the status and body for logging.
 */
package com.navercorp.ntracker.ntrackersdk.network

import com.navercorp.ntracker.ntrackersdk.util.GLog

class NTrackerNetworkResponse private constructor(
    private val networkRequest: NTrackerNetworkRequest,
    val statusCode: Int,
    val body: String?,
    val headerFields: Map<String, String>?,
    private val error: Exception?
) {
    /**
     * Error responses carry status 0 and null body and headers.
     */
    constructor(networkRequest: NTrackerNetworkRequest, error: Exception) : this(networkRequest, 0, null, null, error)
    constructor(
        networkRequest: NTrackerNetworkRequest,
        statusCode: Int,
        headerFields: Map<String, String>,
        responseBody: String?
    ) : this(networkRequest, statusCode, responseBody, headerFields, null)

    val isSuccess: Boolean
        get() = if (error != null) {
            false
        } else checkStatusCode()

    private fun checkStatusCode(): Boolean {
        if (statusCode in 200..299) {
            return true
        } else {
            when (statusCode) {
                400 -> {
                    // 400 bad request status.
                    GLog.w(
                        TAG,
                        "bad request status received. some of event data may corrupted. do not resend.; statusCode = $statusCode"
                    )
                    // Reporting success here stops the caller from resending data the server
                    // rejected as malformed.
                    return true
                }
                413 -> {
                    // payload too large.
                    GLog.w(TAG, "payload too large. ignore retry.; statusCode = $statusCode")
                    // A body that is too large is treated as done for the same reason, so it is
                    // not retried.
                    return true
                }
                else -> {
                    GLog.d(TAG, "[HttpError] statusCode = $statusCode responseMessage : $body")
                    return false
                }
            }
        }
    }

    val statusString: String
        get() {
            val builder: StringBuilder
            if (error != null) {
                // With an exception present, only its text is returned, without the status.
                return error.toString()
            } else {
                builder = StringBuilder(128)
                builder.append("[HttpError] statusCode = $statusCode")
                if (body != null) {
                    builder.append(", responseBody : $body")
                }
            }
            return builder.toString()
        }

    companion object {
        private val TAG = NTrackerNetworkResponse::class.qualifiedName
    }
}
