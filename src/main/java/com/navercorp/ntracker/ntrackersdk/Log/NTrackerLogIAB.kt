/*
 * Turns a store purchase and its product details, both given as JSON, into the purchase log body,
 * passing the IN_APP_PURCHASE type and true for LogBase's third argument.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

import kotlin.math.min

import org.json.JSONObject

class NTrackerLogIAB(
    nTrackerContext: NTrackerContext,
    private val purchase: JSONObject,
    private val skuDetail: JSONObject
) : LogBase(LogType, nTrackerContext, true) {

    companion object {
        val LogType = NTrackerLogType.IN_APP_PURCHASE

    }

    override fun toJsonObject(): JSONObject {
        val json : MutableMap<String, Any> = mutableMapOf()

        val purchaseToken = purchase.getString("purchaseToken")
        val purchaseTime = purchase.getLong("purchaseTime")
        // Without an orderId, one is made from the prefix plus at most the first 24 characters of
        // the token, so a 10-character token is used whole.
        val orderId = if (purchase.has("orderId")) {
            purchase.getString("orderId")
        } else {
            "ntracker." + purchaseToken.substring(0, min(24, purchaseToken.length))
        }


        // Each getString or getLong throws JSONException when its key is missing, so incomplete
        // details stop the body from being built.
        val productId = skuDetail.getString("productId")
        val type = skuDetail.getString("type")
        val price = skuDetail.getLong("price_amount_micros")
        val priceCurrencyCode = skuDetail.getString("price_currency_code")

        val title = skuDetail.getString("title")
        val description = skuDetail.getString("description")

        json["store"] = "gp"
        json["order_id"] = orderId
        json["product_id"] = productId
        json["product_type"] = if ( type == "inapp") "1" else  "2"
        // Converts micro-units to whole currency units, so 4990000 becomes 4.99.
        json["pay_amount"] = price.toDouble() / 1000000.0
        json["pay_qty"] = 1
        json["currency"] = priceCurrencyCode
        json["product_name"] = title
        json["product_desc"] = description
        json["receipt"] = purchaseToken

        json["transaction_time"] = purchaseTime

        return JSONObject(json)
    }



}
