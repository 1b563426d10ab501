/*
 * Holds the tracking state for the whole process in one shared instance. init records the context,
 * service ID, logging options and phase, then derives the device ID, sampling info and User-Agent,
 * and starts a session. Later calls fill in optional identifiers and user properties: the app set
 * ID, advertising ID, user ID and nid value. httpHeader and collectorUrl turn this state into
 * request headers and the target address. init must run first, because most members read lateinit
 * fields that only init sets.
 */
package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.appset.AppSet
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.model.NTrackerSamplingInfo
import com.navercorp.ntracker.ntrackersdk.util.AdvertisingIdUtil
import com.navercorp.ntracker.ntrackersdk.util.ClientIdUtils
import com.navercorp.ntracker.ntrackersdk.util.DeviceInfo
import com.navercorp.ntracker.ntrackersdk.util.GLog
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONObject

class NTrackerContext private constructor() {
    companion object {
        private const val TAG = "NTrackerContext"
        const val sdkVersion = "1.0.2"
        const val minLongValue = 2222222222L

        lateinit var appName: String
        private val isAppNameInitialized: Boolean get() = ::appName.isInitialized

        @JvmField
        val instance: NTrackerContext = NTrackerContext()

        fun getInstance(): NTrackerContext = instance

        /**
         * This is declared after instance because it reads instance.isExternalBuild. Companion
         * properties initialise from top to bottom, so placing it above instance would find
         * instance still null.
         */
        private val COLLECTOR_SERVER_ADDRESS_RELEASE: String = if (instance.isExternalBuild) "https://ext-collector.example/app/v1/" else "https://collector.example/app/v1/"

        private val COLLECTOR_SERVER_ADDRESS_DEBUG: String = if (instance.isExternalBuild) "https://ext-collector-stg.example/app/v1/" else "https://collector-stg.example/app/v1/"

        fun collectorUrls(): List<String> = listOf(COLLECTOR_SERVER_ADDRESS_DEBUG, COLLECTOR_SERVER_ADDRESS_RELEASE)
    }

    lateinit var appContext: Context
        private set

    lateinit var serviceID: String
        private set

    lateinit var loggingOptions: Set<NTrackerLoggingOption>
        private set

    lateinit var deviceInfo: DeviceInfo
        private set

    var phase: NTrackerPhase = NTrackerPhase.RELEASE
        private set
    var deviceID: String = ""
        private set

    var sessionId: String = ""
        private set

    var adid: String = ""
        private set

    var appSetID: String = ""
        private set

    var userID: String = ""
        @Synchronized set

    var nidIDNO: String = ""
        private set

    private val userProperty: MutableMap<String, String> = mutableMapOf()

    var userPropertyString: String = ""
        private set

    val isExternalBuild: Boolean = "ntrackerExt".contentEquals("ntrackerExt")

    /**
     * The default provider yields no cookie, so httpHeader leaves out the Cookie header until
     * setCookieProvider replaces it.
     */
    private var cookieProvider: NTrackerCookieProvider = object : NTrackerCookieProvider {
        override fun getCookie(): String? = null
    }

    /**
     * This is the wall-clock start of this object, and resetSession derives both halves of
     * sessionId from it.
     */
    private val instanceStartTime: Long = System.currentTimeMillis()
    /**
     * Read from the monotonic clock, so session timing is not shifted when the device's wall clock
     * changes.
     */
    var sessionStartElapsedRealTime: Long = SystemClock.elapsedRealtime()
        private set

    val contextCreateTime: Long = SystemClock.elapsedRealtime()

    @Throws(NoSuchAlgorithmException::class)
    fun init(
        appContext: Context?,
        serviceID: String,
        loggingOption: Set<NTrackerLoggingOption>,
        phase: NTrackerPhase
    ) {
        // On a null context init returns before setting any lateinit field. Later calls that read
        // appContext, loggingOptions or userAgent then throw UninitializedPropertyAccessException.
        if (appContext == null) {
            GLog.e(TAG, "App Context is NULL. NTracker Init Fail.")
            return
        }

        this.deviceInfo = DeviceInfo(appContext)
        this.appContext = appContext
        this.serviceID = serviceID
        this.loggingOptions = loggingOption
        this.phase = phase

        this.deviceID = ClientIdUtils.getClientId(appContext)
        // This must follow the deviceID assignment, because the sampling index is computed from
        // it.
        this.samplingInfo = NTrackerSamplingInfo(ClientIdUtils.getSamplingIndex(deviceID))

        val appName = if (isAppNameInitialized) appName else serviceID
        // For example, serviceID "NAVER_MAIN_APP" with appName never set gives "naverapp". Any
        // other serviceID without appName uses the serviceID itself, and a set appName always
        // wins.
        val serviceName = if (serviceID == "NAVER_MAIN_APP" && !isAppNameInitialized) "naverapp" else appName

        this.userAgent = "nApps (Android ${deviceInfo.platformVersion}; ${deviceInfo.model}; $serviceName; ${deviceInfo.appVersionName}) ntracker-sdk/${sdkVersion}"

        // The first session starts only after every field above is set.
        resetSession()
    }

