// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// an ad request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
