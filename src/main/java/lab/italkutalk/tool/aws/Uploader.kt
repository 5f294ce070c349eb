/*
 * Moves files between the device and an S3 bucket through TransferUtility. An upload goes from a
 * content or file Uri, through getPath to a filesystem path, then to the path overload of
 * beginUpload, which builds a random object key in a folder picked by extension and build type,
 * starts a public-read upload, and returns a server URL built from that key. UploadListener shows
 * a loading dialog from construction, shows percent progress, and cancels the dialog on terminal
 * states or errors. Downloads save to a folder named itut on external storage, under a key rebuilt
 * from the last segment of the given URL.
 */
package lab.italkutalk.tool.aws

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.services.s3.model.CannedAccessControlList

import java.io.File
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.UUID

import lab.italkutalk.BuildConfig
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

class Uploader {

    companion object {

        /**
         * Base listener: it logs state changes and ignores errors and progress; subclasses
         * override what they need.
         */
        open class DownloadListener(): TransferListener {

            override fun onStateChanged(id: Int, newState: TransferState) {
                Method.logE(TAG, "onStateChanged: $id, $newState")
            }

            override fun onError(id: Int, e: Exception) {
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

            }

            /**
             * Must be assigned before it is read; beginUpload and beginDownload both set it before
             * attaching the listener.
             */
            lateinit var url:String

        }

        /**
         * The dialog is built and shown as soon as the listener is constructed, so it is on screen
         * before the transfer starts.
         */
        open class UploadListener(context: Context,showLoading: Boolean = true):DownloadListener(){
            /**
             * Held weakly so a pending transfer does not keep the Activity alive; the callbacks
             * check it before touching the dialog.
             */
            private val mContext = WeakReference(context)
            private val dialog = AlertDialog.Builder(mContext.get()).create()
            private val view:View
            private val progress:ProgressBar
            private val tv_title:TextView
            private val showLoading:Boolean

            init {
                this.showLoading = showLoading
                // The window feature is requested before show(), because features cannot be
                // requested once content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
                // The layout is set after show() because AlertDialog installs its own layout when
                // first shown, which would replace an earlier one.
                view = View.inflate(context,R.layout.dialog_loading2,null)
                dialog.setContentView(view)
                progress = view.findViewById(R.id.progress)
                tv_title = view.findViewById(R.id.tv_title)

                // With showLoading false the dialog is still shown once and then cancelled at
                // once, and onProgressChanged skips its updates.
                if (!showLoading){
                    dialog.cancel()
                }

            }

            override fun onStateChanged(id: Int, newState: TransferState) {
                Method.logE(TAG, "onStateChanged: $id, $newState")

                // 完成、取消或失敗時都要關閉進度條。
                if (newState == TransferState.COMPLETED || newState == TransferState.CANCELED || newState == TransferState.FAILED) {
                    // Despite the message, this runs for CANCELED and FAILED as well as COMPLETED.
                    Method.logE(TAG, "COMPLETED")

                    // dismiss 進度條
                    val activity = mContext.get()
                    // The dialog is only cancelled while the Activity is alive; a context that is
                    // not an Activity, or one that has been collected, leaves it as it is.
                    if (activity is Activity && !activity.isDestroyed) {
                        dialog.cancel()
                    }
                }

            }

            override fun onError(id: Int, e: Exception) {
                Method.logE(TAG, "Error during upload: $id", e)

                // activity 尚未銷毀時才關閉 dialog
                val activity = mContext.get()
                if (activity is Activity && !activity.isDestroyed) {
                    dialog.cancel()
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                Method.logE(TAG, "onProgressChanged: $id, total: $bytesTotal, current: $bytesCurrent")
                // Computed in double before truncation, e.g. 512 of 2048 bytes gives 25, shown as
                // "25%".
                val percentage = (bytesCurrent.toDouble() * 100 / bytesTotal).toInt()

                // The first callback, with zero bytes sent, is skipped and leaves the bar as it
                // was.
                if (bytesCurrent != 0L && showLoading){
                    Method.logE(TAG,percentage.toString())
                    progress.setProgress(percentage)
                    tv_title.setText(percentage.toString()+"%")
                }

            }

        }

        /**
         * Shared by the nested listeners and every function here as the log tag.
         */
        private var TAG = "AWSUploader"

        /**
         * This method is used to upload the file to S3 by using TransferUtility class
         *
         * @param url
         */
        fun beginUpload(context: Context,url: Uri,listener: UploadListener): String? {
            var path: String? = null

            // getPath may throw URISyntaxException; it is logged through DataManager and the path
            // stays null, so the next call shows the toast and returns null.
            try {
                // Got the file path from the Uri
                path = getPath(context,url)
            } catch (e: URISyntaxException) {
                DataManager.getInstance().doExceptionLog(ExceptionLogReq("AWSUploader_beginUpload",e.toString()))
                e.printStackTrace()
            }
            return beginUpload(context,path,listener)
        }

        /**
         * Returns the public URL of the object, or null when the path is null or the file does not
         * exist, in which case no upload starts.
         */
        fun beginUpload(context: Context,filePath: String?,listener: UploadListener,extension:String = ""): String? {
            val uuid = UUID.randomUUID().toString()
            // The UUID without dashes is the object name, so each upload gets a new key even for
            // the same file.
            val fileName = uuid.replace("-", "")
            val transferUtility = Util.getTransferUtility(context)
            if (filePath == null) {
                Toast.makeText(context, "Could not find the filepath of the selected file", Toast.LENGTH_LONG)
                    .show()
                return null
            }

            val file = File(filePath)

            if (!file.exists()) {
                Toast.makeText(context, "Could not find the filepath of the selected file", Toast.LENGTH_LONG)
                    .show()
                return null
            }

            Method.logE(TAG, "onActivityResult:$filePath")
            // For "/x/pic.jpg" this is "<32 hex chars>.jpg"; a null extension gives no suffix.
            var s3 = "${fileName}${getMimeType(filePath!!)}"
            // The folder comes from the extension and the build type, e.g. a debug build puts .jpg
            // under "picture/develop/". Matching is exact, so ".JPG" falls through to "file/".
            var key =
                when (getMimeType(filePath!!)) {
                    ".bmp",".gif",".jpg",".png",".jpeg" -> {
                        (if (BuildConfig.BUILD_TYPE == "debug") "picture/develop/" else "picture/production/") + s3
                    }
                    ".mp4" -> {
                        (if (BuildConfig.BUILD_TYPE == "debug") "video/develop/" else "video/production/") + s3
                    }
                    ".3gpp",".mp3" -> {
                        (if (BuildConfig.BUILD_TYPE == "debug") "voice/develop/" else "voice/production/") + s3
                    }
                    else -> {
                        (if (BuildConfig.BUILD_TYPE == "debug") "file/develop/" else "file/production/") + s3
                    }
                }

            // An ".mp3" extension argument moves the key into the voice folder but keeps the
            // file's own extension in the object name.
            when(extension){
                ".mp3" ->{
                    key = (if (BuildConfig.BUILD_TYPE == "debug") "voice/develop/" else "voice/production/") + s3
                }
            }

            // Uploaded with a PublicRead ACL, so the object can be read without credentials.
            val observer = transferUtility?.upload(
                Constants.BUCKET_NAME,
                key,
                file,
                CannedAccessControlList.PublicRead
            )

            // TransferUtility 有在傳文檔時的錯誤檢查機制，在 beginUpload 方法內新增 TransferListener，可以對傳送狀態做一些事。
            Method.logE(TAG, "${DataManager.instance.serverUrl}s3/${observer?.key}")
            // The URL is set before the listener is attached, so callbacks may read it, and it is
            // what the caller gets back.
            listener.url = "${DataManager.instance.serverUrl}s3/${observer?.key}"
            observer?.setTransferListener(listener)

            return listener.url
        }

        /*
             * Gets the file path of the given Uri.
             */
        @SuppressLint("NewApi")
        @Throws(URISyntaxException::class)
        private fun getPath(context: Context,url: Uri): String? {
            // Document Uris are first turned into a plain content Uri, plus a selection where
            // needed, and the shared query below then reads the "_data" column.
            var uri = url
            var selection: String? = null
            var selectionArgs: Array<String>? = null
            if (DocumentsContract.isDocumentUri(context.applicationContext, uri)) {
                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // For a document id such as "primary:DCIM/a.jpg", the part after the colon is
                    // appended to the external storage root, giving ".../DCIM/a.jpg".
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // Only numeric ids can be put onto the public downloads Uri; any other id
                    // returns null.
                    val numericId = id.toLongOrNull() ?: return null
                    uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), numericId
                    )
                } else if (isMediaDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // An id such as "image:42" picks the images collection and selects row 42;
                    // other types keep the document Uri but still get the selection.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    when (type) {
                        "image" -> uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])
                }
            }
            // The scheme is compared ignoring case, so "content" Uris match here.
            if ("Content".equals(uri.scheme, ignoreCase = true)) {
                val projection = arrayOf("_data")
                try {
                    val cursor =
                        context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
                    // use closes the cursor on every path; only the first row is read.
                    cursor?.use {
                        val columnIndex = cursor.getColumnIndexOrThrow("_data")
                        if (cursor.moveToFirst()) {
                            val string = cursor.getString(columnIndex)
                            return string
                        }
                    }
                } catch (e:Exception) {
                    // Query failures are logged and fall through to return null.
                    DataManager.getInstance().doExceptionLog(ExceptionLogReq("AWSUploader_getPath",e.toString()))
                }

            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
            // Reached when no row was found, a query failed, or the scheme is neither content nor
            // file.
            return null
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is ExternalStorageProvider.
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents".equals(uri.authority)
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is DownloadsProvider.
         */
        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents".equals(uri.authority)
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is MediaProvider.
         */
        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents".equals(uri.authority)
        }

        /**
         * Local target for downloads: the external storage root, then "/itut/", then the given
         * name.
         */
        fun filePech(url: String): String {
            val pech = Environment.getExternalStorageDirectory().toString()+ "/itut/"+ url

            return pech
        }

        /**
         * The key is always in the "file" folder for the build type, whatever the file kind, so
         * only objects stored under "file/" can be fetched this way.
         */
        fun beginDownload(context: Context,url: String,filename:String,listener: DownloadListener) {
            listener.url = url
            var file = File(filePech(filename))
            val transferUtility = Util.getTransferUtility(context)
            transferUtility?.download(
                Constants.BUCKET_NAME,
                "${if (BuildConfig.BUILD_TYPE == "debug") "file/develop/" else "file/production/"}${getkey(url)}",
                file
            )?.setTransferListener(listener)
        }

        private fun getMimeType(url: String):String{
            val extensionName = MimeTypeMap.getFileExtensionFromUrl(url)
            // Only a null result gives an empty string; any other result gets a leading dot, e.g.
            // "mp4" becomes ".mp4".
            return if (extensionName != null) ".$extensionName" else ""
        }

        private fun getkey(url:String):String{
            return url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size-1]
        }
    }



}
