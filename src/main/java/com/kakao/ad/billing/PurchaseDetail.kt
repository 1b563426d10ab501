package com.kakao.ad.billing

/**
 * A product's details from Google Play; priceMicros is the price in millionths of the currency.
 */
internal data class PurchaseDetail(
    val productId: String,
    val priceMicros: Long,
    val currencyCode: String,
    val productName: String
)
