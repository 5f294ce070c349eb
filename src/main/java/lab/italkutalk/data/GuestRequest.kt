/*
 * Request base whose credential fields depend on whether a stored user ID exists; its device
 * fields match BaseRequest.
 */
package lab.italkutalk.data

import android.os.Build
import java.util.Locale
import lab.italkutalk.manager.DataManager

abstract class GuestRequest {
    /**
     * Declared first because guestKey and accessKey read it while initializing; an empty stored ID
     * becomes null.
     */
    val userID: String? = if (DataManager.instance.sp?.userID.isNullOrEmpty()) {
        null
    } else {
        DataManager.instance.sp?.userID
    }

    // Without a user ID the stored access key is sent as the guest key
    val guestKey: String? = if (userID.isNullOrEmpty()) {
        DataManager.instance.sp?.accessKey
    } else {
        null
    }

    /**
     * At most one of guestKey and accessKey is non-null.
     */
    val accessKey: String? = if (userID.isNullOrEmpty()) null else DataManager.instance.sp?.accessKey

    val appVersion = "2.3.3"
    val phoneOS = Build.VERSION.RELEASE
    val phoneBrand = Build.BRAND
    val phoneModel = Build.MODEL
    val phoneRegion = Locale.getDefault().country
}
