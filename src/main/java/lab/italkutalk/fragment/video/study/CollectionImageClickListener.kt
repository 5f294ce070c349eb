/*
 * Click listener built from a check runnable and a word; clicks do nothing.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

internal class CollectionImageClickListener( private val runnable: CollectionCheckRunnable, private val vocabulary: String) : View.OnClickListener {
    override fun onClick(view: View) {
    }
}
