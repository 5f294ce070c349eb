// Stand-in for com.google.android.ads.nativetemplates.NativeTemplateStyle (Google's native-ad
// template sample, not published): the style a TemplateView draws with.
package com.google.android.ads.nativetemplates

class NativeTemplateStyle private constructor() {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}
