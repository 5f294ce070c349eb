/*
 * Reply with no fields of its own beyond those that BaseRespond defines.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyTranslatedRes : BaseRespond()
