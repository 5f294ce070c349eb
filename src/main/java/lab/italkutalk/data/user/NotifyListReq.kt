/*
 * Paged request carrying a skip offset.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class NotifyListReq(
    val skip: Int,
) : BaseRequest() {
    /**
     * Declared in the body, so always 20 and outside equals and copy.
     */
    val limit: Int = 20
}
