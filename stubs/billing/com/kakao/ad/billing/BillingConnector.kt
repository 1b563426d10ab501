package com.kakao.ad.billing

import android.content.Context

/**
 * Stand-in for Google Play's billing service, which is not served here and is not rebuilt.
 * It answers no SKU details, as for a user who has bought nothing; only a test's own call to
 * setSkuDetails gives it some.
 */
internal object BillingConnector {
    private var skuDetails: List<PurchaseDetail> = emptyList()

    fun setSkuDetails(details: List<PurchaseDetail>) {
        skuDetails = details
    }

    fun fetchSkuDetails(context: Context, callback: (List<PurchaseDetail>) -> Unit) {
        callback(skuDetails)
    }
}
