// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// events of a banner or interstitial ad.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    @Deprecated("Use onAdFailedToLoad(LoadAdError)")
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

/** Reports the failure through both callbacks, the old one with the error code. */
@Suppress("DEPRECATION")
internal fun AdListener.reportFailure(error: LoadAdError) {
    onAdFailedToLoad(error.code)
    onAdFailedToLoad(error)
}
