package lab.italkutalk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Changing any listed entity's columns or keys needs a higher version; without a matching
 * migration Room fails on open unless its builder allows destructive migration.
 */
@Database(
    entities = [
        API::class,
        ApiID::class,
        ChatMessage::class,
        ChatDetail::class,
        ClassClock::class,
        Vocabulary::class,
        Message::class,
        Order::class,
        AddFriend::class,
        WeekRanking::class,
        TotalRanking::class
    ],
    version = 19
)
/**
 * Applies to every entity and DAO here.
 */
@TypeConverters(Converters::class)
abstract class ITUTDatabase : RoomDatabase() {
    abstract fun getOrderDao(): OrderDao
    abstract fun getResendDao(): ResendDao
    abstract fun getAPIDao(): APIDao
    abstract fun getApiIDDao(): ApiIDDao
    abstract fun getChatMessageDao(): ChatMessageDao
    abstract fun getChatDetailDao(): ChatDetailDao
    abstract fun getClassClockDao(): ClassClockDao
    abstract fun getVocabularyDao(): VocabularyDao
    abstract fun getAddFriendDao(): AddFriendDao
    abstract fun getWeekRankingDao(): WeekRankingDao
    abstract fun getTotalRankingDao(): TotalRankingDao
}
