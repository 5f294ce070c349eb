/*
 * Runs a dictionary lookup for the text in the fragment's ed_input. When the input and output
 * language codes match, doSearch uses the input itself as the result. Otherwise, when the network
 * is available, getTranslation translates the text and its callback adopts the detected source
 * language. Both paths hide the keyboard, show the result, send a collection check, clear
 * isSearchDialog and then request related sentences. That request goes out at once with empty
 * HTML, or after a doYouglish call whose HTML is used only if the fragment is still current.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.data.study.StudyRelateSentenceReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.getTranslation

class SearchClickListener(val fragment: DictionaryFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Matching input and output languages leave nothing to translate, so the local path is
        // taken.
        var shouldUseGoogle = fragment.inputLanguageCode == fragment.outputLanguageCode
        if (shouldUseGoogle) {
            doSearch()
        } else {
            if (Method.isNetworkAvailable(fragment.mActivity)) {
                val view = fragment.requireView()
                val ed_input = view.findViewById<EditText>(R.id.ed_input)
                val inputText = ed_input.text.toString()
                // Empty or whitespace-only input is ignored and no request is made.
                if (inputText.isNotEmpty() && !inputText.isBlank()) {

                    // The callback overwrites inputLanguageCode with the language the translation
                    // reports as its source, so later searches start from the detected language.
                    getTranslation( inputText, fragment.mActivity , fragment.outputLanguageCode, fragment.inputLanguageCode) {
                        fragment.inputLanguageCode = it.sourceLanguage
                        Method.hideKeyBoard(fragment.mActivity)
                        fragment.requireView().findViewById<EditText>(R.id.ed_input).clearFocus()

                        val tv_result = fragment.requireView().findViewById<TextView>(R.id.tv_result)
                        tv_result.text = it.translatedText
                        fragment.showFunctionView(true)
                        // When this server index is 1, the sentence is converted with
                        // ZhConverterUtil.toTraditional before both server requests. tv_result
                        // still shows the translated text.
                        var index = Method.changeLanguageToServerList(Method.getTranslationCode(it.sourceLanguage))
                        var sentence = inputText

                        if (index == 1) sentence = ZhConverterUtil.toTraditional(inputText)

                        DataManager.getInstance()
                            .doStudyCollectionCheck(
                                StudyCollectionCheckReq(
                                    index,
                                    sentence
                                )
                            )
                        fragment.isSearchDialog = false

                        // An empty Youglish code means no Youglish lookup for this language, so
                        // related sentences are requested right away with empty HTML.
                        val code = Method.getYouglishLanguageCode(it.sourceLanguage)
                        if ((code.isEmpty()))
                            DataManager.getInstance()
                                .doStudyRelateSentence(
                                    StudyRelateSentenceReq(
                                        index,
                                        sentence,
                                        ""
                                    )
                                )
                        else {
                            // The HTML arrives in a callback. The related-sentence request is sent
                            // only if this fragment is still the current one, so no results are
                            // requested for a screen that was left in the meantime.
                            DataManager.getInstance().doYouglish(sentence, code) { html ->
                                val ac = fragment.mActivity
                                val currentFragment = Method.getCurrentFragment(ac)

                                currentFragment?.let {
                                    if (it == fragment)
                                        DataManager.getInstance()
                                            .doStudyRelateSentence(
                                                StudyRelateSentenceReq(
                                                    index,
                                                    sentence,
                                                    html
                                                )
                                            )
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a network connection the translate path only shows request_failed.
                // doSearch never checks the network.
                Toast.makeText(
                    fragment.mActivity,
                    fragment.getString(R.string.request_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Local path: shows the input unchanged as the result, then makes the same requests as the
     * translate path, using the stored inputLanguageCode instead of a detected one.
     */
    private fun doSearch() {
        val etInput = fragment.requireView().findViewById<EditText>(R.id.ed_input)
        var inputText = etInput.text.toString()
        if (inputText.isEmpty() || inputText.isBlank()) return
        Method.hideKeyBoard(fragment.mActivity)
        fragment.requireView().findViewById<EditText>(R.id.ed_input).clearFocus()

        val tv_result = fragment.requireView().findViewById<TextView>(R.id.tv_result)
        tv_result.text = inputText
        fragment.showFunctionView(true)

        // The index is the translation code plus one. For example, a code of 0 gives index 1,
        // which converts inputText to Traditional form. The converted text is what both requests
        // send, while tv_result keeps the original because it was set above.
        var index = Method.getTranslationCode(fragment.inputLanguageCode) + 1
        if (index == 1) inputText = ZhConverterUtil.toTraditional(inputText)

        DataManager.getInstance().doStudyCollectionCheck(StudyCollectionCheckReq(index, inputText))
        fragment.isSearchDialog = false

        val code = Method.getYouglishLanguageCode(fragment.inputLanguageCode)
        if ((code.isEmpty()))
            DataManager.getInstance()
                .doStudyRelateSentence(StudyRelateSentenceReq(index, inputText, ""))
        else {
            // This applies the same current-fragment check as the translate path before the
            // related-sentence request.
            DataManager.getInstance().doYouglish(inputText, code) { html ->
                val ac = fragment.mActivity
                val currentFragment = Method.getCurrentFragment(ac)

                currentFragment?.let {
                    if (it == fragment)
                        DataManager.getInstance()
                            .doStudyRelateSentence(StudyRelateSentenceReq(index, inputText, html))
                }
            }
        }
    }
}
