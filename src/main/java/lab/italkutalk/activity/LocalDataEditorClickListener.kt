/*
 * Click listener that opens the activity's editor dialog with the main and other editors from the
 * task's arg. The arg must be a LocalData holding a VideoDetailRes with a non-null result.
 */
package lab.italkutalk.activity

import android.view.View

import lab.italkutalk.data.LocalData
import lab.italkutalk.data.video.VideoDetailRes

internal class LocalDataEditorClickListener(private val task: YouTubeActivityUpdateRunnable) : View.OnClickListener {
    override fun onClick(v: View) {
        task.activity.showEditorDialog(
            ((task.arg as LocalData).res as VideoDetailRes).result!!.mainEditor,
            ((task.arg as LocalData).res as VideoDetailRes).result!!.otherEditor
        )
    }
}
