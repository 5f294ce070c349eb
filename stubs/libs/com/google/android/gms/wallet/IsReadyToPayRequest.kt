// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// an is-ready-to-pay request given as JSON.
package com.google.android.gms.wallet

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}
