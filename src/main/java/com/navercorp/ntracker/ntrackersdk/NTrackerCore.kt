/*
 * Keeps one process-wide tracker that owns an event delivery, a heartbeat delivery and a
 * dispatcher, and exposes static entry points for setup, user data and event tracking. configure
 * must succeed first: it checks the service ID, initializes the shared NTrackerContext, builds the
 * instance and registers a lifecycle monitor that drives startSession and stopSession. Tracking
 * calls check sampling in NTrackerContext, build a log object, check its event name and pass it to
 * the dispatcher through offer. Calls made before configure succeeds send nothing. Session, ADID
 * and billing methods are synchronized on the companion with configure, so they don't interleave.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerEventLogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogAppOpen
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogConversionEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogCustomEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogIAB
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogPredefineEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSessionEnd
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSessionStart
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSetUserID
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.system.EventDelivery
import com.navercorp.ntracker.ntrackersdk.system.EventDispatcher
import com.navercorp.ntracker.ntrackersdk.system.HeartbeatDelivery
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.InstallReferrerUtil
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import java.util.UUID
import java.util.regex.Pattern
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Only configure builds this. The init block wires both deliveries to the same collector URL and
 * network client, with an empty path for events and "/heartbeat" for heartbeats, and the
 * dispatcher feeds eventDelivery.
 */
class NTrackerCore private constructor(private val appContext: Context, private val networkClient: NTrackerNetworkClient) {
    private val eventDelivery: EventDelivery
    private val heartbeatDelivery: HeartbeatDelivery
    private val eventDispatcher: EventDispatcher

    init {
        // The collector URL is read from NTrackerContext once, so configure must init the context
        // before constructing this class.
        val collectorUrl = NTrackerContext.getInstance().collectorUrl()
        GLog.always(TAG, "using collector $collectorUrl")

        eventDelivery = EventDelivery(appContext, collectorUrl, "", networkClient)
        GLog.i(TAG, "event delivery is started.")

        heartbeatDelivery = HeartbeatDelivery(appContext, collectorUrl, "/heartbeat", networkClient)
        GLog.i(TAG, "heartbeat delivery is started.")

        // The dispatcher needs a delivery to hand events to, so it is created after eventDelivery.
        eventDispatcher = EventDispatcher(appContext, eventDelivery)
        GLog.i(TAG, "event dispatcher is started.")
    }

    /**
     * Every event reaches the dispatcher through here, and any exception is logged and swallowed,
     * so a tracking failure never reaches the host app's call site.
     */
    internal fun offer(log: LogBase) {
        try {
            eventDispatcher.offer(log)
        } catch (e: Exception) {
            GLog.e(TAG, "failed to offer event to dispatcher.", e)
        }
    }

