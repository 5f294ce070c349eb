package lab.italkutalk.database

const val DATABASE_NAME = "MyDatabase"
const val DB_Version = 19
const val Table_ChatMessage = "ChatMessage"
const val Table_ChatDetail = "ChatDetail"
const val Table_API = "API"
const val Table_API_ID = "API_ID"
const val Table_ChatRoomResend = "Message"
const val Table_ClassClock = "ClassClock"
const val Table_Vocabulary = "Vocabulary"
/**
 * Order is an SQL keyword, so queries must put this table name in backticks.
 */
const val Table_Order = "Order"
const val Table_AddFriend = "AddFriend"
const val Table_WeekRanking = "WeekRanking"
const val Table_TotalRanking = "TotalRanking"
