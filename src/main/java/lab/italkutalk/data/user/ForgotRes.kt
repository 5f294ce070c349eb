/*
 * Response type adding no fields beyond those of BaseRespond.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class ForgotRes: BaseRespond()
