/*
 * Folds long text to at most maxLines lines and ends the last visible line with a clickable expand
 * link, or adds a clickable collapse link to the full text when expanded. Each onMeasure lays out
 * the stored full text at the content width with StaticLayout, picks the folded, suffixed or plain
 * form, sets it only if it differs, and sizes the height from the visible lines. fullText and
 * shownText let the view tell text set from outside apart from text it wrote itself. Callers
 * change state through setText(text, expanded, callback) or setChanged, and get results through
 * mCallback.
 */
package lab.italkutalk.tool

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import lab.italkutalk.R

class ExpandTextView : AppCompatTextView {

    // 下划线必须在此属性开启的情况下才记下划线
    var underlineEnable = false

    // 省略文字
    var ellipsizeText = ""

    // 展开文字
    private val expandText: String

    // 展开文字颜色
    var expandTextColor = Color.parseColor("#1C7FFD")

    // 展开摺叠文字
    private val collapseText = "收起"

    // 摺叠文字颜色
    var collapseTextColor = Color.parseColor("#1C7FFD")

    /**
     * Read only when the text overflows while expanded; when false the full text is shown with no
     * collapse suffix.
     */
    var collapseEnable = false// 可否展开摺叠

    // 判断当前是否展开
    private var expandState = false

    // 完整文字（未折叠、未加后缀）
    private var fullText: CharSequence = ""

    // 上次由本控件设置的文字
    private var shownText: String? = null

    /**
     * Gets onExpandClick and onCollapseClick from the link spans, and onCollapse, onExpand or
     * onLoss on every measure pass, so these can fire many times for one text.
     */
    var mCallback: Callback? = null

    constructor(context: Context) : super(context){
        expandText = resources.getString(R.string.continue_read)
        // Without LinkMovementMethod, taps never reach the ClickableSpan links added in onMeasure.
        movementMethod = LinkMovementMethod.getInstance()
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes){
        expandText = resources.getString(R.string.continue_read)
        movementMethod = LinkMovementMethod.getInstance()
    }

    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(context, attributes, defStyleAttr){
        expandText = resources.getString(R.string.continue_read)
        movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (text.isEmpty()) {
            setMeasuredDimension(measuredWidth, measuredHeight)
        }
        // A mismatch means the text was set from outside, so it becomes the new full text; text
        // the view set itself matches shownText and leaves fullText alone.
        if (text.toString() != shownText) {
            fullText = text
            shownText = text.toString()
        }

        // Lays out the full text at the content width (view width minus horizontal padding);
        // its line count decides between folding, adding the collapse suffix, or neither.
        val obtain = StaticLayout.Builder.obtain(fullText, 0, fullText.length, paint, measuredWidth - paddingLeft - paddingRight)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0F, 1F)
                .setIncludePad(true)
                .build()

        // In the folded state this is lowered to maxLines, so the height loop below counts only
        // the visible lines.
        var lineCount = obtain.lineCount

        // 全文逻辑判断
        // 行数超过最大显示行数（对超出部分进行处理）
        if (lineCount > maxLines) {
            if (!expandState) {
                // 当前非展开状态（对文本进行折叠处理）

                // 最大显示行数
                lineCount = maxLines

                // 省略号 + 全文占位符的宽度
                val widthOfEllipsizeAndExpand = paint.measureText(ellipsizeText + expandText)

                // 最大显示行数下的最后一行之Layout布局
                val lastLineStart = obtain.getLineStart(lineCount - 1)
                val lastLineEnd = obtain.getLineEnd(lineCount - 1)

                // 获取文本
                val text = fullText
                val lastLine = text.subSequence(lastLineStart, lastLineEnd).toString()

                // 找到省略号位置
                var ellipsizeIndex = 0
                // Walks back from the end of the last visible line, widening the cut tail until it
                // is at least as wide as ellipsis plus expand text. For example, a 60px suffix and
                // 15px characters stop at length - 4. If the whole line is narrower,
                // ellipsizeIndex stays 0 and the line's text is dropped.
                for (i in lastLine.length - 1 downTo 0) {
                    val substring = lastLine.substring(i, lastLine.length)
                    val width = paint.measureText(substring)
                    if (width >= widthOfEllipsizeAndExpand) {
                        ellipsizeIndex = i
                        break
                    }
                }

                // Earlier lines, the shortened last line, then ellipsizeText and expandText; the
                // spans below cover only the last expandText.length characters.
                val s = text.subSequence(0, lastLineStart).toString() + lastLine.substring(0, ellipsizeIndex) + ellipsizeText + expandText
                val spannableString = SpannableString(s)
                spannableString.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                mCallback?.onExpandClick()
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // The link is underlined only when underlineEnable is true.
                                ds.isUnderlineText = underlineEnable
                            }
                        },
                        spannableString.length - expandText.length,
                        spannableString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spannableString.setSpan(
                        ForegroundColorSpan(expandTextColor),
                        spannableString.length - expandText.length,
                        spannableString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // The shortened text is only shown; later measure passes still work on fullText.
                if (this.text.toString() != s) this.text = spannableString
                // Recording the folded string makes the next measure pass treat it as the view's
                // own text and keep fullText.
                shownText = s
                mCallback?.onCollapse()
            } else {
                // 当前为展开状态（文字不需要折叠处理，但是需要添加后缀）
                if (collapseEnable) {
                    // 允许设置摺叠
                    val s = fullText.toString() + collapseText
                    // The collapse suffix is appended to the full text; the span covers its last
                    // collapseText.length characters.
                    val spannableString = SpannableString(s)
                    spannableString.setSpan(
                            object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    mCallback?.onCollapseClick()
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText = underlineEnable
                                }
                            },
                            spannableString.length - collapseText.length,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    spannableString.setSpan(
                            ForegroundColorSpan(collapseTextColor), // collapseText
                            spannableString.length - collapseText.length,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // Setting text only on a change avoids another layout request, which would run
                    // onMeasure again on the same text.
                    if (this.text.toString() != s) this.text = spannableString
                    shownText = s
                } else if (this.text.toString() != fullText.toString()) {
                    shownText = fullText.toString()
                    this.text = fullText
                }

                // Called whether or not the collapse suffix was added.
                mCallback?.onExpand()

            }
        } else {
            // The text fits within maxLines, so it is neither folded nor suffixed.
            mCallback?.onLoss()
        }


        var textHeight = 0 // 行的高度（回车后就是多行）
        // Adds the bound heights of the first lineCount lines of the full-text layout, not of the
        // shortened text.
        for (i in 0 until lineCount) {
            val bounds = Rect()
            obtain.getLineBounds(i, bounds)
            textHeight += bounds.height()
        }
        // For example, padding 10 + 10, textHeight 120 and a multiplier of 1.0 give a height of
        // 140.
        val measuredHeight2: Int = (paddingTop + paddingBottom + textHeight * lineSpacingMultiplier).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight2)
    }


    /**
     * The state and callback are stored before setText, so the measure pass that follows already
     * uses them.
     */
    fun setText(text: CharSequence, expanded: Boolean, callback: Callback?) {
        this.expandState = expanded
        this.mCallback = callback
        setText(text)
    }

    /**
     * Re-layout makes onMeasure rebuild the shown text from fullText in the new state.
     */
    fun setChanged(expanded: Boolean) {
        this.expandState = expanded
        requestLayout()
    }

}
