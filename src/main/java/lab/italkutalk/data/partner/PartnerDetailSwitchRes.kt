/*
 * Reply whose nested Result holds a single isPublic flag.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

class PartnerDetailSwitchRes(val result: Result) : BaseRespond() {

    class Result(val isPublic: Boolean)
}
