/*
 * Comparator that orders vocabulary entries by correctCount, smallest first; each argument is cast
 * to StudyVocabularyListRes.List, so a null or any other type throws.
 */
package lab.italkutalk.fragment.video.study

import java.util.Comparator

import kotlin.comparisons.compareValues

import lab.italkutalk.data.study.StudyVocabularyListRes

class CompareCorrectCount<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues(
        (a as StudyVocabularyListRes.List).correctCount,
        (b as StudyVocabularyListRes.List).correctCount
    )
}
