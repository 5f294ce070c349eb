/*
 * Adds no fields of its own to BaseRespond, so it carries only inherited content.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class VerifyEmailRes : BaseRespond()
