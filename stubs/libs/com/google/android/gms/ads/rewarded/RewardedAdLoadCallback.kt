// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// the outcome of loading a rewarded ad.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(error: LoadAdError) {}
}
