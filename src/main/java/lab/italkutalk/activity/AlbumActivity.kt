/*
 * Shows the photo passed in the launching intent's "Url" extra and lets the user save it as a JPEG
 * on shared storage. Tapping save first checks the write permission. It then starts a background
 * task that loads the bitmap again, writes it under a random name in the Pictures folder, asks the
 * media scanner to index it and returns a message with the path. The isSave flag ignores taps
 * while a save runs or after one has succeeded, and only a failed save clears it. The task holds
 * the screen through a weak reference, so it never updates a screen that is gone.
 */
package lab.italkutalk.activity

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.android.synthetic.main.activity_album.*
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_WRITE_EXTERNAL_STORAGE

@Suppress("DEPRECATION")
class AlbumActivity : AppCompatActivity() {

    private lateinit var url: String
    /**
     * Guards against starting a second save; it stays false after a successful save, so the photo
     * is saved at most once per screen.
     */
    private var isSave: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        window.statusBarColor = getColor(R.color.status_bar_color)

        //設定畫面
        if (intent != null && intent.extras != null) {
            // A missing "Url" extra becomes an empty string.
            url = intent.extras!!.getString("Url") ?: ""
            AsyncImageLoader.loadImage(img_photo, url, ImageMethodEnum.Photo)
        }

        tv_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The save starts only when this call returns true.
                if (Method.requestPermission(
                        this@AlbumActivity,
                        PERMISSION_WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    if (isSave) {
                        // Cleared before the task starts, so a second tap during the save does
                        // nothing.
                        isSave = false
                        DialogManager.getInstance().showLoading(this@AlbumActivity)
                        MyTask(this@AlbumActivity).execute(url)
                    }
                }
            }
        })
    }

    private class MyTask(context: AlbumActivity) : AsyncTask<String, Void, String>() {
        /**
         * Weak, so a destroyed activity can be collected before the task ends; each callback
         * checks it for null.
         */
        private val weakReference: WeakReference<AlbumActivity> = WeakReference(context)

        override fun doInBackground(vararg params: String): String? {
            try {
                val activity = weakReference.get()
                if (activity != null) {
                    // Removing the dashes from a random UUID leaves a unique 32-character hex file
                    // name.
                    val uuid = UUID.randomUUID().toString().replace("-".toRegex(), "")
                    val dir = Environment.getExternalStorageDirectory().toString() + "/Pictures"//設置檔案儲存路徑
                    val f = File(dir)
                    // The result is ignored, so a Pictures folder that already exists lets the
                    // write go ahead.
                    f.mkdir()
                    val stream = FileOutputStream(f.absolutePath + "/$uuid.jpg")
                    // use closes the stream even if loading or compressing the bitmap throws.
                    stream.use {
                        AsyncImageLoader.getBitmapImage(activity, params[0])
                            .compress(Bitmap.CompressFormat.JPEG, 90, stream)
                        stream.flush()
                    }
                    // Indexing the new file makes it show up in gallery apps.
                    MediaScannerConnection.scanFile(
                        activity,
                        arrayOf<String>(f.absolutePath + "/$uuid.jpg"),
                        null,
                        null
                    )
                    return activity.getString(R.string.save_in) + f.absolutePath + "/$uuid.jpg"
                }
            } catch (e: Exception) {
                // Any failure is logged and the code falls through to return null, which
                // onPostExecute treats as a failed save.
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "AlbumActivity_doInBackground",
                        e.toString()
                    )
                )
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(string: String?) {
            weakReference.get().let {
                // A gone or finishing activity is left untouched, including its loading dialog.
                if (it == null || it.isFinishing) {
                    return
                }
                DialogManager.getInstance().cancelLoading()
                if (string != null) {
                    Toast.makeText(it, string, Toast.LENGTH_LONG).show()
                } else {
                    // Allow another attempt after a failed save
                    it.isSave = true
                    Toast.makeText(
                        it, it.getString(R.string.save_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
