/*
 * Comparator that orders vocabulary entries by correctCount, largest first, by passing b before a
 * to compareValues; with counts 5 and 2, the 5 sorts first.
 */
package lab.italkutalk.fragment.video.study

import java.util.Comparator

import kotlin.comparisons.compareValues

import lab.italkutalk.data.study.StudyVocabularyListRes

class CompareCorrectCountReversed<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues(
            (b as StudyVocabularyListRes.List).correctCount,
            (a as StudyVocabularyListRes.List).correctCount
    )
}
