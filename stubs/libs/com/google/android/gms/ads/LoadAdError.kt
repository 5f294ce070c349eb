// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads; the served 19.0.1 lacks
// LoadAdError/AdError):
// why an ad failed to load. No ad ever loads here: every load reports "no fill" on the main looper.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

private const val ERROR_CODE_NO_FILL = 3

internal fun postNoFill(report: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        report(LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"))
    }
}
