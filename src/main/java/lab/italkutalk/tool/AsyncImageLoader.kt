/*
 * Wraps Glide for the app's images: loading a URL into a view, fetching a bitmap synchronously,
 * preloading into cache, and releasing a view's request or the memory cache. loadImage and
 * preLoadImage build the same disk-cache, error-icon and no-animation options, so a URL preloaded
 * here can later be served from cache.
 */
package lab.italkutalk.tool

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutionException

import lab.italkutalk.R

object AsyncImageLoader {

    fun loadImage(
        imageView: ImageView?,
        url: String,
        type: ImageMethodEnum = ImageMethodEnum.Person
    ) {
        // A null view or an empty URL does nothing and leaves whatever the view already shows.
        if (imageView == null || url.isEmpty()) return
        var weakContext: WeakReference<Context>? = WeakReference(imageView.context)
        // Images are only loaded into views hosted by a live Activity
        if (weakContext!!.get() is Activity) {
            // A destroyed Activity nulls the reference so the check below returns before
            // Glide.with sees it; a non-Activity context, such as an application context, returned
            // above.
            if ((weakContext!!.get() as Activity).isDestroyed) {
                weakContext = null
            }
        } else {
            return
        }
        if (weakContext == null) {
            return
        }
        when (type) {
            // Person images show R.drawable.person3 while loading, and every other type shows the
            // system gallery icon; both show the report-image icon on failure.
            ImageMethodEnum.Person -> {
                Glide
                    .with(weakContext.get() ?: return)
                    .load(url)
                    .apply(
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.person3)
                            .error(android.R.drawable.ic_menu_report_image)
                            .dontAnimate()
                    ).into(imageView)
            }
            else -> {
                Glide.with(weakContext.get() ?: return)
                    .load(url)
                    .apply(
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .error(android.R.drawable.ic_menu_report_image)
                            .dontAnimate()
                    ).into(imageView)
            }
        }

    }

    /**
     * Blocks the calling thread until Glide decodes the image at up to 1000 by 1000 pixels, and
     * surfaces load failures as ExecutionException.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getBitmapImage(context: Context, url: String): Bitmap {
        val b = Glide.with(context)
            .asBitmap().load(url)
            .submit(1000, 1000).get()
        return b
    }

    /**
     * Loads the URL into cache without a view and returns the request's target.
     */
    fun preLoadImage(context: Context, url: String): Target<Drawable> {
        return Glide.with(context).load(url)
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_report_image)
                    .dontAnimate()
            ).preload()
    }

    /**
     * Cancels the view's pending request; a null view is ignored.
     */
    fun clear(imageView: ImageView?) {
        imageView?.let { Glide.with(it.context).clear(it) }
    }

    fun cleanGlide(context: Context) { //清除所有图片
        Glide.get(context).clearMemory()
    }


}
