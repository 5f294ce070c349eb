/*
 * Shared click listener that closes the current dialog through DialogManager.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object VocabularySpellDismissClick : View.OnClickListener {
  override fun onClick(v: View?) {
    DialogManager.instance.cancelDialog()
  }
}