    fun updateAppSetID(complete: () -> Unit) {
        try {
            // This probes for the AppSet class, so a build without that library falls to the catch
            // below instead of failing. Every path (success, failure, Play services unavailable,
            // class missing) ends in complete(), so callers can chain on it whatever the outcome.
            Class.forName("com.google.android.gms.appset.AppSet")
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
            ) {
                AppSet.getClient(appContext).appSetIdInfo.addOnSuccessListener {
                    appSetID = it.id
                    GLog.i(TAG, "appSetID is ${it.id} (scope: ${if (it.scope == 1) "APP" else "DEVELOPER"})")
                    complete()
                }.addOnFailureListener {
                    GLog.i(TAG, "appSetID update failed.")
                    complete()
                }
            } else {
                complete()
            }
        } catch (e: ClassNotFoundException) {
            complete()
        }
    }

    @Synchronized
    fun setNidIdNo(nidIDNO: String) {
        this.nidIDNO = nidIDNO
    }

    @Synchronized
    fun setCookieProvider(cookieProvider: NTrackerCookieProvider) {
        this.cookieProvider = cookieProvider
    }

    fun resetSession() {
        sessionStartElapsedRealTime = SystemClock.elapsedRealtime()
        // The start time in whole seconds, in base 32, is followed by the seconds elapsed since
        // that start. The elapsed part is capped at 0x1ffffff, the largest five-digit base-32
        // value, and left-padded to five digits. For example, a reset 100 s after start appends
        // "00034" (3×32+4).
        sessionId = (instanceStartTime / 1000).toString(32) + min(abs((System.currentTimeMillis() - instanceStartTime) / 1000), 0x1ffffffL).toString(32).padStart(5, '0')
    }

    fun updateADID() {
        // On the main thread this only logs an error and leaves adid unchanged. A null lookup
        // result stores an empty string.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            GLog.e(TAG, "'UpdateADID' Must be called from Worker Thread!!")
        } else if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_ADID)) {
            adid = AdvertisingIdUtil.getAdvertisingInfo(appContext)?.id ?: ""
            GLog.d(TAG, "ADID is $adid")
        }
    }

    fun startTrackIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {

        }
    }

    fun stopTrackIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {

        }
    }

    fun checkIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {

        }
    }

    @Synchronized
    fun setUserProperty(name: String, value: String) {
        // A blank value deletes the key, so passing "" or only spaces clears a property.
        if (value.isBlank()) {
            userProperty.remove(name)
        } else {
            userProperty[name] = value
        }

        try {
            // The whole map is re-serialised on each change so the string matches the map. On a
            // serialisation error the string becomes empty rather than stale.
            userPropertyString = JSONObject(userProperty).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            userPropertyString = ""
        }
    }

    private lateinit var samplingInfo: NTrackerSamplingInfo

    fun isSamplingLog(type: NTrackerLogType, eventName: String? = null): Boolean {
        // This returns false before init instead of throwing, because the isInitialized check
        // short-circuits.
        return this::samplingInfo.isInitialized && samplingInfo.checkSendLog(type, eventName)
    }

    fun isSampledDevice(): Boolean {
        // Unlike isSamplingLog this has no isInitialized guard, so init must have run first.
        return samplingInfo.isSampleDevice
    }

    private val HTTP_HEADER_CONNECTION = "Connection"
    private val HTTP_HEADER_COOKIE = "Cookie"
    private val HTTP_HEADER_USERAGENT = "User-Agent"

    private lateinit var userAgent: String

    fun httpHeader(): Map<String, String> {
        val cookie = cookieProvider.getCookie()
        // Connection and User-Agent are always present. listOfNotNull drops the Cookie entry when
        // the provider returns null.
        return listOfNotNull(
            HTTP_HEADER_CONNECTION to "close",
            HTTP_HEADER_USERAGENT to this.userAgent,
            cookie?.let { HTTP_HEADER_COOKIE to it }
        ).toMap()
    }

    fun collectorUrl(): String =
        when (phase) {
            NTrackerPhase.DEBUG -> COLLECTOR_SERVER_ADDRESS_DEBUG
            NTrackerPhase.RELEASE -> COLLECTOR_SERVER_ADDRESS_RELEASE
        }.let {
            // The serviceID is appended straight after the base, which ends in a slash. For
            // example, phase DEBUG with serviceID "abc" gives the staging base followed by "abc".
            // Before init, the bare release base is returned.
            if (this::serviceID.isInitialized) "$it$serviceID" else it
        }
}
