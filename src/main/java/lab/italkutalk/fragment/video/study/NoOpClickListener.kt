/*
 * Click handler with an empty body, so a tap on any view it is attached to has no effect.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // 不用做任何事
    }
}
