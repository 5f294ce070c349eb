/*
 * Context helpers for resource lookup, pixel sizes, memory info and one encrypted text file. The
 * encrypted pair share a fixed path under filesDir/encrypt and a MasterKeys AES-256-GCM key.
 * getEncryptedFile returns an empty string until setEncryptedFile has written the file. Both catch
 * every exception, log it through DataManager and do not rethrow. The trailing wrappers expose
 * each extension as a plain function with the context first.
 */
package lab.italkutalk.helper

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.DisplayMetrics

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys

import java.io.File

import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager

/**
 * Returns 0 when no drawable named level<N> exists, since getIdentifier finds nothing.
 */
fun Context.getLevelImage(level: Int): Int {
    return resources.getIdentifier(String.format("level%d", level), "drawable", this.packageName)
}

fun Context.getPixel(dp: Int): Int {
    // Adding 0.5 rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
    return (dp * this.resources.displayMetrics.density + 0.5f).toInt()
}

fun Context.getScreenPixel(): Pair<Int, Int> {
    // The context must be an Activity; any other Context throws ClassCastException at the cast.
    val dm = DisplayMetrics()
    (this as Activity).windowManager.defaultDisplay.getMetrics(dm)
    return Pair(dm.widthPixels, dm.heightPixels)
}

fun Context.getAvailableMemory(): ActivityManager.MemoryInfo {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    // If the service is unavailable, the returned info keeps its default zero values.
    activityManager?.getMemoryInfo(memoryInfo)
    return memoryInfo
}

fun Context.setEncryptedFile(type: EncryptedFileType, content: String) {
    try {
        val spec = MasterKeys.AES256_GCM_SPEC
        val masterKeyAlias = MasterKeys.getOrCreate(spec)
        val root = this.filesDir.absolutePath + "/" + "encrypt"
        val rootFile = File(root)
        if (!rootFile.exists()) {
            rootFile.mkdirs()
        }
        when (type) {
            EncryptedFileType.Password -> {
                val originFile = File(rootFile, "password.txt")
                // The old file is deleted first, because EncryptedFile will not open output over a
                // file that already exists.
                if (originFile.exists()) {
                    originFile.delete()
                }
                val file = EncryptedFile.Builder(originFile, this, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
                file.openFileOutput().bufferedWriter().use {
                    it.write(content)
                }
            }
        }

    } catch (e: Exception) {
        DataManager.instance.doExceptionLog(ExceptionLogReq("ContextHelper_setEncryptedFile", e.toString()))
        e.printStackTrace()
    }
}

fun Context.getEncryptedFile(type: EncryptedFileType): String {
    var content = ""
    try {
        val spec = MasterKeys.AES256_GCM_SPEC
        val masterKeyAlias = MasterKeys.getOrCreate(spec)
        val root = this.filesDir.absolutePath + "/" + "encrypt"
        when (type) {
            EncryptedFileType.Password -> {
                val originFile = File(root, "password.txt")
                if (originFile.exists()) {
                    val file = EncryptedFile.Builder(originFile, this, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
                    // Only the first line is returned; an empty file gives an empty string.
                    content = file.openFileInput().bufferedReader().use { it.readLine() } ?: ""
                }
            }
        }
    } catch (e: Exception) {
        DataManager.instance.doExceptionLog(ExceptionLogReq("ContextHelper_getEncryptedFile", e.toString()))
        e.printStackTrace()
    }
    return content
}

// Receiver-first forms of the extensions above, as most callers write them.
@JvmName("levelImageOf") fun getLevelImage(context: Context, level: Int) = context.getLevelImage(level)
@JvmName("pixelOf") fun getPixel(context: Context, dp: Int) = context.getPixel(dp)
@JvmName("screenPixelOf") fun getScreenPixel(context: Context) = context.getScreenPixel()
@JvmName("setEncryptedFileOf") fun setEncryptedFile(context: Context, type: EncryptedFileType, content: String) = context.setEncryptedFile(type, content)
@JvmName("encryptedFileOf") fun getEncryptedFile(context: Context, type: EncryptedFileType) = context.getEncryptedFile(type)
