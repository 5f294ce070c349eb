/*
 * Sorts vocabulary items by spellCorrectDay, largest first, by swapping the arguments to
 * compareValues; elements must be StudyVocabularyListRes.List.
 */
package lab.italkutalk.fragment.video.study

import lab.italkutalk.data.study.StudyVocabularyListRes

/**
 * 依拼寫正確天數遞減排序
 */

class SpellCorrectDayDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as StudyVocabularyListRes.List).spellCorrectDay, (o1 as StudyVocabularyListRes.List).spellCorrectDay)
    }
}
