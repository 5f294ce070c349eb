// Stand-in for Play Billing (com.android.billingclient.api; the served 4.0.0 has no Purchase.getSku):
// a purchase as the store describes it in JSON (none is ever made here).
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String get() = json.optString("orderId")
    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
}
