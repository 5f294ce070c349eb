// Stand-in for com.google.android.ads.nativetemplates.TemplateView (Google's native-ad template
// sample, not published): a view holding the native ad it is given; nothing is drawn.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var styles: NativeTemplateStyle? = null
    private var nativeAd: UnifiedNativeAd? = null

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        this.nativeAd = nativeAd
    }

    fun destroyNativeAd() {
        nativeAd = null
    }
}
