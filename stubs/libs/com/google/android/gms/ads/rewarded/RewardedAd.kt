// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// a rewarded ad that never loads, so it is never shown and no reward is earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.postNoFill

class RewardedAd(context: Context, val adUnitId: String) {
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) = postNoFill { callback.onRewardedAdFailedToLoad(it) }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onRewardedAdFailedToShow(AdError(ERROR_CODE_NOT_READY, "The ad is not ready.", "com.google.android.gms.ads"))
        }
    }

    private companion object {
        const val ERROR_CODE_NOT_READY = 1
    }
}
