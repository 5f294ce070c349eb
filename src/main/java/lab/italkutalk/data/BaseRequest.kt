/*
 * Base request carrying stored credentials and device details, each read once when an instance is
 * constructed.
 */
package lab.italkutalk.data

import android.os.Build
import java.util.Locale
import lab.italkutalk.manager.DataManager

open class BaseRequest() {
    /**
     * Null when DataManager.instance.sp is null.
     */
    val accessKey: String? = DataManager.instance.sp?.accessKey
    val userID: String? = DataManager.instance.sp?.userID
    val appVersion: String = "2.3.3"
    val phoneOS = Build.VERSION.RELEASE
    val phoneBrand = Build.BRAND
    val phoneModel = Build.MODEL
    val phoneRegion = Locale.getDefault().country
}
