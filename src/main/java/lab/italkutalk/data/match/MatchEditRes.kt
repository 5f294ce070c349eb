/*
 * Reply to a match edit, adding no fields to BaseRespond.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRespond

class MatchEditRes : BaseRespond()
