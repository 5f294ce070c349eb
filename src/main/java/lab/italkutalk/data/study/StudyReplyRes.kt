/*
 * Response to a study reply; it declares no fields beyond those of BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyReplyRes : BaseRespond()
