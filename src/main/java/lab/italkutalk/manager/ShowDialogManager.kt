/*
 * Builds two practice dialogs for one caption sentence: a spelling test, where the learner types
 * the sentence into a grid of one-character boxes, and a speech test, which records the learner
 * and grades the recognized text. Both paths end in showAiRecordResultDialog, which shows a
 * percentage score next to styled answer text. In the spelling path, showSpellTestDialog lays out
 * the boxes and wires focus movement through getNextFocusEditTextID and getLastFocusEditTextID.
 * Its confirm button reads the typed characters back, compares them per character with a
 * StringCompareManager and puts the symbols back into the answer. In the speech path,
 * showAiRecordDialog must run before any recognizer callback fires, because the callbacks in
 * initRecognizer write to views it assigns, and each new recording replaces the recognizer through
 * resetRecognizer.
 */
package lab.italkutalk.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import java.util.SortedMap

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.helper.getPixel
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.ZhConverterUtil

/**
 * Holds one caption, its language code and the available width vWidth. vWidth decides how many
 * character boxes fit on a row, and isChineseSimple is only passed on to getWordResult when speech
 * is graded.
 */
class ShowDialogManager(
    val activity: Activity, val language: String,
    val caption: String, val vWidth: Int, val isChineseSimple:Boolean = false
) {

    /**
     * img_stop and tv_record_dialog are assigned only inside showAiRecordDialog. The recognizer
     * callbacks read them, so those callbacks must not fire before that dialog is shown.
     */
    private lateinit var img_stop: ImageView
    private lateinit var tv_record_dialog: TextView
    /**
     * True from a started recording until stop, end of speech or an error. The stop button reads
     * it to decide whether a click starts or stops recording.
     */
    var isRecording = false

    // ############## ← speech recognizer ← ############## //
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Used only by the speech path. showSpellTestDialog creates its own local instance, so the two
     * paths never share a correct-index list.
     */
    private val compareManager = StringCompareManager(language)

    fun showSpellTestDialog(
        mode: Int = 0
    ){
        // Local comparer for this dialog. The confirm handler calls resetCorrectIndexList on it
        // before each grading, so repeated confirms start from a fresh list.
        val compareManager = StringCompareManager(language)

        // Falls back to 2 when no preference is stored. Only the value 1 changes behaviour: the
        // typed answer is then converted to traditional characters before comparison.
        val learningLanguage = DataManager.getInstance().sp?.learningLanguage ?: 2


        DialogManager.getInstance().showCustom(
            activity, R.layout.dialog_video_test,
            true)?.apply {

            val btnCancel = findViewById<Button>(R.id.btn_cancel)
            val btnConfirm = findViewById<Button>(R.id.btn_confirm)
            val clEditText = findViewById<ConstraintLayout>(R.id.cl_editText)
            val svTest = findViewById<ScrollView>(R.id.sv_test)

            // Keys are character positions in caption and values are the symbol text found there.
            // Sorting by key lets later loops walk the positions in order, and each position in
            // this map gets a fixed, uneditable box.
            val symbolIndexMap =
                Method.getSymbolIndex(language,
                    caption).toSortedMap()

            //---- 動態生成 size and placeholder
            val sizeSP = 30
            val sizePixel = getPixel(activity, sizeSP)
            // Number of character boxes per row: 80% of the width minus a 40-unit margin, divided
            // by the box size with integer division. Example: with vWidth 1000, and getPixel
            // returning 90 for the box and 120 for the margin, this gives (800 - 120) / 90 = 7.
            val maxNum =
                ((vWidth * 0.8 - getPixel(activity, 40)).toInt()) / sizePixel
            // Column after which the current row is full. The wrap planner below moves it forward
            // row by row, and the box builder later resets it and uses it as its column counter.
            var nextLFInputEditTextPos = maxNum - 1

            // Closes through dismissAll rather than through this dialog object alone.
            btnCancel.setOnClickListener {
                DialogManager.getInstance().dismissAll()
            }

            // Grading runs only on confirm. The typed boxes are read back by child position, so
            // this relies on clEditText holding one cell per caption character in caption order,
            // or a single cell for ja and ko.
            btnConfirm.setOnClickListener {
                val text = EditText(activity)

                compareManager.resetCorrectIndexList()
                val symbolIndexMap =
                    Method.getSymbolIndex(language, caption).toSortedMap()

                var checkAnswer: String
                val check: Boolean
                // Japanese and Korean use one free-text field. The whole entry is taken from the
                // first cell and filtered with the "ja" rules for both languages.
                if (language == "ja" || language == "ko") {
                    val editText = clEditText.getChildAt(0) as LinearLayout
                    val innerEditText = editText.getChildAt(0) as EditText

                    // check set to true means nothing was entered. It blocks the grading below, so
                    // only the toast appears.
                    if (innerEditText.text.isEmpty()) {
                        check = true
                        checkAnswer = ""
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.enter_content),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        check = false
                        checkAnswer = Method.symbolFilter("ja", innerEditText.text.toString())
                    }

                } else {
                    var words = ""

                    //當中英混時，對於純英文的空格要讓他過
                    for (i in caption.indices) {
                        // Reads only the editable cells, plus English hyphen cells. Empty cells,
                        // the two-space value and English hyphens each become a single space, so
                        // the answer keeps one position per read cell. Example: for "cat", cells
                        // 'c', 'a' and an empty third cell give "ca ".
                        if (!symbolIndexMap.containsKey(i) || (language.contains("en")
                                    && symbolIndexMap[i] == "-")
                        ) {
                            val linear =
                                clEditText.getChildAt(i) as LinearLayout
                            val child = linear.getChildAt(0) as EditText

                            val editText =
                                if (child.text.toString() == "  " || child.text.isEmpty() || (language.contains(
                                        "en"
                                    ) && child.text.toString() == "-")
                                ) " " else child.text.toString()
                            words += editText
                        }
                    }

                    // An answer made only of spaces means no letter was typed, and it is treated
                    // the same as an empty entry.
                    if (words.replace(" ", "").isEmpty()) {
                        check = true
                        checkAnswer = words
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.enter_content),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        check = false
                        checkAnswer = words
                    }
                }


                if (!check) {
                    // The expected text goes through the same symbol filter and lower-casing as
                    // the answer, so differences in letter case do not count as errors.
                    val compared = Method.symbolFilter(language, caption)
                        .toLowerCase()

                    // split per char
                    val expectList = arrayListOf<String>().apply {
                        addAll(compareManager.getPerChar(compared))
                    }
                    val answerList = arrayListOf<String>().apply {

                        // The conversion happens before splitting, so the per-character lists
                        // compare the converted characters.
                        if(learningLanguage == 1){
                            checkAnswer = ZhConverterUtil.toTraditional(checkAnswer)
                        }

                        addAll(compareManager.getPerChar(checkAnswer.toLowerCase()))
                    }

                    // ------------------------ write correctIndexList ------------------------
                    compareManager.charCompare(
                        expectList, answerList
                    )

                    // 轉換結果
                    val sentence = Method.symbolFilter(language, caption)
                    // Built from the filtered caption without lower-casing, so the displayed
                    // answer keeps its case. Indexes in correctList are matched one for one
                    // against this list.
                    val finalAnswer = compareManager.getPerChar(sentence) // 正確答案

                    val spbAnswer = SpannableStringBuilder("")
                    val correctList = compareManager.correctIndexList
                    for (index in finalAnswer.indices) { // add all and set color
                        // Characters whose index is missing from correctList get a colour span,
                        // and correct ones are appended plain. Example: for "cat" with correctList
                        // [0, 2], only 'a' is coloured.
                        if (!correctList.contains(index)) {
                            val spannable = SpannableString(finalAnswer[index])
                            spannable.setSpan(
                                ForegroundColorSpan(Color.parseColor("#EA0000")),
                                0,
                                spannable.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            spbAnswer.append(spannable)
                        } else {
                            spbAnswer.append(finalAnswer[index])
                        }
                    }
                    val spaceList = arrayListOf<String>().apply {
                        expectList.forEach { if (it == " ") add(it) }
                    }
                    // Spaces are subtracted from both the correct count and the expected count,
                    // and the result is truncated. Example: 10 expected characters with 1 space
                    // and 7 correct indexes give (7 - 1) / (10 - 1) * 100 = 66.6, shown as 66. If
                    // only spaces are expected, 0/0 is NaN and toInt gives 0.
                    val score =
                        ((correctList.size - spaceList.size).toFloat() / (expectList.size - spaceList.size).toFloat() * 100).toInt()


                    //---- 把符號補進正確答案
                    val symbolIndexMapNew =
                        symbolIndexMap.toSortedMap()

                    // Keys are positions in the original caption. Each insert shifts the text
                    // after it, so walking the keys in ascending order lets each later key land
                    // after the symbols already restored before it.
                    for (mySpb in symbolIndexMapNew.entries) {
                        try {
                            when {
                                (language.contains("en") && mySpb.value == "-") -> {
                                    // 原文內容是 "-" 時，將該位置替換為 "-"
                                    spbAnswer.removeRange(mySpb.key, mySpb.key + 2)
                                    // For an English hyphen, the character already at the key is
                                    // overwritten with "-" instead of a new character being
                                    // inserted.
                                    spbAnswer.replace(mySpb.key, mySpb.key + 1, "-")
                                }
                                else -> {
                                    spbAnswer.insert(mySpb.key, mySpb.value)
                                }
                            }
                        } catch (e: Exception) {
                            // An index outside the builder throws. The failure is logged and
                            // printed, and the loop goes on with the next symbol, so the result
                            // dialog still opens.
                            DataManager.getInstance().doExceptionLog(
                                ExceptionLogReq(
                                    "VideoTestFragment_symbolIndexMap.toSortedMap()",
                                    e.toString()
                                )
                            )
                            e.printStackTrace()
                        }
                    }

                    // The score and the coloured, symbol-restored answer go to the same result
                    // dialog that the speech path uses.
                    showAiRecordResultDialog(activity, score, caption, spbAnswer)

                }
            }


            // 計算需要換行的位置
            val tempSpaceIndexArray = arrayListOf<Int>()
            // tempSpaceIndexArray collects the index of each space in caption, and spaceIndexArray
            // receives the caption index at which each wrapped row must begin.
            val spaceIndexArray = arrayListOf<Int>()

            var index = 0
            for (character in caption){
                if(character.toString().contains(" ")){
                    tempSpaceIndexArray.add(index)
                }
                index += 1
            }
            // The last index serves as a closing boundary, so the final word is checked too. For
            // an empty caption this adds -1.
            tempSpaceIndexArray.add(caption.length - 1)

            // Each adjacent pair of boundaries brackets one word. Example with maxNum 4 and "ab cd
            // efgh": the boundaries are [2, 5, 9] and the limit starts at 3. Pair (2, 5) ends past
            // 3, so a row starts at 3 and the limit becomes 6. Pair (5, 9) ends past 6, so a row
            // starts at 6, giving [3, 6].
            for(i in 0..(tempSpaceIndexArray.size - 2)){
                //大於 N 個字就補上換行位置
                if(tempSpaceIndexArray[i+1] - tempSpaceIndexArray[i] - 1 > maxNum){
                    // A word longer than a row is cut into chunks: a row starts at the word's
                    // first index and again after every maxNum boxes. Example: spaces at 4 and 15
                    // with maxNum 4 give 11 / 4 = 2, so rows start at 5, 9 and 13, and the limit
                    // becomes 4 + 3 * 4 = 16.
                    val otherSpacesNum = (tempSpaceIndexArray[i+1] - tempSpaceIndexArray[i]).div(maxNum)
                    nextLFInputEditTextPos = ((tempSpaceIndexArray[i] + ((otherSpacesNum + 1) * maxNum)))
                    for(j in 0..otherSpacesNum){
                        spaceIndexArray.add(tempSpaceIndexArray[i] + (maxNum * j) + 1)
                    }
                } else if(tempSpaceIndexArray[i] <= nextLFInputEditTextPos && tempSpaceIndexArray[i+1] - 1 > nextLFInputEditTextPos){
                    nextLFInputEditTextPos = tempSpaceIndexArray[i] + maxNum
                    spaceIndexArray.add(tempSpaceIndexArray[i] + 1)
                } else if(tempSpaceIndexArray[i] > nextLFInputEditTextPos){
                    nextLFInputEditTextPos = tempSpaceIndexArray[i] + maxNum
                    spaceIndexArray.add(tempSpaceIndexArray[i] + 1)
                }
            }

            // i points to the next planned row start not yet used.
            var i = 0 // spaceIndexArray index
            var n = 0 // row
            var charNum = 0 // number shown under each input

            // One box is built per caption character, symbols and spaces included, so child j of
            // clEditText always belongs to caption index j.
            if(language != "ja" && language != "ko") {//其他語言文法其單字不沾黏，需特別處理
                nextLFInputEditTextPos = 0
                for (j in caption.indices) {
                    // A planned row start breaks the row; otherwise width-based wrapping applies.
                    if(spaceIndexArray.size > 0
                        && (spaceIndexArray.size > i) && (spaceIndexArray[i] == j)) { //需要補空白indexArray
                            // Planned starts are consumed in order through i, so only the next one
                            // in the list is compared with j.
                            n += 1
                            i += 1
                            nextLFInputEditTextPos = 0
                    }else if(nextLFInputEditTextPos >= maxNum){
                        // 如果字數大於 EditTextView 寬度最大的話，就是換行
                        n += 1
                        // Fallback wrap when a row fills without a planned start, for example in a
                        // long caption with no spaces.
                        nextLFInputEditTextPos = 0
                    }

                    val linearLayout = LinearLayout(activity)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                    params.leftToLeft = R.id.cl_editText
                    params.topToTop = R.id.cl_editText
                    // Column and row set the offset inside clEditText: boxes step sizePixel to the
                    // right per column and 70 units down per row.
                    params.marginStart = getPixel(activity, 10) + nextLFInputEditTextPos * sizePixel
                    params.topMargin = getPixel(activity, 70) * n
                    linearLayout.textAlignment = View.TEXT_ALIGNMENT_CENTER

                    linearLayout.layoutParams = params
                    linearLayout.layoutParams.width = sizePixel
                    linearLayout.layoutParams.height =
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    // 更改layout內容的格式
                    val params1 = LinearLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                    params1.weight = 1F
                    params1.gravity = Gravity.CENTER
                    // 動態生成EditText
                    val editText = EditText(activity)
                    // The id equals the caption index. The text and delete listeners use id + 1
                    // and id - 1 to find neighbouring cells, which works because child order
                    // matches caption order.
                    editText.id = j
                    editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    params1.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    editText.layoutParams = params1
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                    // 動態生成TextView
                    val textView = TextView(activity)
                    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // The same params1 object is set on both views, so this height change and the
                    // later gravity change also reach the EditText.
                    params1.apply {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    textView.layoutParams = params1
                    // 把editText和TextView一起加入到linearLayout
                    linearLayout.addView(editText)
                    linearLayout.addView(textView)
                    // 把linearLayout加入到ConstraintLayout
                    clEditText.addView(linearLayout)


                    //動態生成編號
                    charNum += 1
                    // Numbering counts boxes within one word. Symbol and space cells reset charNum
                    // to 0 below, so "ab cd" is numbered 1 2, then 1 2.
                    textView.text = charNum.toString()

                    //不需填空的部分
                    if (symbolIndexMap.containsKey(j)) {
                        editText.setText(symbolIndexMap[j])
                        editText.isEnabled = false
                        editText.setTextColor(Color.BLACK)
                        editText.background = activity.resources.getDrawable(
                            android.R.color.transparent, null
                        )
                        textView.visibility = View.GONE
                        params1.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        editText.layoutParams = params1
                        charNum = 0
                    }

                    //空白放入bank,就不須填空
                    if (caption.substring(j, j + 1).isBlank()) {
                        editText.setText(" ")
                        editText.isEnabled = false
                        editText.background = activity.resources.getDrawable(
                            android.R.color.transparent, null
                        )
                        textView.visibility = View.GONE
                        charNum = 0
                    }

                    editText.apply {
                        // Editable boxes accept one character. Blank boxes allow two, which fits
                        // the two-space value that the confirm handler treats as empty.
                        filters = if (caption.substring(j, j + 1).isBlank()) {
                            arrayOf<InputFilter>(InputFilter.LengthFilter(2))
                        } else {
                            arrayOf<InputFilter>(InputFilter.LengthFilter(1))
                        }

                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?, start: Int, count: Int, after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?, start: Int, before: Int, count: Int
                            ) {
                                // Typing into a box moves focus to the next fillable box and
                                // scrolls it into view. Past the last cell, getChildAt returns
                                // null and nothing happens. Clearing a box leaves it empty, so
                                // focus does not move.
                                if ((s ?: "").isNotEmpty()) {
                                    getNextFocusEditTextID(id + 1, symbolIndexMap, caption) {
                                        (clEditText.getChildAt(it) as? LinearLayout)?.apply {
                                            svTest.smoothScrollTo(0, top)
                                            requestFocus()
                                        }
                                    }
                                }
                            }

                            override fun afterTextChanged(s: Editable?) {
                            }
                        })

                        // Recomputed for every box, so the final height follows the last row: 70
                        // units per row, capped at three rows, after which the ScrollView scrolls.
                        val cl_test_params = svTest.layoutParams as? ConstraintLayout.LayoutParams
                        cl_test_params?.height = if (n < 3) {
                            (n + 1) * getPixel(activity, 70)
                        } else {
                            3 * getPixel(activity, 70)
                        }
                        svTest.layoutParams = cl_test_params
                        // soft keyboard 刪除鍵
                        editText.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                                // The first delete clears the box. A delete on an empty box moves
                                // focus to the previous fillable box without clearing that box.
                                // Returning false lets the key go on to default handling.
                                if (this.text.isNotEmpty()) {
                                    this.setText("")
                                } else {
                                    getLastFocusEditTextID(id - 1, symbolIndexMap, caption) {
                                        (clEditText.getChildAt(it) as? LinearLayout)?.apply {
                                            requestFocus()
                                        }
                                    }
                                }
                            }

                            false
                        }

                        // Advances the column; the next iteration compares it with maxNum to
                        // decide whether to wrap.
                        nextLFInputEditTextPos++
                    }

                }

            } else {//日文、韓文的不處理
                // Builds a single full-width field, with a hint that shows the caption length. The
                // confirm handler reads it as child 0.
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                params.startToStart = R.id.cl_editText
                params.topToTop = R.id.cl_editText
                params.endToEnd = R.id.cl_editText
                params.marginStart = getPixel(activity, 20)
                params.marginEnd = getPixel(activity, 20)
                params.topMargin = getPixel(activity, 35)

                val linearLayout = LinearLayout(activity)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.textAlignment = View.TEXT_ALIGNMENT_CENTER
                linearLayout.layoutParams = params
                linearLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                linearLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // 更改layout內容的格式
                val params1 = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // 動態生成EditText
                val editText = EditText(activity)
                editText.id = 0
                editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                params1.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                editText.layoutParams = params1
                editText.inputType = InputType.TYPE_CLASS_TEXT
                linearLayout.addView(editText)

                // 動態生成TextView
                val textView = TextView(activity)
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                params1.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                textView.layoutParams = params1
                textView.text =
                    this@ShowDialogManager.activity.getString(R.string.word_hint_count, caption.length)
                linearLayout.addView(textView)

                // 把linearLayout加入到ConstraintLayout
                clEditText.addView(linearLayout)
            }

            // 自動將游標移到第一個可輸入的欄位
            for (n in caption.indices) {
                // Symbol and space boxes are disabled, so this loop skips them. Missing children
                // count as disabled, so the loop ends without focusing anything if no editable box
                // exists.
                val getEditText = clEditText.getChildAt(n) as? LinearLayout
                val getEditTextEnabled =
                    getEditText?.getChildAt(0)?.isEnabled ?: false
                if (getEditTextEnabled) {
                    getEditText?.requestFocus()
                    break
                }
            }
        }

    }

    @SuppressLint("SetTextI18n")
    fun showAiRecordDialog() {
        // The recognizer is created before the dialog, so the cancel listener and the first click
        // always find one.
        initRecognizer()

        DialogManager.getInstance()
            .showCustom(activity, R.layout.dialog_ai_record)
            ?.apply {
                img_stop = findViewById(R.id.img_stop)
                tv_record_dialog = findViewById(R.id.tv_record_dialog)
                img_stop.alphaAnimation(true)
                // Cancelling the dialog cancels and destroys the current recognizer. A new one is
                // only built by the next start click.
                DialogManager.getInstance().dialog
                    ?.setOnCancelListener {
                        recognizer.cancel()
                        recognizer.destroy()
                    }

                img_stop.setOnClickListener {
                    // Recording toggles only when requestPermission returns true; otherwise the
                    // click changes nothing.
                    if (Method.requestPermission(this@ShowDialogManager.activity, PERMISSION_RECORD_AUDIO)) {
                        if (!isRecording) {
                            tv_record_dialog.text =
                                this@ShowDialogManager.activity.getString(R.string.recording_ai)
                            // Each recording starts on a new recognizer built by resetRecognizer.
                            resetRecognizer()
                            recognizer.start(language)
                            isRecording = true
                            img_stop.alphaAnimation(true)
                            img_stop.setImageDrawable(
                                ContextCompat.getDrawable(activity, R.drawable.record_stop2)
                            )
                        } else {
                            tv_record_dialog.text =
                                this@ShowDialogManager.activity.getString(R.string.try_again)
                            recognizer.stop()
                            isRecording = false
                            img_stop.alphaAnimation(false)
                            img_stop.setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@ShowDialogManager.activity,
                                    R.drawable.record2
                                )
                            )
                        }
                    }
                }
            }
    }

    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(activity,
            object : SpeechRecognizerManager.SpeechRecognizerListener {
                // Clears the correct-index list of the field compareManager before each utterance
                // is graded.
                override fun onReadyForSpeech() {
                    compareManager.resetCorrectIndexList()
                }

                // Only the flag is cleared here; the icon and the text stay unchanged.
                override fun onEndOfSpeech() {
                    isRecording = false
                }

                // Returns the button and the text to the idle state. It writes to img_stop and
                // tv_record_dialog, which exist only after showAiRecordDialog has run.
                override fun onError() {
                    isRecording = false
                    img_stop.alphaAnimation(false)
                    img_stop.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.record2
                        )
                    )
                    tv_record_dialog.text = activity.getString(R.string.try_again)
                }

                override fun onResults(answer: String) {

                    // caption is passed as both arguments after answer. The returned pair supplies
                    // the styled text and the integer score for the result dialog.
                    val (spbResult, score) = compareManager.getWordResult(activity, isChineseSimple, answer, caption, caption)

                    showAiRecordResultDialog(activity, score, caption, spbResult)
                }
            })
    }

    /**
     * Order matters: the old recognizer is stopped, cancelled and destroyed before initRecognizer
     * replaces the reference, so the replaced instance is not left running.
     */
    private fun resetRecognizer() {
        recognizer.stop()
        isRecording = false
        recognizer.cancel()
        recognizer.destroy()
        initRecognizer()
    }

    // 跳過符號與空白，找下一個需要填寫的欄位
    fun getNextFocusEditTextID(
        i: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String,
        completion: (Int) -> Unit
    ) {
        // Recurses forward past symbol positions and blank characters. At or beyond the caption
        // end the blank test is skipped, so the first index after the last fillable box is
        // returned, and the caller's getChildAt gives null there. Example: for "a, b" starting at
        // 1, it skips ',' and ' ' and returns 3.
        if (symbolIndexMap.containsKey(i)|| (i < pureText.length && pureText.substring(i, i+1).isBlank())) {
            getNextFocusEditTextID(i + 1, symbolIndexMap, pureText, completion)
        } else {
            completion(i)
        }
    }

    // 跳過符號與空白，找上一個需要填寫的欄位
    fun getLastFocusEditTextID(
        i: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String,
        completion: (Int) -> Unit
    ) {
        // Walks backwards with the same tests. The blank test is skipped at index 0, so 0 is
        // returned there, while a symbol at 0 makes the walk reach -1, where getChildAt also gives
        // null.
        if(symbolIndexMap.containsKey(i) || (i > 0 && pureText.substring(i, i+1).isBlank())) {
            getLastFocusEditTextID(i - 1, symbolIndexMap, pureText, completion)
        } else {
            completion(i)
        }
    }

    @SuppressLint("SetTextI18n")
    fun showAiRecordResultDialog(
        activity: Activity, percent: Int, caption: String, hint: SpannableStringBuilder
    ) {
        // Uses the activity parameter, not the field. tv_count is hidden, the percent is shown
        // like "66%", tv_result keeps the spans of hint, and the plain caption goes to
        // tv_sentence.
        DialogManager.getInstance()
            .showCustom(activity, R.layout.dialog_practice_speak)?.apply {
                val tvResult = findViewById<TextView>(R.id.tv_result)
                val tvSentence = findViewById<TextView>(R.id.tv_sentence)
                val tvPercent = findViewById<TextView>(R.id.tv_percent)
                val tvCount = findViewById<TextView>(R.id.tv_count)

                tvCount.visibility = View.GONE
                tvPercent.text = "$percent%"

                tvResult.text = hint
                tvSentence.text = caption
            }

    }

}
