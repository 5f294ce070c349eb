/*
 * Shows the current user's QR code image and lets them scan a code, open person search, or save,
 * share or read a QR image from the gallery. User info reaches update, which checks that it
 * belongs to the stored user, loads the image and keeps its URL in qrcode. Save, share and read
 * only act once qrcode is set. Text from a camera scan or a gallery image is cut after "id=" and
 * passed as "TargetID" to SearchPersonFragment. Saving runs in MyTask off the main thread, and
 * isSave keeps it to one run at a time.
 */
package lab.italkutalk.fragment.chat.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.UUID

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_WRITE_EXTERNAL_STORAGE

class QrCodeFragment : ObserverFragment() {

    //region === 變數區域 ===

    private var qrcode: String? = null                                      //QR Code圖片網址
    /**
     * Cleared when a save starts and set back to true only when that save fails, so after one
     * successful save every later tap just shows the "save already" toast.
     */
    private var isSave = true

    //endregion

    //region === 生命週期方法區域 ===

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_qrcode, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()
        setListener()
        // The UserInfoRes asked for here is what update uses to fill the image and qrcode; until
        // it arrives, save, share and read do nothing.
        DataManager.getInstance().getLocalData(UserInfoRes::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result with no intent is ignored for both the scan and the gallery request.
        if (data == null) return
        when (requestCode) {
            IntentIntegrator.REQUEST_CODE -> {                          //讀取QR Code
                val scanningResult =
                    IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                val str = scanningResult.contents                       //QR Code解析後的文字
                // Text without an "id=" marker is searched as it is.
                val markerIndex = str.indexOf("id=")
                // Example: "user?id=ab12" gives markerIndex 4, so the cut starts at 7 and the ID
                // is "ab12"; plain "ab12" gives -1, a cut of 0 and the whole text.
                val cuttingLength = if (markerIndex < 0) 0 else markerIndex + 3
                val qrCodeID = str.substring(cuttingLength)             //擷取ID

                val bundle = Bundle()
                bundle.putString("TargetID", qrCodeID)
                // The search screen reads the ID from the "TargetID" key of this bundle.
                Method.switchToAllowingStateLoss(
                    mActivity as AppCompatActivity,
                    SearchPersonFragment(),
                    bundle
                )
            }
            // Request code 6 is the one used for the gallery pick started by qrCodeFunction mode
            // 2.
            6 -> {
                val uri = data.data ?: return
                if (resultCode == Activity.RESULT_OK) {
                    val bitmap: Bitmap
                    // Below API 28 the MediaStore loader is used. From API 28 ImageDecoder is
                    // used, and its result is copied into a mutable RGBA_F16 bitmap so that
                    // getPixels in parseInfoFromBitmap can read it.
                    bitmap = if (Build.VERSION.SDK_INT < 28) {
                        MediaStore.Images.Media.getBitmap(mActivity.contentResolver, uri)
                    } else {
                        val source = ImageDecoder.createSource(mActivity.contentResolver, uri)
                        ImageDecoder.decodeBitmap(source)
                            .copy(Bitmap.Config.RGBA_F16, true)
                    }
                    // If no QR code is found in the picked image, handling stops here and no
                    // message is shown.
                    val parseInfo = parseInfoFromBitmap(bitmap)?.toString() ?: return

                    val markerIndex = parseInfo.indexOf("id=")
                    val cuttingLength = if (markerIndex < 0) 0 else markerIndex + 3
                    val qrCodeID = parseInfo.substring(cuttingLength)
                    val bundle = Bundle()
                    bundle.putString("TargetID", qrCodeID)
                    Method.switchToAllowingStateLoss(
                        mActivity as AppCompatActivity,
                        SearchPersonFragment(),
                        bundle
                    )
                } else if (resultCode == 204) {
                    // Only RESULT_OK and 204 are handled; any other result code for request 6 is
                    // ignored.
                    Toast.makeText(
                        mActivity,
                        this.getString(R.string.cutting_failure) + ": error",
                        Toast.LENGTH_SHORT
                    ).show()
                }                                                       //裁切錯誤
            }
        }
    }

    //endregion

    //region === Observer方法區域 ===

    //刷新使用者資料
    override fun update(o: Observable?, arg: Any?) {
        if (arg is UserInfoRes) {
            if (arg.status == 0 && arg.result != null) {
                mActivity.runOnUiThread {
                    // Info about a different user than the one stored in sp is dropped, so only
                    // the signed-in user's code is shown and kept.
                    if (arg.result.userID != DataManager.getInstance().sp?.userID) return@runOnUiThread
                    requireView().apply {
                        val qRCode = findViewById<ImageView>(R.id.img_qr_code)
                        AsyncImageLoader.loadImage(
                            qRCode,
                            arg.result.qrCode,
                            ImageMethodEnum.Photo
                        )
                        // Setting this URL is what lets qrCodeFunction act.
                        qrcode = arg.result.qrCode                      //QR Code圖片網址
                    }
                }
            }
        }
    }

    //endregion

    //region === 私有方法區域 ===

    private fun setActionBar() =
        requireView().apply {
            val myActionBar = findViewById<CustomActionBar>(R.id.CustomActionBar)
            myActionBar.setTitle(this@QrCodeFragment.getString(R.string.add_friend))
        }

