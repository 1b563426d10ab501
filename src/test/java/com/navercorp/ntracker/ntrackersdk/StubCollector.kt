package com.navercorp.ntracker.ntrackersdk

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Runs stubs/collector in its own JVM, once per test JVM, and keeps the lines it prints. The list
 * lives in the system properties so that every Robolectric sandbox sees the same collector.
 */
object StubCollector {
    /** The collector answers heartbeats with this; "unsampled_event" is never sampled. */
    const val SAMPLING_INFO =
        """{"samplingRate":100,"samplingInfos":[{"logName":"custom_event","eventName":"unsampled_event","samplingRate":0}]}"""

    @Suppress("UNCHECKED_CAST")
    val lines: MutableList<String>
        get() = synchronized(System.getProperties()) {
            System.getProperties().getOrPut("stub.collector.lines") { start() } as MutableList<String>
        }

    private fun start(): MutableList<String> {
        val lines = CopyOnWriteArrayList<String>()
        val sampling = File.createTempFile("sampling", ".json").apply { writeText(SAMPLING_INFO); deleteOnExit() }
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("collector.classpath"), "collector.Collector",
            System.getProperty("collector.keystore"), "changeit", sampling.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val listening = CountDownLatch(1)
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine {
                println(it)
                lines.add(it)
                if (it.contains("listening")) listening.countDown()
            }
        }
        check(listening.await(30, TimeUnit.SECONDS)) { "the collector did not start: $lines" }
        return lines
    }

    /** Waits for the logs that match, and gives the lines they came in. */
    fun await(count: Int = 1, timeoutMs: Long = 20_000, match: (String) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val found = lines.filter { it.contains(" log=") && match(it) }
            if (found.size >= count || System.currentTimeMillis() > deadline) {
                check(found.size >= count) { "expected $count logs, found $found" }
                return found
            }
            Thread.sleep(100)
        }
    }

    fun log(line: String) = JSONObject(line.substringAfter(" log="))

    /** The log's event_param, which it carries as JSON text. */
    fun param(line: String) = JSONObject(log(line).optString("event_param", "{}"))
}
