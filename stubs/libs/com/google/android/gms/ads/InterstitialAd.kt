// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// a full-screen ad that never loads; loading reports the failure to adListener.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = postNoFill { adListener?.reportFailure(it) }
}
