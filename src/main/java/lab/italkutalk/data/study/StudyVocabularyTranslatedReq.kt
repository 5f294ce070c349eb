/*
 * Request body that sends a batch of Translated entries in one array.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyVocabularyTranslatedReq(val translatedList:Array<Translated>)  : BaseRequest(){

}
