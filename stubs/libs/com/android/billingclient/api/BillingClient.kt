// Stand-in for Play Billing (com.android.billingclient.api; the served 4.0.0 has no Purchase.getSku):
// no store is reachable here, so billing is unavailable: setup reports BILLING_UNAVAILABLE, queries
// return nothing and no purchase flow starts, so nothing is ever paid for.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val unavailable = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available")

    val isReady: Boolean
        get() = false

    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(unavailable) }
    }

    fun endConnection() {}

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        handler.post { listener.onSkuDetailsResponse(unavailable, null) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = unavailable

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        handler.post { listener.onAcknowledgePurchaseResponse(unavailable) }
    }

    object BillingResponseCode {
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val OK = 0
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    // No purchase is ever made, so the purchases listener is never called.
    class Builder internal constructor() {
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}
