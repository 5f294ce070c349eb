package lab.italkutalk.tool

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes

import lab.italkutalk.R

/**
 * Title bar of the screens: back button, title, a text button and up to three image buttons
 * (slot 1 is the rightmost). Back acts like the system back key.
 */
class CustomActionBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.custom_action_bar, this)
    }

    val cl_title: ViewGroup = findViewById(R.id.cl_title)
    val img_1: ImageView = findViewById(R.id.img_1)
    private val images = arrayOf<ImageView>(img_1, findViewById(R.id.img_2), findViewById(R.id.img_3))
    private val imgBack: ImageView = findViewById(R.id.img_back)
    private val tvTitle: TextView = findViewById(R.id.tv_title)
    private val tvText: TextView = findViewById(R.id.tv_text)

    init {
        imgBack.setOnClickListener { (context as? Activity)?.onBackPressed() }
    }

    var title: CharSequence
        get() = tvTitle.text
        set(value) {
            tvTitle.text = value
        }

    fun setTitle(title: String) {
        this.title = title
    }

    fun hideBack() {
        imgBack.visibility = View.GONE
    }

    /**
     * Shows the image in slot 1..3 and returns its view; null for any other slot.
     */
    fun setImage(slot: Int, @DrawableRes res: Int): ImageView? {
        val image = images.getOrNull(slot - 1) ?: return null
        image.setImageResource(res)
        image.visibility = View.VISIBLE
        return image
    }

    /**
     * Hides the image in the given slot; slot 0 hides all of them.
     */
    fun hideImage(slot: Int) {
        images.forEachIndexed { index, image -> if (slot == 0 || slot == index + 1) image.visibility = View.GONE }
    }

    /**
     * Shows the text button with the given text and returns it.
     */
    fun setText(text: String): TextView {
        tvText.text = text
        tvText.visibility = View.VISIBLE
        return tvText
    }
}
