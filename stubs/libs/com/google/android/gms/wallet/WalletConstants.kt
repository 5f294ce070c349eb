// Stand-in for com.google.android.gms.wallet (Google Pay, play-services-wallet: not served):
// the environments a client may use.
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}
