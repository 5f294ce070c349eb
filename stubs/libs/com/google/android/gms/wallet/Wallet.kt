// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// gives the app's payments client.
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient(options.environment)

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }
}
