package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

class UnReadNotifyReq : BaseRequest()
{
    /**
     * A fixed string sent with every instance; change it here to report a different version.
     */
    val version = "2.3.3"
}
