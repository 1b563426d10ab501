/*
 * Keeps the SDK's persistent state in one private SharedPreferences file: sampling info,
 * first-open time, ad click IDs, the cached install referrer and an ADID-collected flag. init must
 * run before any other method, because every accessor reads the lateinit sharedPreferences. Click
 * IDs come from gfa_click_id and sa_click_id query parameters, taken from either a deep-link Uri
 * or the install referrer string, and getClickLinkData returns them as a map.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Patterns

object SharedPreferenceManager {
    private const val TAG = "SharedPreferenceManager"

    private const val NTRACKER_SHAREDPREFERENCE_NAME = "NTracker_SharedPreference"

    private const val KEY_FIRST_OPEN_TIME = "NTracker_FirstOpenTime"

    private const val KEY_GFA_CLICK_ID = "NTracker_GFA_Click_ID"
    private const val KEY_SA_CLICK_ID = "NTracker_SA_Click_ID"

    private const val KEY_INSTALLREFERRER_CLICK_TIME = "NTracker_InstallReferrer_Click_Time"
    private const val KEY_INSTALLREFERRER_INSTALL_TIME = "NTracker_InstallReferrer_Install_Time"
    private const val KEY_INSTALLREFERRER_URL = "NTracker_InstallReferrer_URL"
    private const val KEY_INSTALLREFERRER_FETCH_TIME = "NTracker_InstallReferrer_FetchTime"

    private const val KEY_ADID_COLLECTED = "NTracker_ADID_Collected"

    private const val KEY_SAMPLING_INFO = "NTracker_SamplingInfo"

    private const val PREF_MODE = Context.MODE_PRIVATE

    private const val PARAM_KEY_GFA_CLICK_ID = "gfa_click_id"
    private const val PARAM_KEY_SA_CLICK_ID = "sa_click_id"


    private lateinit var sharedPreferences : SharedPreferences

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(NTRACKER_SHAREDPREFERENCE_NAME, PREF_MODE)
    }

    /**
     * Takes a lambda, so it does not clash with the member edit(), and the call inside resolves to
     * that member. Writes use commit, which saves synchronously, and its result is ignored.
     */
    private inline fun SharedPreferences.edit(operation : SharedPreferences.Editor.() -> Unit) {
        val editor = edit()
        operation(editor)
        editor.commit()
    }

    fun getSamplingInfo() : String {
        return sharedPreferences.getString(KEY_SAMPLING_INFO, "") ?: ""
    }

    fun setSamplingInfo(samplingInfo : String) {
        sharedPreferences.edit {
            putString(KEY_SAMPLING_INFO, samplingInfo)
        }
    }

    /**
     * Returns true only while no first-open time is stored and writes the current time on that
     * call, so the next call returns false.
     */
    fun isFirstOpen() : Boolean {
        val firstOpenTime = sharedPreferences.getLong(KEY_FIRST_OPEN_TIME, 0)
        val isFirst = firstOpenTime <= 0

        if (isFirst) {
            sharedPreferences.edit {
                putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())
            }
        }

        return isFirst
    }

    /**
     * Only parameters present in the URI are written, so an absent one keeps its earlier value. A
     * present but empty one stores an empty string, which getClickLinkData later skips. Errors,
     * such as getQueryParameter on an opaque URI, are logged and not rethrown.
     */
    fun updateClickLinkInfo(uri: Uri) {
        try {
            uri.getQueryParameter(PARAM_KEY_GFA_CLICK_ID)?.let { value ->
                GLog.d(TAG, "update gfa_click_id : ${value}")
                sharedPreferences.edit {
                    putString(KEY_GFA_CLICK_ID, value)
                }
            }

            uri.getQueryParameter(PARAM_KEY_SA_CLICK_ID)?.let { value ->
                GLog.d(TAG, "update sa_click_id : ${value}")
                sharedPreferences.edit {
                    putString(KEY_SA_CLICK_ID, value)
                }
            }
        } catch (e: Exception) {
            GLog.e(TAG, uri.toString())
            e.localizedMessage?.let {
                GLog.e(TAG, it)
            }
        }
    }

    fun getClickLinkData(): Map<String, Any>? {
        val gfaClickID = sharedPreferences.getString(KEY_GFA_CLICK_ID, null)
        val saClickID = sharedPreferences.getString(KEY_SA_CLICK_ID, null)

        val gfaClickIDPair = gfaClickID?.takeIf {
            it.isNotEmpty()
        }?.let {
            PARAM_KEY_GFA_CLICK_ID to it
        }

        val saClickIDPair = saClickID?.takeIf {
            it.isNotEmpty()
        }?.let {
            PARAM_KEY_SA_CLICK_ID to it
        }

        // Example: a stored gfa ID "abc" with no sa ID gives {gfa_click_id=abc}, and with both
        // missing or empty the result is null rather than an empty map.
        if (gfaClickIDPair == null && saClickIDPair == null) return null

        return listOfNotNull(gfaClickIDPair, saClickIDPair).toMap()
    }

    fun getInstallReferrerFetched() : Boolean {
        val fetchTime = sharedPreferences.getLong(KEY_INSTALLREFERRER_FETCH_TIME, 0)

        // Set only by setInstallReferrerInfo with a non-null argument, so it stays false until a
        // referrer result or an empty record has been saved.
        return fetchTime > 0
    }

    fun getInstallReferrerInfo() : InstallReferrerUtil.InstallReferrerInfo? {
        val url = sharedPreferences.getString(KEY_INSTALLREFERRER_URL, "") ?: ""
        val clickTime = sharedPreferences.getLong(KEY_INSTALLREFERRER_CLICK_TIME, 0)
        val installTime = sharedPreferences.getLong(KEY_INSTALLREFERRER_INSTALL_TIME, 0)

        // All three values must be set and positive, so the empty record saved for
        // FEATURE_NOT_SUPPORTED reads back as null.
        return if (url.isNotEmpty() && clickTime > 0 && installTime > 0) {
            InstallReferrerUtil.InstallReferrerInfo(
                url, clickTime, installTime
            )
        } else {
            null
        }
    }

    fun setInstallReferrerInfo(installReferrerInfo: InstallReferrerUtil.InstallReferrerInfo?) {
        GLog.d(TAG, "update install referrer. (${installReferrerInfo})")

        // With a null argument the editor commits no changes and the fetch time stays unset.
        sharedPreferences.edit {
            if (installReferrerInfo != null) {
                putLong(KEY_INSTALLREFERRER_FETCH_TIME, System.currentTimeMillis())
                putString(KEY_INSTALLREFERRER_URL, installReferrerInfo.referrer)
                putLong(KEY_INSTALLREFERRER_CLICK_TIME, installReferrerInfo.clickTimeStamp)
                putLong(KEY_INSTALLREFERRER_INSTALL_TIME, installReferrerInfo.installTimestamp)
            }
        }

        installReferrerInfo?.referrer?.let {
            // A plain substring test on the raw referrer. For example,
            // "utm_source=x&gfa_click_id=abc" passes, is not a web URL, gains a leading '?' and is
            // parsed as a query whose gfa_click_id is abc.
            if (it.contains(PARAM_KEY_GFA_CLICK_ID) || it.contains(PARAM_KEY_SA_CLICK_ID)) {
                // Percent-encoding colons keeps Uri.parse from reading text before a colon as a
                // scheme, which would make the URI opaque and its query unreadable.
                val installReferrerUrl = it.replace(":", "%3A")
                val uri: Uri = if (Patterns.WEB_URL.matcher(installReferrerUrl).matches()) {
                    Uri.parse(installReferrerUrl)
                } else if (!installReferrerUrl.startsWith('?')) {
                    Uri.parse("?${installReferrerUrl}")
                } else {
                    Uri.parse(installReferrerUrl)
                }
                updateClickLinkInfo(uri)
            }
        }
    }

    fun getAdidCollected() : Boolean {
        return sharedPreferences.getBoolean(KEY_ADID_COLLECTED, false)
    }

    fun setAdidCollected(collected : Boolean) {
        sharedPreferences.edit {
            putBoolean(KEY_ADID_COLLECTED, collected)
        }
    }
}
