/*
 * Obtains the app's install referrer through InstallReferrerCallback and asks the install referrer
 * service only until a result has been stored. fetch checks that the referrer library class loads
 * and that a context exists. It then either replays the InstallReferrerInfo stored in
 * SharedPreferenceManager or opens a client connection in getInstallReferrer. A successful read is
 * saved before the callback receives it, so later fetch calls answer from storage, and every
 * failure path reports null instead of throwing.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

object InstallReferrerUtil {
    /**
     * Class name loaded by reflection in fetch to test whether the referrer library is present at
     * runtime.
     */
    private const val INSTALL_REFERRER_CLIENT =
        "com.android.installreferrer.api.InstallReferrerClient"

    internal const val TAG = "InstallReferrerUtil"

    /**
     * The callback may run before fetch returns (missing class, null context, cached result, setup
     * exception) or later from the client's listener. The cached branch can still pass null, since
     * getInstallReferrerInfo rejects an entry with an empty URL or non-positive timestamps.
     */
    fun fetch(appContext : Context?, callback: InstallReferrerCallback) {
        val classExists = try {
            Class.forName(INSTALL_REFERRER_CLIENT)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

        if (!classExists || appContext == null) {
            callback.onReceiveReferrerInfo(null)
            return
        }

        if (!SharedPreferenceManager.getInstallReferrerFetched()) {
            try {
                getInstallReferrer(appContext, callback)
            } catch (e: Exception) {
                Log.e(TAG, "Install referrer fetch fail.")
                e.printStackTrace()
                callback.onReceiveReferrerInfo(null)
            }
        } else {
            GLog.d(TAG, "install referrer already fetched")
            callback.onReceiveReferrerInfo(SharedPreferenceManager.getInstallReferrerInfo())
        }
    }

    private fun getInstallReferrer(appContext : Context, callback: InstallReferrerCallback) {
        val referrerClient = InstallReferrerClient.newBuilder(appContext).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        GLog.d(TAG, "InstallReferrerClient.InstallReferrerResponse.OK")

                        try {
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val url = response.installReferrer
                            val clickTime = response.referrerClickTimestampSeconds
                            val installTime = response.installBeginTimestampSeconds
                            val info = InstallReferrerInfo(url, clickTime, installTime)
                            // Stored before the callback so the fetch time is set and any later
                            // fetch takes the cached branch.
                            SharedPreferenceManager.setInstallReferrerInfo(info)

                            callback.onReceiveReferrerInfo(info)
                        } catch (e: RemoteException) {
                            GLog.e(TAG, "InstallReferrer. RemoteException.")
                            e.printStackTrace()
                            callback.onReceiveReferrerInfo(null)
                        }
                    }
                    // Nothing is stored here, so the next fetch asks the service again.
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        GLog.d(TAG, "InstallReferrerResponse.SERVICE_UNAVAILABLE")
                        callback.onReceiveReferrerInfo(null)
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        GLog.d(TAG, "InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                        // An empty record still stamps the fetch time: later fetch calls skip the
                        // service, and getInstallReferrerInfo returns null for it because the URL
                        // is empty and both times are 0.
                        SharedPreferenceManager.setInstallReferrerInfo(InstallReferrerInfo("", 0, 0))
                        callback.onReceiveReferrerInfo(null)
                    }
                    else -> callback.onReceiveReferrerInfo(null)
                }

                // Runs after every response code, closing the connection once the result has been
                // passed to the callback.
                try {
                    referrerClient.endConnection()
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                GLog.d(TAG, "onInstallReferrerServiceDisconnected")
                callback.onReceiveReferrerInfo(null)
            }
        })
    }

    data class InstallReferrerInfo(
        val referrer : String,
        val clickTimeStamp : Long,
        val installTimestamp : Long
    )

    interface InstallReferrerCallback {
        fun onReceiveReferrerInfo(referrerInfo : InstallReferrerInfo?)
    }
}