    private fun setListener() =
        requireView().apply {
            findViewById<TextView>(R.id.tv_scan).setOnClickListener {          //掃描
                // forSupportFragment sends the scan result back to this fragment's
                // onActivityResult under IntentIntegrator.REQUEST_CODE.
                val scanIntegrator = IntentIntegrator.forSupportFragment(this@QrCodeFragment)
                scanIntegrator.setDesiredBarcodeFormats("QR_CODE").initiateScan()
            }

            findViewById<TextView>(R.id.tv_search).setOnClickListener {        //搜尋
                Method.switchTo(mActivity as AppCompatActivity, SearchPersonFragment())
            }

            findViewById<TextView>(R.id.tv_save).setOnClickListener {          //儲存
                qrCodeFunction(0)
            }

            findViewById<TextView>(R.id.tv_share).setOnClickListener {         //分享
                qrCodeFunction(1)
            }

            findViewById<TextView>(R.id.tv_read).setOnClickListener {          //讀取
                qrCodeFunction(2)
            }
        }

    /**
     * Mode 0 saves, 1 shares and 2 reads from the gallery; any other mode, or a call while qrcode
     * is still null, does nothing.
     */
    private fun qrCodeFunction(mode: Int) {
        qrcode?.let { qrCode ->
            when (mode) {                                                   //處理各項功能
                0 -> {                                                      //儲存
                    val true2 = Method.requestPermission(
                        mActivity,
                        PERMISSION_WRITE_EXTERNAL_STORAGE
                    )
                    // When requestPermission returns false, this tap ends here and the user must
                    // tap save again.
                    if (true2) {                                            //已同意權限
                        if (isSave) {
                            // The flag is cleared before the task starts, so a second tap during
                            // the save cannot start another one.
                            isSave = false
                            DialogManager.getInstance().showLoading(mActivity)
                            MyTask(this).execute(qrCode)
                        } else Toast.makeText(
                            mActivity,
                            getString(R.string.save_already),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                1 -> {                                                      //分享
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.share_qr_code)
                    )
                    // Only the image URL is shared, as plain text, not the image itself.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, qrCode)
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            getString(R.string.share_friend)
                        )
                    )
                }
                2 -> {                                                      //讀取
                    // The picked image comes back to onActivityResult under request code 6.
                    startActivityForResult(
                        Intent(
                            Intent.ACTION_PICK
                            , MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        ), 6
                    )
                }
            }
        }
    }

    //分析QR Code
    private fun parseInfoFromBitmap(qrBitmap: Bitmap): Result? {
        val width = qrBitmap.width
        val height = qrBitmap.height
        // Holds one ARGB int per pixel, row by row with stride width; for example, a 400×400
        // bitmap needs 160000 ints.
        val pixelArray = IntArray(width * height)
        qrBitmap.getPixels(pixelArray, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixelArray)
        // GlobalHistogramBinarizer picks one black/white threshold from the histogram of the whole
        // image.
        val binary: Binarizer = GlobalHistogramBinarizer(source)
        val targetBitmap = BinaryBitmap(binary)
        val reader = QRCodeReader()
        // Any decode failure, such as no code being found, is caught, and the method returns null.
        try {
            return reader.decode(targetBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    //儲存QRCode
    private class MyTask
    /**
     * Holds the fragment only through a WeakReference, so a pending save does not keep it from
     * being collected.
     */
    internal constructor(context: QrCodeFragment) : AsyncTask<String, Void?, String?>() {
        private val weakReference: WeakReference<QrCodeFragment> = WeakReference(context)

        override fun doInBackground(vararg voids: String): String? {
            return try {
                val fragment = weakReference.get()
                // A collected or detached fragment gives a null context, which skips the let block
                // and returns null.
                val activity = fragment?.context
                activity?.let {
                    val qrCodeName = UUID.randomUUID()
                    // Files go into a Pictures folder under the external storage root; mkdir's
                    // result is ignored, so an existing folder is fine.
                    val filePath = Environment
                        .getExternalStorageDirectory()
                        .toString() + "/Pictures"
                    val dir = File(filePath)
                    dir.mkdir()
                    // The random UUID name means each save creates a new file rather than
                    // overwriting an old one.
                    val file = File(
                        dir.absolutePath + "/"
                                + qrCodeName + ".jpg"
                    )
                    // The image at the URL in voids[0] is fetched and written as JPEG at quality
                    // 90; use closes the stream even if the write throws.
                    FileOutputStream(file).use { fileOutputStream ->
                        AsyncImageLoader.getBitmapImage(activity, voids[0])
                            .compress(
                                Bitmap.CompressFormat.JPEG,
                                90,
                                fileOutputStream
                            )
                        fileOutputStream.flush()
                    }
                    // Scanning the new file makes it appear in media apps such as the gallery.
                    MediaScannerConnection.scanFile(
                        activity,
                        arrayOf(
                            dir.absolutePath
                                    + "/" + qrCodeName + ".jpg"
                        ),
                        null,
                        null
                    )
                    // The success message is the save_in text plus the full file path, and
                    // onPostExecute shows it as a long toast.
                    activity
                        .getString(R.string.save_in) + dir.absolutePath +
                            "/" + qrCodeName + ".jpg"
                }
            } catch (e: Exception) {
                // Any failure while fetching, writing or scanning is logged, and null is returned
                // so onPostExecute reports a failed save.
                DataManager.getInstance()
                    .doExceptionLog(
                        ExceptionLogReq("QrCodeFragment_doInBackground", e.toString())
                    )
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(s: String?) {
            val fragment = weakReference.get()
            // The result is dropped when the fragment has been collected or is no longer added.
            if (fragment != null && fragment.isAdded) {
                DialogManager.getInstance().cancelLoading()     //隱藏LoadingView
                if (s == null) {                                //未執行
                    // Setting isSave back to true only on failure is what allows another save
                    // attempt.
                    fragment.isSave = true
                    Toast.makeText(
                        fragment.context,
                        fragment.getString(R.string.save_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {                                        //成功
                    Toast.makeText(fragment.context, s, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    //endregion
}
