/*
 * Request body with one isPublic flag for the detail switch.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

data class PartnerDetailSwitchReq (val isPublic: Boolean) : BaseRequest()
