/*
 * Response to StudyVocabularyUpdateReq, with no fields beyond those of BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyUpdateRes : BaseRespond()
