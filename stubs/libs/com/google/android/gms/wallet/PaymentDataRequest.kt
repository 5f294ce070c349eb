// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// a payment data request given as JSON.
package com.google.android.gms.wallet

class PaymentDataRequest private constructor(val json: String) {
    companion object {
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}
