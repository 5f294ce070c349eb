/*
 * Empty subclass of BaseRespond that gives this reply its own type.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

class PartnerApplyRes : BaseRespond()
