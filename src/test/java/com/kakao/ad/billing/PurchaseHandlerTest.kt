/*
 * Checks how PurchaseHandler turns purchase JSON into InAppPurchase reports, using product details
 * seeded into BillingConnector. Reports come through the callback into a shared list. The SDK's
 * messages are read back from ShadowLog under Logger's tag. tearDown clears the seeded details so
 * that products do not carry over from one test to the next.
 */
package com.kakao.ad.billing

import android.content.Intent
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Product
import java.util.Currency
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PurchaseHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val reported = ArrayList<InAppPurchase>()

    @After
    fun tearDown() {
        BillingConnector.setSkuDetails(emptyList())
    }

    /**
     * Puts the JSON under the extra name that a purchase result intent uses.
     */
    private fun purchaseIntent(json: String?) = Intent().putExtra("INAPP_PURCHASE_DATA", json)

    private fun logs() = ShadowLog.getLogsForTag("KakaoAdSDK").map { it.msg }

    @Test
    fun purchaseOfAKnownProductIsReported() {
        BillingConnector.setSkuDetails(listOf(PurchaseDetail("other", 1000000, "USD", "Other"),
            PurchaseDetail("gem_pack", 1990000, "USD", "Gem pack")))
        // Both entry points, the result intent and the raw data, are expected to produce the same
        // report.
        PurchaseHandler.onPurchaseResult(context, purchaseIntent("""{"productId":"gem_pack"}""")) { reported.add(it) }
        PurchaseHandler.processPurchaseData(context, """{"orderId":"o-1","productId":"gem_pack"}""") { reported.add(it) }

        // 1,990,000 micros is 1.99 of the currency. With one unit, the total equals the product
        // price, and only the matching product appears, not "other".
        val expected = InAppPurchase(1, 1.99, Currency.getInstance("USD"), listOf(Product("gem_pack", "Gem pack", 1, 1.99)))
        assertEquals(listOf(expected, expected), reported)
    }

    @Test
    fun missingDataOrProductReportsNothing() {
        BillingConnector.setSkuDetails(listOf(PurchaseDetail("gem_pack", 1990000, "USD", "Gem pack")))
        PurchaseHandler.onPurchaseResult(context, Intent()) { reported.add(it) }
        PurchaseHandler.onPurchaseResult(context, purchaseIntent("")) { reported.add(it) }
        PurchaseHandler.processPurchaseData(context, """{"orderId":"o-2"}""") { reported.add(it) }
        PurchaseHandler.processPurchaseData(context, "not json") { reported.add(it) }
        PurchaseHandler.processPurchaseData(context, """{"productId":"unknown"}""") { reported.add(it) }

        assertTrue(reported.isEmpty())
        // The intent without the extra and the empty string log empty data. The JSON without a
        // productId and the unparsable text both give an empty skuId through PurchaseData. The
        // unknown product is not reported either.
        assertEquals(2, logs().count { it == "Purchase data is empty" })
        assertEquals(2, logs().count { it.startsWith("Sku ID is empty :: ") })
    }

    @Test
    fun unknownCurrencyIsLeftOutAndRecorded() {
        // java.util.Currency does not know this code, yet the report still goes out with a null
        // currency, and 500,000 micros becomes 0.5.
        BillingConnector.setSkuDetails(listOf(PurchaseDetail("gem_pack", 500000, "XYZ1", "Gem pack")))
        PurchaseHandler.processPurchaseData(context, """{"productId":"gem_pack"}""") { reported.add(it) }

        assertNull(reported.single().currency)
        assertEquals(0.5, reported.single().total_price!!, 0.0)
        // The currency failure reaches the log through ErrorReporter, whose messages start with
        // "Error recorded :: ".
        assertTrue(logs().any { it.startsWith("Error recorded :: Failed to convert") })
    }
}
