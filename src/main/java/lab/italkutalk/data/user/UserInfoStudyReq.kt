package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

/**
 * Declares no fields; it sends only what BaseRequest holds.
 */
class UserInfoStudyReq : BaseRequest()
