/*
 * Request carrying a single mode integer on top of BaseRequest.
 */
package lab.italkutalk.data.social

import lab.italkutalk.data.BaseRequest

data class SocialListReq(
    val mode: Int
) : BaseRequest()
