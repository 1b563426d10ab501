package com.kakao.ad.billing

import org.json.JSONObject

/**
 * The purchase JSON that Google Play returns. skuId is its productId, "" when absent or unparsable.
 */
internal class PurchaseData(private val json: String) {
    val skuId: String = try {
        JSONObject(json).optString("productId")
    } catch (e: Exception) {
        ""
    }

    override fun toString(): String = "PurchaseData($json)"
}
