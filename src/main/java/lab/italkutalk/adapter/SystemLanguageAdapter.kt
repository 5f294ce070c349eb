/*
 * Lists the language names and marks the row of the saved language as activated. The saved
 * language code is read once, when the adapter is built, and currentLanguageIndex maps it to a
 * fixed row, so the order of the list must match that mapping.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.manager.DataManager

class SystemLanguageAdapter(context: Context, list: Array<String>) : ArrayAdapter<String>(context, R.layout.item_system_language, list) {
  /**
   * This is one field shared by all calls and reassigned on every getView, so it is only valid for
   * the row being bound.
   */
  private lateinit var holder: ViewHolder
  private val currentLanguage: String?

  override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
    val layout: View
    if (convertView == null) {
      layout = View.inflate(context, R.layout.item_system_language, null)
      holder = ViewHolder(layout)
      layout.tag = holder
    } else {
      layout = convertView
      holder = convertView.tag as ViewHolder
    }
    val item = getItem(position)
    holder.tv_language.text = item
    // For example, a saved "ja-JP" contains "ja", so it maps to 2 and only the third row is
    // activated.
    holder.tv_language.isActivated = position == currentLanguageIndex
    return layout
  }

  // Position of the saved language in the language list
  private val currentLanguageIndex: Int
    get() {
      val language = currentLanguage ?: return 0
      // The substring checks run in this order and the first match wins. A code that matches none
      // of them gives 0, the same as a missing code.
      val indexSelection = if (language.contains("zh")) {
        0
      } else if (language.contains("en")) {
        1
      } else if (language.contains("ja")) {
        2
      } else if (language.contains("vi")) {
        3
      } else if (language.contains("ko")) {
        4
      } else if (language.contains("de")) {
        5
      } else if (language.contains("fr")) {
        6
      } else if (language.contains("es")) {
        7
      } else if (language.contains("ru")) {
        8
      } else {
        0
      }
      return indexSelection
    }

  init {
    // This is read only here, so a language saved later is not shown until a new adapter is
    // created.
    currentLanguage = DataManager.getInstance().sp?.language
  }

  private class ViewHolder constructor(v: View) {
    val tv_language: TextView = v.findViewById(R.id.tv_language)
  }
}
