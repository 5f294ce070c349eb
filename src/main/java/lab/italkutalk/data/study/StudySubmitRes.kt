/*
 * Response type that declares no fields beyond those inherited from BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudySubmitRes : BaseRespond()
