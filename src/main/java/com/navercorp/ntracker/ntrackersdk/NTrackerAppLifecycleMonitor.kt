/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, and registers itself with the Application as soon as it is constructed. The first start
 * opens an NTrackerCore session and the last stop closes it, both only once NTrackerCore reports
 * it is initialized. Every resume also triggers an in-app billing check.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.navercorp.ntracker.ntrackersdk.util.GLog

internal class NTrackerAppLifecycleMonitor(application: Application) : Application.ActivityLifecycleCallbacks {
    private var refCount = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // refCount is incremented even before initialization, so the count stays accurate; a
        // second activity starting while another is visible makes it 2 and opens no new session.
        if (++refCount == 1 && NTrackerCore.isInitialized) {
            val activityName = activity.javaClass.simpleName
            NTrackerCore.startSession(activityName)
            GLog.d(TAG, ">>>>> foreground")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (NTrackerCore.isInitialized) {
            NTrackerCore.checkInAppBilling()
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Going from 1 to 0 means no activity is visible any more, so the session is ended on the
        // main thread.
        if (--refCount == 0 && NTrackerCore.isInitialized) {
            runOnUiThread(Runnable {
                val activityName = activity.javaClass.simpleName
                NTrackerCore.stopSession(activityName)
                GLog.d(TAG, ">>>>> background")
            })
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    private fun runOnUiThread(runnable: Runnable) {
        // Off the main thread, the work is posted to the main looper; on the main thread, the
        // runnable runs immediately.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(runnable)
        } else {
            runnable.run()
        }
    }

    companion object {
        private val TAG = NTrackerAppLifecycleMonitor::class.java.simpleName
    }
}
