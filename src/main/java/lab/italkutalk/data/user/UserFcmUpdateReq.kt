package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

/**
 * Sends the current FCM token so push messages can reach this device.
 */
data class UserFcmUpdateReq(
        val fcmToken : String // 접속한 fcm_token
) : BaseRequest()
