package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object VocabularyListFragmentInitList3OnSpell15 : View.OnClickListener {
  /**
   * Shared stateless listener; any click dismisses the current dialog.
   */
  override fun onClick(v: View?) {
    DialogManager.instance.cancelDialog()
  }
}
