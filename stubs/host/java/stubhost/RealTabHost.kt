// Stands in for Robolectric's own TabHost shadow, which keeps the tabs in a list of its own and puts their labels straight
// on the TabHost: the TabWidget stays empty (tabCount 0), the labels lie on top of each other and a tap on one changes
// nothing. These shadows replace no method, so the real TabHost and TabSpec run, as on a phone. Named for every test in
// src/test/resources/robolectric.properties.
package stubhost

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup() {
    @Implements(TabHost.TabSpec::class)
    class Spec
}
