package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

/**
 * Declares no fields of its own; anything returned arrives through BaseRespond.
 */
class UserFcmUpdateRes : BaseRespond()
