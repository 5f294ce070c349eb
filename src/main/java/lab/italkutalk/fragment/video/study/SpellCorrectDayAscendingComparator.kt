/*
 * Sorts vocabulary items by spellCorrectDay, smallest first; any element that is not a
 * StudyVocabularyListRes.List throws ClassCastException.
 */
package lab.italkutalk.fragment.video.study

import lab.italkutalk.data.study.StudyVocabularyListRes

/**
 * 依拼寫正確天數遞增排序
 */

class SpellCorrectDayAscendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as StudyVocabularyListRes.List).spellCorrectDay, (o2 as StudyVocabularyListRes.List).spellCorrectDay)
    }
}
