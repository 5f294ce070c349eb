/*
 * Pairs a vocabulary ID with its translation, as one element of
 * StudyVocabularyTranslatedReq.translatedList.
 */
package lab.italkutalk.data.study

class Translated(val vocabularyID: String, val translated: String) {
}
