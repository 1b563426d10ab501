package com.kakao.ad.common.json

import java.util.Currency

/**
 * A reported in-app purchase: its totals, currency and products.
 */
data class InAppPurchase(
    var total_quantity: Int? = null,
    var total_price: Double? = null,
    var currency: Currency? = null,
    var products: List<Product>? = null
)
