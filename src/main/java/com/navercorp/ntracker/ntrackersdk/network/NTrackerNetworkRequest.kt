/*
 * Describes one POST: host plus path, headers, body bytes and fixed timeouts. The init block
 * requires non-null host and path and adds a JSON Content-Type header when the caller supplied
 * none. deflate() may compress the body in place and add a Content-Encoding header, so it must be
 * called before the body is sent. The companion builds the JSON envelope that wraps a batch of
 * events.
 */
package com.navercorp.ntracker.ntrackersdk.network

import com.navercorp.ntracker.ntrackersdk.util.CompressionUtils
import com.navercorp.ntracker.ntrackersdk.util.GLog
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class NTrackerNetworkRequest(
    private val urlHost: String?,
    private val urlPath: String?,
    headerFields: MutableMap<String, String>?,
    body: ByteArray?
) {
    private val connectTimeout = DEFAULT_CONNECT_TIMEOUT
    private val requestTimeout = DEFAULT_REQUEST_TIMEOUT
    private val minimumDeflateSize = MIN_COMPRESS_SIZE
    private var headerFields: MutableMap<String, String>
    private var body: ByteArray?

    private val urlString: String
        /**
         * The string is the plain concatenation of host and path, with no separator added.
         */
        private get() = urlHost + urlPath

    val url: URL?
        get() = try {
            // A malformed URL yields null instead of an exception; the client then fails on it.
            URL(urlString)
        } catch (e: Exception) {
            null
        }

    fun getConnectTimeout(): Int {
        return connectTimeout
    }

    fun getRequestTimeout(): Int {
        return requestTimeout
    }

    fun getHeaderFields(): Map<String, String> {
        return headerFields
    }

    fun getBody(): ByteArray? {
        return body
    }

    @Throws(IOException::class)
    fun deflate() {
        // Only bodies of at least 4096 bytes are compressed. For example, 5000 bytes are deflated,
        // while 3000 bytes are sent unchanged.
        if (body != null && body!!.size >= minimumDeflateSize) {
            try {
                val deflated = CompressionUtils.deflate(body!!)
                GLog.d(TAG, "deflated : " + body!!.size + " -> " + deflated.size)
                body = deflated
                // The header is set only after compression succeeds. If compression throws, both
                // the body and the headers stay as they were.
                headerFields[CONTENT_ENCODING] = HTTP_HEADER_VALUE_CONTENT_ENCODING
            } catch (ignored: Exception) {
            }
        }
    }

    override fun toString(): String {
        return "HttpRequest{" +
            "url=" + urlString +
            ", headerFields=" + headerFields +
            ", body.length=" + (body?.size ?: 0) +
            '}'
    }

    companion object {
        private val TAG = NTrackerNetworkRequest::class.qualifiedName
        private val CHARSET = Charset.forName("utf-8")
        private const val CONTENT_TYPE = "Content-Type"
        private const val HTTP_HEADER_VALUE_CONTENT_TYPE = "application/json; charset=UTF-8"

        // connect timeout in milliseconds
        private const val DEFAULT_CONNECT_TIMEOUT = 30000

        // request timeout in milliseconds
        private const val DEFAULT_REQUEST_TIMEOUT = 10000
        private const val CONTENT_ENCODING = "Content-Encoding"
        private const val HTTP_HEADER_VALUE_CONTENT_ENCODING = "deflate"

        // minimum body size to compress. (byte)
        private const val MIN_COMPRESS_SIZE = 4 * 1024
        fun makeRequestContent(events: JSONArray): String {
            return try {
                // The envelope holds a send timestamp in milliseconds and the event array under
                // "logs".
                val root = mapOf("packet_timestamp" to System.currentTimeMillis(), "logs" to events)
                JSONObject(root).toString()
            } catch (e: Exception) {
                throw RuntimeException("failed to make content of event request", e)
            }
        }
    }

    init {
        if (urlHost == null) {
            throw NullPointerException("urlHost")
        }
        if (urlPath == null) {
            throw NullPointerException("urlPath")
        }
        this.headerFields = headerFields ?: LinkedHashMap()
        this.body = body
        // A Content-Type supplied by the caller is kept and not overwritten.
        if (!this.headerFields.containsKey(CONTENT_TYPE)) {
            this.headerFields[CONTENT_TYPE] = HTTP_HEADER_VALUE_CONTENT_TYPE
        }
    }

    /**
     * Encodes a string body as UTF-8 bytes; a null string gives a null body.
     */
    constructor(
        urlHost: String?,
        urlPath: String?,
        headerFields: MutableMap<String, String>,
        body: String?
    ) : this(urlHost, urlPath, headerFields, body?.toByteArray(CHARSET))
}
