/*
 * Sign-up reply that adds no fields beyond those inherited from BaseRespond.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.BaseRespond

class SignUpRes: BaseRespond()
