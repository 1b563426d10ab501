/*
 * Reads the device advertising id and limit-ad-tracking flag by binding to the Google Play
 * services identifier service and speaking its binder protocol by hand. getAdvertisingInfo checks
 * that it is off the main thread and that the Play Store package is installed. It then binds with
 * an AdvertisingConnection, waits for its binder and queries it through AdvertisingInterface
 * before unbinding. Failures while binding or querying give null; only a main-thread call throws.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import java.util.concurrent.LinkedBlockingQueue

object AdvertisingIdUtil {
    private const val TAG = "AdvertisingIdUtil"
    private const val GOOGLE_GMS_PACKAGE = "com.google.android.gms"
    private const val GOOGLE_GMS_INTENT = "com.google.android.gms.ads.identifier.service.START"
    private const val GOOGLE_GMS_AD_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"

    class AdvertisingInfo(val id: String, val limitAdTrackingEnabled: Boolean)

    /**
     * Returns null for a null context, a missing Play Store package, a failed bind, or any
     * exception raised while querying.
     */
    @Throws(IllegalStateException::class)
    fun getAdvertisingInfo(context: Context?): AdvertisingInfo? {
        if (context == null) {
            return null
        }

        // Cannot be called from the main thread
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // connection.binder blocks until onServiceConnected delivers the binder, and Android
            // delivers that callback on the main thread, so waiting there could never finish.
            throw IllegalStateException("Cannot be called from the main thread")
        }

        try {
            // Verify that Google Play is installed
            context.packageManager.getPackageInfo(GOOGLE_PLAY_PACKAGE, 0)
        } catch (e: Exception) {
            GLog.e(TAG, "$GOOGLE_PLAY_PACKAGE is not exist. ${e.message}")
            return null
        }

        val connection = AdvertisingConnection()
        val intent = Intent(GOOGLE_GMS_INTENT)
        intent.setPackage(GOOGLE_GMS_PACKAGE)
        try {
            // When bindService returns false the method falls through to the final null; when it
            // succeeds, the finally block unbinds whether or not the queries throw.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // Blocks here until the service connects and its binder is queued.
                    val adInterface = AdvertisingInterface(connection.binder)
                    val id = if(adInterface.id == "00000000-0000-0000-0000-000000000000") "" else {
                        adInterface.id
                    }
                    return AdvertisingInfo(
                        id ,
                        adInterface.isLimitAdTrackingEnabled())
                } finally {
                    context.unbindService(connection)
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }

    private class AdvertisingConnection: ServiceConnection {
        /**
         * Capacity 1 hands the single binder from the connection callback to the caller waiting in
         * binder.
         */
        private val queue = LinkedBlockingQueue<IBinder>(1)
        internal var retrieved = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                this.queue.put(service)
            } catch (e: InterruptedException) {
                // Ignore
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {}

        /**
         * Can be read only once: a second read throws IllegalStateException, while the first
         * blocks in take until the connection delivers.
         */
        val binder: IBinder
            @Throws(InterruptedException::class)
            get() {
                if (this.retrieved) {
                    throw IllegalStateException()
                }
                this.retrieved = true
                return this.queue.take()
            }
    }

    private class AdvertisingInterface(private val binder: IBinder) : IInterface {
        override fun asBinder(): IBinder {
            return binder
        }

        @get:Throws(RemoteException::class)
        val id: String
            get() {
                // Sends transaction 1 carrying only the interface token and reads the reply
                // string; readException rethrows any error the service wrote into the reply.
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(GOOGLE_GMS_AD_INTERFACE)
                    binder.transact(1, data, reply, 0)
                    reply.readException()
                    return reply.readString().toString()
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle()
                    data.recycle()
                }
            }

        @Throws(RemoteException::class)
        fun isLimitAdTrackingEnabled(): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(GOOGLE_GMS_AD_INTERFACE)
                data.writeInt(1)
                // The reply holds an int, and any non-zero value is read as true.
                binder.transact(2, data, reply, 0)
                reply.readException()
                return 0 != reply.readInt()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
}
