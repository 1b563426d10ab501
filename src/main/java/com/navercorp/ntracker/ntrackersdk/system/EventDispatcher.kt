/*
 * Hands logs from callers to one background thread, which forwards each log to EventDelivery and
 * does a one-time ADID update on the way. offer puts logs into a bounded channel. DispatcherTask
 * takes them in arrival order until its thread is interrupted.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context

import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogAppOpen
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogConversionEvent
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.util.GLog

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventDispatcher(private val appContext : Context?,
                      private val eventDelivery: EventDelivery?) {
    /**
     * Holds at most 256 logs; ArrayBlockingQueue.offer returns false when the queue is full, so
     * further logs are dropped and the caller is not blocked.
     */
    private val logChannel: BlockingQueue<LogBase> = ArrayBlockingQueue(256)
    private var executor: ExecutorService? = null
    /**
     * Read and written only on the dispatcher thread, through dispatch.
     */
    private var adidUpdated: Boolean = false

    init {
        if (appContext == null) {
            throw NullPointerException("context")
        }
        if (eventDelivery == null) {
            throw NullPointerException("deliveryQueue")
        }
    }

    inner class DispatcherTask : Runnable {
        override fun run() {
            GLog.d(TAG, ">>>>>>>> start dispatcher task <<<<<<<<")

            // take blocks while the channel is empty; an interrupt during take or between logs
            // ends the loop.
            while (!Thread.interrupted()) {
                try {
                    dispatch(logChannel.take())
                } catch (ie: InterruptedException) {
                    GLog.d(TAG, "dispatcher task thread interrupted")
                    break
                }
            }
            GLog.d(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<")
        }
    }

    fun start() {
        try {
            if (executor != null) {
                GLog.d(TAG, "dispatcher executor is not terminated")
                return
            }
            executor = Executors.newSingleThreadExecutor()
            executor!!.execute(DispatcherTask())
        } catch (e : Exception) {}
        GLog.d(TAG, "event dispatcher started!")
    }

    fun offer(log: LogBase) {
        logChannel.offer(log)
    }

    private fun dispatch(log: LogBase) {
        if (!adidUpdated) {
            // Only the first NTrackerLogAppOpen or NTrackerLogConversionEvent triggers updateADID;
            // later logs skip it.
            if (log is NTrackerLogAppOpen || log is NTrackerLogConversionEvent) {
                NTrackerContext.instance.updateADID()
                adidUpdated = true
            }
        }

        eventDelivery?.offer(log)
    }

    companion object {
        private const val TAG = "EventDispatcher"
    }
}
