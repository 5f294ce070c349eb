// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// events of a shown rewarded ad.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdError

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(error: AdError) {}
}