    companion object {
        private const val TAG = "NTrackerCore"
        private const val MAX_SERVICE_ID_LENGTH = 100
        private const val MAX_EVENT_NAME_LENGTH = 100
        /**
         * Becomes true once configure assigns sharedInstance, and false again if configure's try
         * block throws.
         */
        val isInitialized: Boolean
            get() = sharedInstance != null

        @JvmStatic
        fun enableDebugLog(enable: Boolean) {
            GLog.setDebug(enable)
        }

        @JvmStatic
        fun setAppName(appName: String) {
            NTrackerContext.appName = appName
        }

        /**
         * The ID is stored even when the SET_USER_ID log is not sampled; sampling only decides
         * whether a log is sent.
         */
        @JvmStatic
        fun setUserID(userID: String) {
            if (!isInitialized) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set userID")
                return
            }
            NTrackerContext.getInstance().userID = userID
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.SET_USER_ID)) {
                sharedInstance?.offer(NTrackerLogSetUserID(NTrackerContext.getInstance()))
            }
        }

        /**
         * Reuses the SET_USER_ID log type and log class, so a sampled call sends the same kind of
         * log as setUserID.
         */
        @JvmStatic
        fun setNidIdNo(idNo: String) {
            if (!isInitialized) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set NID ID No.")
                return
            }
            NTrackerContext.getInstance().setNidIdNo(idNo)
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.SET_USER_ID)) {
                sharedInstance?.offer(NTrackerLogSetUserID(NTrackerContext.getInstance()))
            }
        }

        /**
         * No log is sent here; the property is only kept in NTrackerContext.
         */
        @JvmStatic
        fun setUserProperty(name: String, value: String) {
            if (!isInitialized) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set User Property")
                return
            }
            NTrackerContext.getInstance().setUserProperty(name, value)
        }

        /**
         * Null context, null application context and a bad service ID all return with only a log
         * message. The default options collect IAB, ADID and Android ID, and a null networkClient
         * means an NTrackerHttpsURLConnectionClient.
         */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun configure(context: Context?,
                      serviceID: String?,
                      phase: NTrackerPhase = NTrackerPhase.RELEASE,
                      loggingOptions: Set<NTrackerLoggingOption> =
                              setOf(NTrackerLoggingOption.COLLECT_IAB, NTrackerLoggingOption.COLLECT_ADID,
                                      NTrackerLoggingOption.COLLECT_ANDROIDID),
                      networkClient: NTrackerNetworkClient? = null) {
            if (context == null) {
                GLog.e(TAG, "NTracker initialize fail. Context is null.")
                return
            }

            val appContext = context.applicationContext ?: return

            // This runs before the already-initialized check, so every configure call with a valid
            // context re-inits preferences, including repeated calls.
            SharedPreferenceManager.init(appContext)

            if (sharedInstance != null) {
                GLog.d(TAG, "NTracker is already initialized.")
                return
            }

            val buildType =
                    if (NTrackerContext.getInstance().isExternalBuild) "external" else "internal"
            GLog.always(TAG, "-- NTracker SDK ------------")
            GLog.always(TAG, "- version : " + NTrackerContext.sdkVersion + " (" + buildType + ")")
            GLog.always(TAG, "- projectID : " + (serviceID ?: "Service ID is empty."))
            GLog.always(TAG, "- phase : " + phase.getName())
            GLog.always(TAG, "- network : " + if (networkClient == null) "default" else "custom")
            GLog.always(TAG, "---------------------------")

            if (serviceID == null) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is null.")
                return
            }

            // The trim drops every character up to and including space, so "" and "   " both fail
            // here.
            if (serviceID.trim { it <= ' ' }.isEmpty()) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is invalid.")
                return
            }

            if (serviceID.isEmpty()) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is empty.")
                return
            }

            // Exactly 100 characters passes; 101 fails.
            if (serviceID.length > MAX_SERVICE_ID_LENGTH) {
                GLog.e(TAG, "NTracker initialize fail. Service ID exceeds " + MAX_SERVICE_ID_LENGTH + " characters.")
                return
            }

            try{
                // The context must be initialized before the constructor runs, because
                // NTrackerCore's init block reads the collector URL from it.
                NTrackerContext.getInstance().init(appContext, serviceID, loggingOptions, phase)
                sharedInstance = NTrackerCore(appContext, networkClient
                        ?: NTrackerHttpsURLConnectionClient())
                // Sessions start and stop as the host's activities come and go.
                (appContext as? Application)?.let { NTrackerAppLifecycleMonitor(it) }
                val instance = NTrackerContext.getInstance()
                // The open event waits until the app set ID update calls back. Internal builds
                // send an APP_OPEN log if sampled. External builds first fetch the install
                // referrer, then send app_first_open on the first open only, and app_open every
                // time, both with the referrer string or null.
                instance.updateAppSetID {
                    if (!NTrackerContext.getInstance().isExternalBuild) {
                        if (instance.isSamplingLog(NTrackerLogType.APP_OPEN)) {
                            sharedInstance?.offer(NTrackerLogAppOpen(instance))
                        }
                    } else {
                        InstallReferrerUtil.fetch(appContext, object : InstallReferrerUtil.InstallReferrerCallback {
                            override fun onReceiveReferrerInfo(referrerInfo: InstallReferrerUtil.InstallReferrerInfo?) {
                                val firstOpen = instance.deviceInfo.isFirstOpen()
                                if (firstOpen) {
                                    trackConversionEvent("app_first_open",
                                            installReferrer = referrerInfo?.referrer)
                                }
                                trackConversionEvent("app_open",
                                        installReferrer = referrerInfo?.referrer)
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                // Clearing sharedInstance keeps isInitialized false, so a later configure call can
                // try again.
                GLog.e(TAG, "NTracker initialization is failed. : ${e.message}")
                sharedInstance = null
            }
        }

        @JvmStatic
        val isSampledDevice: Boolean
            get() = NTrackerContext.getInstance().isSampledDevice()

        /**
         * Keyed by the InfoKey constants at the bottom of the companion; the device ID comes from
         * NTrackerContext as it is at read time.
         */
        @JvmStatic
        val SDKInfos: Map<String, Any>
            get() = mapOf(Pair(InfoKeyDeviceID, NTrackerContext.getInstance().deviceID),
                    Pair(InfoKeySDKVersion, NTrackerContext.sdkVersion))

        @JvmStatic
        fun setCookieProvider(provider: NTrackerCookieProvider) {
            if (!isInitialized) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set Cookie Provider")
                return
            }
            NTrackerContext.getInstance().setCookieProvider(provider)
        }

        val collectorUrls: List<String>
            get() = NTrackerContext.collectorUrls()

        val loggingOptions: Set<NTrackerLoggingOption>
            get() = NTrackerContext.getInstance().loggingOptions

        /**
         * Perf logs share the PREDEFINE_EVENT sampling rule, checked per name.
         */
        fun isSamplingPerfLog(name: String): Boolean {
            return NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.PREDEFINE_EVENT, name)
        }

        @JvmStatic
        @JvmOverloads
        fun trackEvent(name: String,
                       parameters: Map<String, Any?>,
                       tags: Map<String, String>? = null,
                       immediate: Boolean = true) {
            // Sampling is checked by name before the name is validated; an unsampled name is
            // dropped without any error log.
            if (!NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.CUSTOM_EVENT, name))
                return
            trackEvent(NTrackerLogCustomEvent(NTrackerContext.getInstance(),
                    immediate, name, parameters, tags))
        }

        @JvmStatic
        @JvmOverloads
        fun trackPredefineEvent(name: String, parameters: Map<String, Any?>, tags: Map<String, String>? = null, immediate: Boolean = true) {
            if (!NTrackerContext.getInstance()
                            .isSamplingLog(NTrackerLogType.PREDEFINE_EVENT, name)) return
            trackEvent(NTrackerLogPredefineEvent(NTrackerContext.getInstance(),
                    immediate, name, parameters, tags))
        }

        /**
         * The name is checked even when not initialized, so a bad name is always logged. A valid
         * one is offered only after configure has succeeded.
         */
        private fun trackEvent(log: NTrackerEventLogBase) {
            if (!isValidEventName(log.eventName)) return
            if (isInitialized) {
                sharedInstance?.offer(log)
            }
        }

        @JvmStatic
        fun trackConversionEvent(name: String,
                                 parameters: Map<String, Any?>? = null,
                                 referrer: String? = null,
                                 installReferrer: String? = null,
                                 immediate: Boolean = true) {
            // Conversion events use their own sampling type, checked per conversion name.
            if (!NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.CONVERSION_EVENT, name))
                return


            // Stored click-link data, if any, is attached to every conversion event as
            // attribution_info.
            val clickLinkData = SharedPreferenceManager.getClickLinkData()

            // Each call gets a fresh timestamp and a lowercase random UUID as evt_key.
            // listOfNotNull drops the attribution pair when the click-link data is null or empty,
            // so the map then has five entries.
            val alwaysParams = listOfNotNull<Pair<String, Any?>>(
                    Pair("evt_ts", System.currentTimeMillis()),
                    Pair("evt_key", UUID.randomUUID().toString().lowercase()),
                    Pair("evt_source", "ntracker"),
                    Pair("type", "custom.conversion"),
                    Pair("conv_type", name),
                    if (clickLinkData.isNullOrEmpty()) null else Pair("attribution_info", clickLinkData)
            )
                    .toMap()

            trackEvent(NTrackerLogConversionEvent(
                    nTrackerContext = NTrackerContext.getInstance(),
                    immediate = immediate,
                    eventName = name,
                    eventParam = parameters?.plus(alwaysParams)
                            ?: alwaysParams,
                    referrer = referrer,
                    installReferrer = installReferrer
            ))
        }

        /**
         * Sends app_first_adid once the ADID is known, then sets the flag so later calls skip it.
         * The lock stops the startSession thread and stopSession from both sending it.
         */
        @Synchronized
        internal fun checkADIDCollect() {
            if (SharedPreferenceManager.getAdidCollected() == false
                    && NTrackerContext.getInstance().adid.isNotEmpty()) {
                trackConversionEvent("app_first_adid")
                SharedPreferenceManager.setAdidCollected(true)
            }
        }

        /**
         * Accepts 1 to 100 characters of letters, digits, underscore, dot or hyphen.
         * "purchase.done-1" passes; "my event" fails on the space, and a 101-character name fails
         * on length.
         */
        private fun isValidEventName(eventName: String): Boolean {
            if (TextUtils.isEmpty(eventName) || eventName.length > MAX_EVENT_NAME_LENGTH) {
                GLog.e(TAG,
                        "log name length is too long or empty. (0~" + MAX_EVENT_NAME_LENGTH + ")")
                return false
            }

            // The pattern is compiled on every call.
            val p = Pattern.compile("^[a-zA-Z0-9_.-]*$")
            val m = p.matcher(eventName)

            if (!m.matches()) {
                GLog.e(TAG, "log name has invalid character. ($eventName)")
                return false
            }
            return true
        }

        /**
         * Called on activity start. It resets the session, starts event delivery and the
         * dispatcher, then branches on the build type. It does nothing before configure succeeds.
         */
        @Synchronized
        internal fun startSession(activityName: String = "") {
            GLog.i(TAG, "START NTracker : activity=$activityName")
            if (!isInitialized) {
                return
            }
            try {
                val instance = NTrackerContext.getInstance()
                // The reset comes first, so the SESSION_START log sent below carries the new
                // session.
                instance.resetSession()

                sharedInstance?.eventDelivery?.start()
                sharedInstance?.eventDispatcher?.start()

                if (!instance.isExternalBuild) {
                    instance.startTrackIAB()
                    if (instance.isSamplingLog(NTrackerLogType.SESSION_START)) {
                        sharedInstance?.offer(NTrackerLogSessionStart(instance))
                    }
                } else {
                    // The ADID lookup runs on its own thread. It continues after this synchronized
                    // method returns, and takes the lock again only for checkADIDCollect.
                    thread {
                        instance.updateADID()
                        checkADIDCollect()
                    }
                }

                // The heartbeat starts last, so it runs only if every earlier step succeeded. On
                // failure stopSession stops it again.
                sharedInstance?.heartbeatDelivery?.start()
            } catch (e: Exception) {
                GLog.e(TAG, "failed to start NTracker.", e)
                // A failed start is undone through stopSession, which stops the heartbeat. The
                // lock is reentrant, so this nested call on the same thread does not block.
                stopSession()
            }
            // This message is logged even after the failure path above.
            GLog.i(TAG, "NTracker is started.")
        }

        @Synchronized
        internal fun stopSession(activityName: String = "") {
            GLog.i(TAG, "STOP NTracker : activity=$activityName")
            try {
                val instance = NTrackerContext.getInstance()
                if (!instance.isExternalBuild) {
                    instance.stopTrackIAB()
                    if (instance.isSamplingLog(NTrackerLogType.SESSION_END)) {
                        sharedInstance?.offer(NTrackerLogSessionEnd(instance))
                    }
                } else {
                    // Checked again on stop, so an ADID that arrived after the start-time lookup
                    // still triggers the one-time event.
                    checkADIDCollect()
                }
                sharedInstance?.heartbeatDelivery?.stop()
            } catch (e: Exception) {
                GLog.e(TAG, "failed to stop NTracker. ", e)
            }
            GLog.i(TAG, "NTracker is stopped.")
        }

        /**
         * Before configure succeeds this does nothing.
         */
        @Synchronized
        internal fun checkInAppBilling() {
            if (isInitialized) {
                NTrackerContext.getInstance().checkIAB()
            }
        }

        /**
         * There is no isInitialized check; with no instance, the log is built but nothing is
         * offered.
         */
        @Synchronized
        internal fun trackIABEvent(purchase: JSONObject, skuDetail: JSONObject) {
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.IN_APP_PURCHASE)) {
                sharedInstance?.offer(NTrackerLogIAB(NTrackerContext.getInstance(), purchase, skuDetail))
            }
        }

        /**
         * Written only in configure, under the lock. Unsynchronized readers such as isInitialized
         * and trackEvent read it without taking that lock.
         */
        private var sharedInstance: NTrackerCore? = null

        /**
         * Keys of the SDKInfos map, constant so that Java and Kotlin callers can look the values
         * up.
         */
        const val InfoKeyDeviceID: String = "InfoKeyDeviceID"
        const val InfoKeySDKVersion: String = "InfoKeySDKVersion"
    }
}
