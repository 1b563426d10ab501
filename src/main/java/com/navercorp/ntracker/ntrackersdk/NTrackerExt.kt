package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.net.Uri
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager

/**
 * Static entry points for Java and Kotlin callers; every call forwards to NTrackerCore.
 */
class NTrackerExt {
    companion object {
        private const val TAG = "NTrackerExt"

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun configure(context: Context?, serviceID: String?, phase: NTrackerPhase = NTrackerPhase.RELEASE) {
            // This entry point always turns on both ADID and Android ID collection, and always
            // passes null as the last argument.
            NTrackerCore.configure(context, serviceID, phase, setOf(NTrackerLoggingOption.COLLECT_ADID, NTrackerLoggingOption.COLLECT_ANDROIDID), null)
        }

        @JvmStatic
        @Synchronized
        fun enableDebugLog(enable: Boolean) {
            NTrackerCore.enableDebugLog(enable)
        }

        /**
         * Call to record a conversion event with an optional value and items.
         *
         * This function logs a conversion event with an optional value and a list of conversion items.
         *
         * @param name The name of the conversion event (NTrackerConversionEvent enum value).
         * @param value The optional value associated with the conversion event. (default: null)
         * @param items An optional array of NTrackerConversionItem objects representing the items involved in the conversion. (default: null)
         *
         * @see [NTrackerConversionEvent]
         * @see [NTrackerConversionItem]
         */
        @JvmStatic
        @JvmOverloads
        fun trackConversionEvent(name: NTrackerConversionEvent, value: Number? = null, items: Array<NTrackerConversionItem>? = null) {
            var validValue: Number? = value

            // Values that JSON can't represent (NaN or infinite) are replaced with 0.
            if (value != null
                && (value.toDouble().isNaN() || value.toDouble().isInfinite())) {
                validValue = 0
            }

            var conversionInfo: Map<String, Any>? = null

            if (items != null) {
                // Totals cover every item: quantities 2 and 3 give total_quantity 5. An empty
                // array still sends an empty items list and zero totals.
                val sumQuantities = items.map { it.quantity }.sum()
                val payAmount = items.map { it.payAmount }.sum()
                conversionInfo = mapOf(
                    "total_quantity" to sumQuantities,
                    "total_pay_amount" to payAmount
                )
            }

            // listOfNotNull drops absent parts, so a key is left out rather than sent as null.
            // With no value and no items, the param map is empty.
            val param = listOfNotNull(
                validValue?.let { "conv_value" to it },
                items?.let { "items" to it.map { item -> item.toMap() } },
                conversionInfo?.let { "conversion_info" to it }).toMap()

            NTrackerCore.trackConversionEvent(name.eventName, param)
        }

        /**
         * Records a conversion event with the specified conversion items and no value.
         *
         * @param name The name of the conversion event.
         * @param items The optional array of NTrackerConversionItem objects representing the conversion items.
         */
        @JvmStatic
        fun trackConversionEvent(name: NTrackerConversionEvent, items: Array<NTrackerConversionItem>?) {
            // @JvmOverloads on the main overload cannot skip value, so this overload gives Java
            // callers the (name, items) form.
            trackConversionEvent(name, null, items)
        }

        /**
         * Records the purchase conversion event with the specified conversion items.
         *
         * @param items The array of NTrackerConversionItem objects representing the conversion items.
         *
         * @see [NTrackerConversionItem]
         */
        @JvmStatic
        fun trackPurchaseEvent(items: Array<NTrackerConversionItem>) {
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, null, items)
        }

        /**
         * Records the purchase conversion event with the specified conversion value and optional conversion items.
         *
         * @param value The conversion value.
         * @param items The optional array of NTrackerConversionItem objects representing the conversion items. (default: null)
         *
         * @see [NTrackerConversionItem]
         */
        @JvmStatic
        @JvmOverloads
        fun trackPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, value, items)
        }

        /**
         * Records an in-app purchase conversion event with the specified conversion items.
         *
         * @param items The array of NTrackerConversionItem objects representing the conversion items.
         *
         * @see [NTrackerConversionItem]
         */
        @JvmStatic
        fun trackInAppPurchaseEvent(items: Array<NTrackerConversionItem>) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, null, items)
        }

        /**
         * Records an in-app purchase conversion event with the specified conversion value and optional conversion items.
         *
         * @param value The conversion value.
         * @param items The optional array of NTrackerConversionItem objects representing the conversion items. (default: null)
         *
         * @see [NTrackerConversionItem]
         */
        @JvmStatic
        @JvmOverloads
        fun trackInAppPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, value, items)
        }

        /**
         * Sets the inflow URI for tracking purposes.
         *
         * @param uri The inflow URI.
         */
        @JvmStatic
        fun setInflow(uri: Uri?) {
            // A null URI does nothing and logs nothing.
            if (uri == null) return

            // Before initialization nothing is stored or sent, and the call is not queued for
            // later.
            if (NTrackerCore.isInitialized) {
                GLog.d(TAG, "setInflow API called successfully. (inflow uri - [$uri])")

                SharedPreferenceManager.updateClickLinkInfo(uri)
                // app_open is sent with no params, and the full URI string is the third argument.
                NTrackerCore.trackConversionEvent("app_open", null, uri.toString())
            } else {
                GLog.e(TAG, "NTracker SDK is not initialized.")
            }
        }
    }
}

/**
 * Whole amounts add up as a Long and any others as a Double, so 1000 + 2000 stays 3000.
 */
private fun Iterable<Number>.sum(): Number =
    if (all { it is Int || it is Long || it is Short || it is Byte }) sumOf { it.toLong() } else sumOf { it.toDouble() }
