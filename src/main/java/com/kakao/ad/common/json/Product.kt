/*
 * One product line of a reported purchase; every field is nullable and defaults to null.
 */
package com.kakao.ad.common.json

data class Product(
    var id: String? = null,
    var name: String? = null,
    var quantity: Int? = null,
    var price: Double? = null
)
