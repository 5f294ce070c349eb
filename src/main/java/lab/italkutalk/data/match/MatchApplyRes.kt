/*
 * Reply to a match application, adding nothing beyond BaseRespond.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRespond

class MatchApplyRes : BaseRespond()
