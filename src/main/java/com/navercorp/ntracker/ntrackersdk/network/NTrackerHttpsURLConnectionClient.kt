/*
 * Implements the network client with HttpURLConnection. It opens a connection to the request's
 * URL, copies the timeouts and headers, streams the body as a fixed-length POST and then reads the
 * status, headers and response text into a response object. Any exception along the way is caught
 * and returned as an error response rather than thrown. Streams and the connection are closed in
 * finally, each in its own try, so one failed close does not skip the others.
 */
package com.navercorp.ntracker.ntrackersdk.network

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.charset.Charset

class NTrackerHttpsURLConnectionClient : NTrackerNetworkClient {
    @Throws(Exception::class)
    override fun post(networkRequest: NTrackerNetworkRequest): NTrackerNetworkResponse {
        var os: OutputStream? = null
        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        return try {
            // A null URL from a malformed host or path throws here and ends up as an error
            // response.
            urlConnection = networkRequest.url!!.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = networkRequest.getConnectTimeout()
            urlConnection.readTimeout = networkRequest.getRequestTimeout()
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"

            // Add Header Fields
            for (headerField in networkRequest.getHeaderFields().keys) {
                urlConnection.setRequestProperty(headerField, networkRequest.getHeaderFields()[headerField])
            }

            // Write Body
            val bodyBytes = networkRequest.getBody()!!
            // Fixed-length mode sends a Content-Length header instead of buffering or chunking the
            // whole body.
            urlConnection.setFixedLengthStreamingMode(bodyBytes.size)
            os = urlConnection.outputStream
            os.write(bodyBytes)
            os.flush()

            // Get Response
            val statusCode = urlConnection.responseCode
            val headerFields: MutableMap<String, String> = LinkedHashMap()
            for ((key, value) in urlConnection.headerFields) {
                // The status line comes back under a null key and is skipped. Each header's value
                // list is flattened with toString.
                if (key != null) headerFields[key] = value.toString()
            }
            // Only status 200 reads the normal stream; every other code reads errorStream.
            inputStream = if (statusCode == 200) BufferedInputStream(urlConnection.inputStream) else BufferedInputStream(urlConnection.errorStream)
            val responseString = readStream(inputStream)
            return NTrackerNetworkResponse(networkRequest, statusCode, headerFields, responseString)
        } catch (e: Exception) {
            e.printStackTrace()
            // Even though @Throws is declared, failures are converted into a response carrying the
            // exception.
            NTrackerNetworkResponse(networkRequest, e)
        } finally {
            try {
                os?.close()
            } catch (ignored: IOException) {
            }
            try {
                inputStream?.close()
            } catch (ignored: IOException) {
            }
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    private fun readStream(inputStream: InputStream): String {
        val sb = StringBuffer()
        var br: BufferedReader? = null
        try {
            br = BufferedReader(InputStreamReader(inputStream, Charset.forName("utf-8")))
            // Lines are joined without separators, so line breaks in the response body are lost.
            for (line in br.readLines()) {
                sb.append(line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                br?.close()
            } catch (e: IOException) {
            }
        }
        return sb.toString()
    }
}
