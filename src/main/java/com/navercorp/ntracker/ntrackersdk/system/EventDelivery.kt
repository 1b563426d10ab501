/*
 * Sends queued events to a server from one background thread that sleeps while there is nothing to
 * send or no network. offer stores each serialized log in a DeliveryQueue and wakes the thread
 * only for immediate logs; a network-available callback also wakes it. Each run of DeliveryTask
 * takes up to 50 entries, posts them as one request and reschedules itself, so the task keeps
 * cycling on the executor until stop shuts it down. The lock and its condition are shared between
 * the waiting task and signal.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.text.TextUtils

import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.model.Entry
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest
import com.navercorp.ntracker.ntrackersdk.util.ExponentialBackoffCounter
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.NetworkUtil

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class EventDelivery (private val appContext : Context?,
                     private val urlHost : String?,
                     private val urlPath : String?,
                     private val networkClient: NTrackerNetworkClient?) {

    private val lock = ReentrantLock()
    private val nonEmptyCondition = lock.newCondition()

    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                GLog.d(TAG, "network onAvailable")
                signal()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                GLog.d(TAG, "network onLost")
            }
        }

    private val deliveryQueue: DeliveryQueue
    private var lastRequestTime: Long = 0L
    private var executor: ScheduledExecutorService? = null

    private val isEmptyQueues: Boolean
        get() = deliveryQueue.isEmpty

    private val isNetworkAvailable: Boolean
        get() = NetworkUtil.isNetworkAvailable(appContext)

    inner class DeliveryTask : Runnable, DeliveryQueue.Consumer {
        // Kept per task, so consecutive failures lengthen the retry delay until a successful batch
        // calls reset.
        private val requestSendingBackoffCounter =
            ExponentialBackoffCounter(5000L, 3f, 300000L)

        override fun run() {
            if (executor!!.isShutdown) {
                return
            }

            // Loops because await can return while the queue is still empty or the network is
            // still down. This wait blocks the single executor thread until signal() is called or
            // stop() interrupts it.
            while (isEmptyQueues || (!isNetworkAvailable)) {
                GLog.d(TAG, ">>>>>>>> start wait [${deliveryQueue.size()}] <<<<<<<<")
                try {
                    await()
                } catch (e: InterruptedException) {
                    return
                }
            }

            GLog.d(TAG, ">>>>>>>> wake up <<<<<<<< ")

            // Checked again after waking; if the queue is empty the task comes back in 2000 ms
            // instead of calling consume with nothing.
            if (deliveryQueue.isEmpty) {
                GLog.d(TAG, ">>>>>>>> empty <<<<<<<< ")
                scheduleTask(this, 2000)
                return
            }

            try {
                // Any failure in sendRequest arrives here as InterruptedException from
                // DeliveryQueue.consume. By then the batch is back at the head of the queue, and
                // the retry waits for the next backoff delay.
                deliveryQueue.consume(this, 50)
            } catch (e: InterruptedException) {
                scheduleTask(this, requestSendingBackoffCounter.nextBackoff())
                return
            }

            requestSendingBackoffCounter.reset()
            lastRequestTime = System.currentTimeMillis()

            // After a good batch the next run comes 1000 ms later. That run skips the wait while
            // entries remain and the network is up, so a backlog drains at most 50 entries per
            // run.
            scheduleTask(this, 1000)
        }

        @Throws(Exception::class)
        override fun consume(entries: List<Entry>) {
            val entryJSONArray = Entry.toJSONArray(entries)
            // Returning normally here counts as success, so DeliveryQueue deletes the batch from
            // the table without sending anything.
            if (entryJSONArray.length() == 0) {
                return
            }

            val content = NTrackerNetworkRequest.makeRequestContent(entryJSONArray)
            GLog.d(TAG, "send event request: $content")

            sendRequest(NTrackerContext.instance.httpHeader().toMutableMap(), content)
        }
    }

    init {
        // Null arguments fail construction with NullPointerException, so the nullable properties
        // are non-null everywhere after init.
        if (appContext == null) {
            throw NullPointerException("context")
        }
        if (urlHost == null || urlPath == null) {
            throw NullPointerException("url")
        }
        if (networkClient == null) {
            throw NullPointerException("networkClient")
        }
        deliveryQueue = DeliveryQueue(appContext)
    }

    fun start() {
        try {
            // A non-null executor means an earlier start was not followed by stop, so a repeated
            // call does nothing.
            if (executor != null) {
                GLog.d(TAG, "delivery executor is not terminated")
                return
            }
            registerNetworkCallback()

            executor = Executors.newSingleThreadScheduledExecutor()
            // The first run is delayed 1000 ms. Any exception during setup is swallowed, and the
            // start message is logged either way.
            scheduleTask(DeliveryTask(), 1000L)
        } catch (ignore: Exception) {
        }
        GLog.d(TAG, "event delivery started!")
    }

    fun stop() {
        if (executor == null) {
            GLog.i(TAG, "event delivery is already closed")
            return
        }
        try {
            unregisterNetworkCallback()

            // shutdownNow interrupts the executor thread, which makes a waiting await throw
            // InterruptedException so run returns; pending scheduled runs are dropped.
            executor!!.shutdownNow()
            executor!!.awaitTermination(10, TimeUnit.MILLISECONDS)
        } catch (ignore: Exception) {
        } finally {
            // Cleared even if shutdown threw, so a later start can create a fresh executor and
            // DeliveryTask.
            executor = null
        }

        try {
            // Entries still in memory without a row are written to the table on a separate thread,
            // so stop does not wait for the database.
            Thread {
                deliveryQueue.flush()
            }.start()
        } catch (ignore: Exception) {
        }

        GLog.d(TAG, "event delivery stopped.")
    }

    fun offer(log: LogBase) {
        // The !! throws NullPointerException if serialize returns null. While the task is blocked
        // in await, a non-immediate log stays queued until an immediate log or a network-available
        // callback signals.
        deliveryQueue.offer(log.serialize()!!)
        if (log.immediate) {
            signal()
        }
    }

    private fun signal() {
        // No wakeup is sent while there is nothing to send or no network, because the waiting loop
        // would only block again.
        if (isEmptyQueues || !isNetworkAvailable) {
            return
        }
        try {
            lock.lockInterruptibly()
            try {
                nonEmptyCondition.signal()
            } finally {
                lock.unlock()
            }
        } catch (e: InterruptedException) {
        }
    }

    @Throws(InterruptedException::class)
    private fun await() {
        lock.lockInterruptibly()
        try {
            // Checked again under the lock, so a signal sent after the caller's check is not lost.
            if (isEmptyQueues || !isNetworkAvailable) {
                nonEmptyCondition.await()
            }
        } finally {
            lock.unlock()
        }
    }

    @Throws(Exception::class)
    private fun sendRequest(headerFields: MutableMap<String, String>, content: String) {
        if (TextUtils.isEmpty(content)) {
            throw IllegalArgumentException("content")
        }

        val networkRequest = NTrackerNetworkRequest(urlHost, urlPath, headerFields, content)
        networkRequest.deflate()

        val networkResponse = networkClient?.post(networkRequest)

        // A null response or a non-success status throws. DeliveryQueue.consume then puts the
        // batch back, and DeliveryTask backs off.
        if (networkResponse == null) {
            throw RuntimeException("networkResponse is null.")
        }

        if (networkResponse.isSuccess) {
            GLog.d(TAG, "sendRequest process success")
        } else {
            GLog.e(TAG, "sendRequest process failed : " + networkResponse.statusString)
            throw RuntimeException(networkResponse.statusString)
        }
    }

    private fun registerNetworkCallback() {
        GLog.d(TAG, "registerDefaultNetworkCallback")
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 24 the default network is watched; on older versions the callback covers any
        // network with a cellular or Wi-Fi transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(networkCallback)
        } else {
            cm.registerNetworkCallback(NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), networkCallback)
        }
    }

    private fun unregisterNetworkCallback() {
        GLog.d(TAG, "unregisterNetworkCallback")
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
    }

    private fun scheduleTask(command: Runnable?, delay: Long) {
        if (command == null) {
            return
        }
        // Once stop has run, scheduling does nothing, which ends the chain of self-rescheduled
        // tasks.
        if (executor == null || executor!!.isShutdown) {
            GLog.d(TAG, "scheduleTask : executor is shutdown.")
            return
        }

        try {
            executor!!.schedule(command, delay, TimeUnit.MILLISECONDS)
        } catch (ignore: Exception) {
        }
    }

    companion object {
        private const val TAG = "EventDelivery"
    }
}
