// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// payment data as JSON, carried back in the result intent.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData internal constructor(private val json: String) {
    fun toJson(): String? = json

    companion object {
        internal const val EXTRA = "com.google.android.gms.wallet.PaymentData"

        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA)?.let { PaymentData(it) }
    }
}
