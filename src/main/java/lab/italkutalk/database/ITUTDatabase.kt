/*
 * Declares the Room database over eleven entity tables at schema version 19, applies Converters
 * database-wide for ArrayList<Int> columns, and exposes abstract DAO getters whose implementations
 * Room generates. The database file name and the table names are kept as top-level constants.
 */
package lab.italkutalk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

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


const val DATABASE_NAME = "MyDatabase"
const val DB_Version = 19
const val Table_ChatMessage = "ChatMessage"
const val Table_ChatDetail = "ChatDetail"
const val Table_API = "API"
const val Table_API_ID = "API_ID"
const val Table_ChatRoomResend = "Message"
const val Table_ClassClock = "ClassClock"
const val Table_Vocabulary = "Vocabulary"
const val Table_Order = "Order"
const val Table_AddFriend = "AddFriend"
const val Table_WeekRanking = "WeekRanking"
const val Table_TotalRanking = "TotalRanking"
