/*
 * Turns a completed in-app purchase into an InAppPurchase report for the caller's callback. Both
 * entry points wrap the raw purchase string in PurchaseData and pass it to startPurchase, which
 * asks BillingConnector for product details and matches them by SKU. The matching detail becomes a
 * one-item purchase, with its price scaled from micro-units and an optional Currency.
 */
package com.kakao.ad.billing

import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Product
import com.kakao.ad.log.Logger
import com.kakao.ad.report.ErrorReporter
import java.util.Currency

internal object PurchaseHandler {

    fun onPurchaseResult(context: Context, resultData: Intent, callback: (InAppPurchase) -> Unit) {
        val purchaseDataStr = resultData.getStringExtra("INAPP_PURCHASE_DATA")
        // A null or empty extra ends the call here, so the callback is never invoked for this
        // result.
        if (purchaseDataStr.isNullOrEmpty()) {
            Logger.log("Purchase data is empty")
            return
        }
        startPurchase(context, PurchaseData(purchaseDataStr), callback)
    }

    fun processPurchaseData(context: Context, purchaseData: String, callback: (InAppPurchase) -> Unit) {
        val data = PurchaseData(purchaseData)
        startPurchase(context, data, callback)
    }

    private fun startPurchase(context: Context, purchaseData: PurchaseData, callback: (InAppPurchase) -> Unit) {
        val skuId = purchaseData.skuId
        // An empty SKU cannot match any product detail, so the lookup is skipped.
        if (skuId.isEmpty()) {
            Logger.log("Sku ID is empty :: $purchaseData")
            return
        }
        // The callback fires at most once, and only if a fetched detail's productId equals the
        // SKU; otherwise nothing is reported.
        BillingConnector.fetchSkuDetails(context) { details: List<PurchaseDetail> ->
            details.firstOrNull { it.productId == skuId }?.let { callback(buildPurchase(it)) }
        }
    }

    private fun buildPurchase(detail: PurchaseDetail): InAppPurchase {
        return InAppPurchase().apply {
            // Always one unit; for example, priceMicros 1990000 gives a total_price of 1.99.
            total_quantity = 1
            // the price is given in micro-units
            total_price = detail.priceMicros.toDouble() / 1000000

            currency =
                if (detail.currencyCode.isNotEmpty()) parseCurrency(detail.currencyCode) else null

            products = arrayListOf(Product().apply {
                id = detail.productId
                name = detail.productName
                quantity = 1
                // total_price was assigned just above, so the non-null assertion holds, and the
                // single product carries the whole purchase price.
                price = total_price!!
            })
        }
    }

    private fun parseCurrency(currencyCode: String): Currency? {
        // Currency.getInstance throws for codes it does not recognise; the failure is logged and
        // reported and null is returned, so the purchase is still built without a currency.
        return try {
            Currency.getInstance(currencyCode)
        } catch (e: Exception) {
            "Failed to convert to the \"Currency\"".also {
                Logger.log(it, e)
                ErrorReporter.instance().recordError(RuntimeException(it, e))
            }
            null
        }
    }
}
