package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest
import lab.italkutalk.manager.DataManager

/**
 * The default is read when the object is created, so it takes the stored userID at that moment and
 * is null when sp is null.
 */
data class UserInfoReq(
        val visitedID : String? = DataManager.instance.sp?.userID
) : BaseRequest()
