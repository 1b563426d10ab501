/*
 * Compresses and decompresses byte arrays in memory with java.util.zip's Deflater and Inflater in
 * their default zlib format. Output is copied through a 4 KB buffer until the stream reports it is
 * finished.
 */
package com.navercorp.ntracker.ntrackersdk.util

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

internal object CompressionUtils {
    fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater()
        deflater.setInput(data)
        val outputStream = ByteArrayOutputStream(data.size)

        // finish must come before the loop; without it the deflater keeps waiting for more input
        // and finished never becomes true.
        deflater.finish()
        val buffer = ByteArray(1024 * 4)
        while (!deflater.finished()) {
            val count = deflater.deflate(buffer)
            outputStream.write(buffer, 0, count)
        }

        outputStream.close()
        // end frees the native zlib memory the Deflater holds.
        deflater.end()

        return outputStream.toByteArray()
    }

    fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val outputStream = ByteArrayOutputStream(data.size)


        val buffer = ByteArray(1024 * 4)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            outputStream.write(buffer, 0, count)
        }

        outputStream.close()
        inflater.end()

        return outputStream.toByteArray()
    }
}
