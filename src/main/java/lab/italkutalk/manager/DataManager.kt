/*
 * Acts as the app's single data hub: a singleton Observable that wraps a Room database, a
 * shared-preferences profile store and one OkHttp client. Server calls are enqueued asynchronously
 * and parsed with Gson into the response class each caller names. When asked, successful replies
 * are cached in Room, and every result is pushed to all registered Observers through
 * notifyChanged. Local reads also run on a background executor and report either through that same
 * channel or through callbacks. initDataStore must run before any storage call, since every
 * database access and every use of sp goes through nullable fields and quietly does nothing while
 * they are unset. Notifications sent from this class arrive on background threads, and each
 * observer receives every object, so observers must filter by runtime type.
 */
package lab.italkutalk.manager

import android.content.Context
import android.os.AsyncTask
import android.util.Pair
import androidx.room.Room
import com.google.gson.Gson
import java.io.IOException
import java.util.Observable
import java.util.concurrent.TimeUnit
import lab.italkutalk.BuildConfig
import lab.italkutalk.data.BaseRequest
import lab.italkutalk.data.BaseRespond
import lab.italkutalk.data.ErrorMsg
import lab.italkutalk.data.GuestKeyRes
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.YouTubeDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomDetailReq
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomEditReq
import lab.italkutalk.data.chatRoom.ChatRoomEditRes
import lab.italkutalk.data.chatRoom.ChatRoomListReq
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgCheckReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgCheckRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgTransitReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgTransitRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawRes
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditReq
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditRes
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetReq
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetRes
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusReq
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusRes
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.cue.CueDeleteReq
import lab.italkutalk.data.cue.CueDeleteRes
import lab.italkutalk.data.cue.CueEditReq
import lab.italkutalk.data.cue.CueEditRes
import lab.italkutalk.data.cue.CueLikeReq
import lab.italkutalk.data.cue.CueLikeRes
import lab.italkutalk.data.cue.CueListReq
import lab.italkutalk.data.cue.CueListRes
import lab.italkutalk.data.cue.CueMessageDelReq
import lab.italkutalk.data.cue.CueMessageDelRes
import lab.italkutalk.data.cue.CueMessageLeaveReq
import lab.italkutalk.data.cue.CueMessageLeaveRes
import lab.italkutalk.data.cue.CueMessageReq
import lab.italkutalk.data.cue.CueMessageRes
import lab.italkutalk.data.cue.CuePostReq
import lab.italkutalk.data.cue.CuePostRes
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.inAppPay.InAppPayDiscountCheckReq
import lab.italkutalk.data.inAppPay.InAppPayDiscountCheckRes
import lab.italkutalk.data.inAppPay.InAppPayGoodsRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateRes
import lab.italkutalk.data.inAppPay.InAppPayOrderRes
import lab.italkutalk.data.inAppPay.InAppPayTestFlightRes
import lab.italkutalk.data.leaderboard.LeaderboardCountryPeopleRes
import lab.italkutalk.data.leaderboard.LeaderboardCountryRes
import lab.italkutalk.data.leaderboard.LeaderboardPeopleReq
import lab.italkutalk.data.leaderboard.LeaderboardPeopleRes
import lab.italkutalk.data.match.FriendMatchRes
import lab.italkutalk.data.match.MatchApplyReq
import lab.italkutalk.data.match.MatchApplyRes
import lab.italkutalk.data.match.MatchEditReq
import lab.italkutalk.data.match.MatchEditRes
import lab.italkutalk.data.match.MatchListRes
import lab.italkutalk.data.match.MatchStatusRes
import lab.italkutalk.data.partner.PartnerApplyReq
import lab.italkutalk.data.partner.PartnerApplyRes
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerDetailSwitchReq
import lab.italkutalk.data.partner.PartnerDetailSwitchRes
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerEternalMatchRes
import lab.italkutalk.data.partner.PartnerInfoEditReq
import lab.italkutalk.data.partner.PartnerInfoEditRes
import lab.italkutalk.data.partner.PartnerInfoReq
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.data.partner.PartnerLearnStatusReq
import lab.italkutalk.data.partner.PartnerLearnStatusRes
import lab.italkutalk.data.partner.PartnerMatchReq
import lab.italkutalk.data.partner.PartnerMatchRes
import lab.italkutalk.data.partner.PartnerSystemStatusReq
import lab.italkutalk.data.partner.PartnerSystemStatusRes
import lab.italkutalk.data.register.SignUpReq
import lab.italkutalk.data.register.SignUpRes
import lab.italkutalk.data.register.SupplyInfoReq
import lab.italkutalk.data.register.SupplyInfoRes
import lab.italkutalk.data.register.VerifyReq
import lab.italkutalk.data.register.VerifyRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.social.SocialUserEditReq
import lab.italkutalk.data.social.SocialUserEditRes
import lab.italkutalk.data.study.StudyClassInfoReq
import lab.italkutalk.data.study.StudyClassInfoRes
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.study.StudyCollectionReq
import lab.italkutalk.data.study.StudyCollectionRes
import lab.italkutalk.data.study.StudyGradeReq
import lab.italkutalk.data.study.StudyGradeRes
import lab.italkutalk.data.study.StudyLevelReq
import lab.italkutalk.data.study.StudyLevelRes
import lab.italkutalk.data.study.StudyListReq
import lab.italkutalk.data.study.StudyListRes
import lab.italkutalk.data.study.StudyNotifyListRes
import lab.italkutalk.data.study.StudyPracticeRecordReq
import lab.italkutalk.data.study.StudyPracticeRecordRes
import lab.italkutalk.data.study.StudyProfileEditReq
import lab.italkutalk.data.study.StudyProfileEditRes
import lab.italkutalk.data.study.StudyProfileReq
import lab.italkutalk.data.study.StudyProfileRes
import lab.italkutalk.data.study.StudyRelateSentenceReq
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.data.study.StudyReplyReq
import lab.italkutalk.data.study.StudyReplyRes
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.data.study.StudySpeakRateRes
import lab.italkutalk.data.study.StudySubmitCancelReq
import lab.italkutalk.data.study.StudySubmitCancelRes
import lab.italkutalk.data.study.StudySubmitReq
import lab.italkutalk.data.study.StudySubmitRes
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.data.study.StudyVocabularyEditRes
import lab.italkutalk.data.study.StudyVocabularyLanguageReq
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.study.StudyVocabularyListReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularySpeechRecordReq
import lab.italkutalk.data.study.StudyVocabularySpeechRecordRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedLanguageRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedReq
import lab.italkutalk.data.study.StudyVocabularyTranslatedRes
import lab.italkutalk.data.study.StudyVocabularyUpdateReq
import lab.italkutalk.data.study.StudyVocabularyUpdateRes
import lab.italkutalk.data.user.CheckEmailReq
import lab.italkutalk.data.user.CheckEmailRes
import lab.italkutalk.data.user.ForgotReq
import lab.italkutalk.data.user.ForgotRes
import lab.italkutalk.data.user.LogoutRes
import lab.italkutalk.data.user.NotifyDeleteReq
import lab.italkutalk.data.user.NotifyDeleteRes
import lab.italkutalk.data.user.NotifyListReq
import lab.italkutalk.data.user.NotifyListRes
import lab.italkutalk.data.user.PasswordResetReq
import lab.italkutalk.data.user.PasswordResetRes
import lab.italkutalk.data.user.SignInReq
import lab.italkutalk.data.user.SignInRes
import lab.italkutalk.data.user.SystemLanguageReq
import lab.italkutalk.data.user.SystemLanguageRes
import lab.italkutalk.data.user.UnReadNotifyReq
import lab.italkutalk.data.user.UnReadNotifyRes
import lab.italkutalk.data.user.UserFcmUpdateReq
import lab.italkutalk.data.user.UserFcmUpdateRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.data.user.UserInfoStudyReq
import lab.italkutalk.data.user.UserInfoStudyRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.data.user.UserMoodEditReq
import lab.italkutalk.data.user.UserMoodEditRes
import lab.italkutalk.data.user.UserSearchReq
import lab.italkutalk.data.user.UserSearchRes
import lab.italkutalk.data.user.VerifyEmailReq
import lab.italkutalk.data.user.VerifyEmailRes
import lab.italkutalk.data.video.StudyQuizRecordReq
import lab.italkutalk.data.video.StudyQuizRecordRes
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.data.video.VideoCollectionReq
import lab.italkutalk.data.video.VideoCollectionRes
import lab.italkutalk.data.video.VideoDeleteMessageReq
import lab.italkutalk.data.video.VideoDeleteMessageRes
import lab.italkutalk.data.video.VideoDeleteReq
import lab.italkutalk.data.video.VideoDeleteRes
import lab.italkutalk.data.video.VideoDetailReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.data.video.VideoEditMessageReq
import lab.italkutalk.data.video.VideoEditMessageRes
import lab.italkutalk.data.video.VideoEditReq
import lab.italkutalk.data.video.VideoEditRes
import lab.italkutalk.data.video.VideoListReq
import lab.italkutalk.data.video.VideoListRes
import lab.italkutalk.data.video.VideoPostReq
import lab.italkutalk.data.video.VideoPostRes
import lab.italkutalk.data.video.VideoSendMessageReq
import lab.italkutalk.data.video.VideoSendMessageRes
import lab.italkutalk.data.video.VideoStudyLogReq
import lab.italkutalk.data.video.VideoStudyLogRes
import lab.italkutalk.data.webRTC.StreamRejectReq
import lab.italkutalk.data.webRTC.StreamRejectRes
import lab.italkutalk.database.API
import lab.italkutalk.database.AddFriend
import lab.italkutalk.database.ApiID
import lab.italkutalk.database.ChatMessage
import lab.italkutalk.database.ClassClock
import lab.italkutalk.database.ITUTDatabase
import lab.italkutalk.database.Message
import lab.italkutalk.database.Order
import lab.italkutalk.database.TotalRanking
import lab.italkutalk.database.Vocabulary
import lab.italkutalk.database.WeekRanking
import lab.italkutalk.helper.EncryptedFileType
import lab.italkutalk.helper.getEncryptedFile
import lab.italkutalk.helper.setEncryptedFile
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.UserInfoSharedPreferences
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Extends java.util.Observable so that any screen can call addObserver and receive every response.
 * The private constructor keeps the companion instance the only one, so all callers share one
 * database handle, one preferences wrapper and one HTTP client.
 */
class DataManager private constructor() : Observable() {

    companion object {
        @JvmField
        val instance = DataManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Null until initDataStore runs and again after closeDatabase. Every use goes through ?., so
     * storage calls made in those windows are skipped without error, and reads then report nothing
     * or null.
     */
    private var db: ITUTDatabase? = null
    /**
     * Profile store that doUserInfo and doUserInfoUpdate fill from successful replies;
     * cleanLocalData clears it unless asked to wipe only the database.
     */
    var sp: UserInfoSharedPreferences? = null

    fun initDataStore(context: Context) {
        sp = UserInfoSharedPreferences(context)
        // fallbackToDestructiveMigration means that when the schema version changes without a
        // matching migration, Room drops and recreates all tables instead of failing to open.
        // Every cached reply, pending resend row and stored order is then lost.
        db = Room.databaseBuilder(context, ITUTDatabase::class.java, "MyDatabase").fallbackToDestructiveMigration().build()
    }

    /**
     * After this, db is null, so later storage calls become no-ops until initDataStore runs again;
     * tasks already queued on the background executor may also find it null.
     */
    fun closeDatabase() {
        if (db != null) {
            db?.close()
            db = null
        }
    }

    /**
     * Wipes every Room table and, unless onlyDB is true, the profile preferences. clearAllTables
     * runs on the calling thread, and Room throws when that is the main thread for a database
     * built without allowMainThreadQueries, as this one is, so call this from a worker thread.
     */
    fun cleanLocalData(onlyDB: Boolean = false) {
        db?.clearAllTables()
        if (!onlyDB)
            sp?.clear()
    }

    /**
     * Answers whether a plain (not per-ID) cached reply exists for the response class, looked up
     * by its simple name, as httpGet and httpPost store it. complete runs on a background thread
     * and gets true only when a row is found; it gets false when there is no row, when the
     * database is not open, or when the lookup throws.
     */
    fun hasLocalData(resOfT: Class<*>, complete: (Boolean) -> Unit) {
        AsyncTask.execute {
            try {
                val json = db?.getAPIDao()?.getByName(resOfT.simpleName)
                complete(json != null)
            } catch (e: Exception) {
                // doExceptionLog is called with isSend left false, so the error is not posted to
                // the server; only the stack trace is printed.
                DataManager.instance.doExceptionLog(ExceptionLogReq("DataManager_hasLocalData", e.toString()))
                e.printStackTrace()
                complete(false)
            }
        }
    }

    /**
     * Reads the plain cached JSON for resOfT and broadcasts the bare parsed object, just as a
     * fresh network reply would arrive, so observers cannot tell the two apart. Nothing is sent
     * when no row exists or the database is closed.
     */
    fun getLocalData(resOfT: Class<*>) {
        AsyncTask.execute {
            try {
                val json = db?.getAPIDao()?.getByName(resOfT.simpleName)
                if (json != null) {
                    val res = Gson().fromJson(json.json, resOfT)
                    notifyChanged(res)
                }
            } catch (e: Exception) {
                DataManager.instance.doExceptionLog(ExceptionLogReq("DataManager_getLocalData", e.toString()))
                e.printStackTrace()
            }
        }
    }

    /**
     * Same lookup as getLocalData, but the parsed reply is wrapped in LocalData, so an observer
     * can treat cached content differently from the live reply a following do* call brings.
     */
    fun getLocalData2(resOfT: Class<*>) {
        AsyncTask.execute {
            try {
                val json = db?.getAPIDao()?.getByName(resOfT.simpleName)
                if (json != null) {
                    val res = Gson().fromJson(json.json, resOfT)
                    notifyChanged(LocalData(res))
                }
            } catch (e: Exception) {
                DataManager.instance.doExceptionLog(ExceptionLogReq("DataManager_getLocalData", e.toString()))
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads a per-ID cached reply from the ApiID table, wrapped in LocalData. The id must match
     * the key httpPost built when saving. For example, a VideoDetailRes is stored under its
     * videoID, and a VideoListRes under language followed by mode, so language 2 with mode 0 is
     * found with id "20".
     */
    fun getLocalDataByID(resOfT: Class<*>, id: String) {
        AsyncTask.execute {
            try {
                val json = db?.getApiIDDao()?.getByName(resOfT.simpleName, id)
                if (json != null) {
                    val res = Gson().fromJson(json.json, resOfT)
                    notifyChanged(LocalData(res))
                }
            } catch (e: Exception) {
                DataManager.instance.doExceptionLog(ExceptionLogReq("DataManager_getLocalDataByID", e.toString()))
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores caller-supplied JSON under the simple name of resOfT: in the ApiID table when ID is
     * non-empty, otherwise in the plain API table. This is the same split the readers above use. A
     * null resOfT makes the call do nothing, and failures are only logged.
     */
    fun setLocalData(resOfT: Class<*>? = null, json: String, ID: String = "") {
        if (resOfT == null) return
        AsyncTask.execute {
            try {
                if (ID.isNotEmpty())
                    db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, ID, json))
                else
                    db?.getAPIDao()?.insert(API(resOfT.simpleName, json))
                Method.logE("setLocalData", json)
            }catch (e: Exception){
                Method.logE("setLocalData", e.message.toString())
            }
        }
    }

    /**
     * Loads the stored chat row for a room and may notify twice: first the parsed ChatRoomMsgRes
     * when the row holds JSON, then the ChatMessage row itself. A parse failure is logged and the
     * row is still sent; with no row, or with the database closed, nothing is sent.
     */
    fun getChatRoomRecord(roomID: String) {
        AsyncTask.execute {
            val message = db?.getChatMessageDao()?.getByID(roomID)
            if (message != null) {
                try {
                    if (message.json != null) {
                        val res = Gson().fromJson<ChatRoomMsgRes>(message.json, ChatRoomMsgRes::class.java)
                        notifyChanged(res)
                    }
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq("ChatMessageDao", e.toString()))
                    Method.logE("ChatMessageDao", e.toString())
                }
                // Sent even when the JSON was null or failed to parse, so listeners can still get
                // back what recordMessage stored.
                notifyChanged(message)
            }
        }
    }

    /**
     * Saves text for a room. record returns how many rows it changed, and only when that is 0 is a
     * new row inserted with empty JSON, so a room that already has a row is updated in place
     * rather than given a second insert. With the database closed, count is null and nothing is
     * written.
     */
    fun recordMessage(roomID: String, text: String) {
        AsyncTask.execute {
            val count = db?.getChatMessageDao()?.record(roomID, text)
            if (count != null && count < 1)
                db?.getChatMessageDao()?.insert(ChatMessage(roomID, "", text))
        }
    }

    /**
     * Stores one outgoing message for resending. Rows here are addressed by room, send time and
     * content together, and the other resend methods must pass the same three values to reach a
     * row.
     */
    fun setResendMessage(roomID: String, sendTime: Long, content: String, json: String) {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.insert(Message(roomID, sendTime, content, json))
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Changes the resend flag of the row matched by room, send time and content.
     */
    fun updateMessageStatus(roomID: String, sendTime: Long, content: String, isResend: Boolean) {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.updateStatus(roomID, sendTime, content, isResend)
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Moves the matched row to newTime and replaces its JSON; later calls must then use newTime as
     * the send time to find it again.
     */
    fun updateResendMessage(roomID: String, sendTime: Long, content: String, newTime: Long, json: String) {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.update(roomID, sendTime, content, newTime, json)
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Hands all resend rows of a room to callBack on a background thread. callBack is not called
     * when the database is closed or the query throws.
     */
    fun getAllResendMessage(roomID: String, callBack: (Array<Message>) -> Unit) {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.getAll(roomID)?.let {
                    callBack(it)
                }
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Runs updateAllResend over the whole table at once, with no room or message filter passed
     * from here.
     */
    fun setMessageResend() {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.updateAllResend()
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Removes the row matched by room, send time and content; a row whose time was moved by
     * updateResendMessage must be addressed by its new time.
     */
    fun deleteResendMessage(roomID: String, sendTime: Long, content: String) {
        AsyncTask.execute {
            try {
                db?.getResendDao()?.delete(roomID, sendTime, content)
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Records a purchase locally. updateOrder and deleteOrder find rows by goodsID together with
     * purchaseToken, and code defaults to an empty string.
     */
    fun addOrder(goodsID: String, purchaseToken: String, purchaseTime: Long, orderId: String, sku: String, cost: Double, currency: String, code: String = "") {
        AsyncTask.execute {
            try {
                db?.getOrderDao()?.insert(Order(goodsID, purchaseToken, purchaseTime, orderId, sku, cost, currency, code))
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Hands every stored order to callBack on a background thread; nothing is called when the
     * database is closed or the query throws.
     */
    fun getOrder(callBack: (Array<Order>) -> Unit) {
        AsyncTask.execute {
            try {
                db?.getOrderDao()?.getAll()?.let {
                    callBack(it)
                }
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Sets the order-created flag of the order matched by goodsID and purchaseToken.
     */
    fun updateOrder(isOrderCreate: Boolean, goodsID: String, purchaseToken: String) {
        AsyncTask.execute {
            try {
                db?.getOrderDao()?.updateOrder(isOrderCreate, goodsID, purchaseToken)
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Removes the order matched by both goodsID and purchaseToken; goodsID alone is not enough to
     * reach it.
     */
    fun deleteOrder(goodsID: String, purchaseToken: String) {
        AsyncTask.execute {
            try {
                db?.getOrderDao()?.deleteOrder(goodsID, purchaseToken)
            } catch (e: Exception) {
                Method.logE("Resend", e.message.toString())
            }
        }
    }

    /**
     * Stores a user ID in the AddFriend table; getFriend returns all stored IDs and deleteFriend
     * removes one by ID.
     */
    fun addFriend(userID: String) {
        AsyncTask.execute {
            try {
                db?.getAddFriendDao()?.insert(AddFriend(userID))
            } catch (e: Exception) {
                Method.logE("addFriend", e.message.toString())
            }
        }
    }

    /**
     * callBack runs on a background thread and is skipped when the database is closed or the query
     * throws.
     */
    fun getFriend(callBack: (Array<AddFriend>) -> Unit) {
        AsyncTask.execute {
            try {
                db?.getAddFriendDao()?.getAll()?.let {
                    callBack(it)
                }
            } catch (e: Exception) {
                Method.logE("addFriend", e.message.toString())
            }
        }
    }

    fun deleteFriend(userID: String) {
        AsyncTask.execute {
            try {
                db?.getAddFriendDao()?.delete(userID)
            } catch (e: Exception) {
                Method.logE("addFriend", e.message.toString())
            }
        }
    }

    /**
     * Stores the three weekly figures in one row as given, with no range checks.
     */
    fun setWeekRanking(lastCount: Int, myCount: Int, currentRank: Int) {
        AsyncTask.execute {
            try {
                db?.getWeekRankingDao()?.insert(WeekRanking(lastCount, myCount, currentRank))
            } catch (e: Exception) {
                Method.logE("setWeekRanking", e.message.toString())
            }
        }
    }

    /**
     * Calls callBack once with the stored row, or with null when there is no row or the database
     * is closed. The return@execute after the first call keeps the fall-through null call from
     * following it. If the query throws, callBack is never called.
     */
    fun getWeekRanking(callBack: (WeekRanking?) -> Unit) {
        AsyncTask.execute {
            try {
                // let is used without ?., so a null result also enters the block and is handled by
                // the check inside.
                db?.getWeekRankingDao()?.get().let {
                    if (it != null) {
                        callBack(it)
                        return@execute
                    }
                }
                callBack(null)
            } catch (e: Exception) {
                Method.logE("setWeekRanking", e.message.toString())
            }
        }
    }

    /**
     * Stores the three total-ranking figures in one row as given, like setWeekRanking.
     */
    fun setTotalRanking(lastCount: Int, myCount: Int, currentRank: Int) {
        AsyncTask.execute {
            try {
                db?.getTotalRankingDao()?.insert(TotalRanking(lastCount, myCount, currentRank))
            } catch (e: Exception) {
                Method.logE("setTotalRanking", e.message.toString())
            }
        }
    }

    /**
     * Same contract as getWeekRanking, for the total-ranking row.
     */
    fun getTotalRanking(callBack: (TotalRanking?) -> Unit) {
        AsyncTask.execute {
            try {
                db?.getTotalRankingDao()?.get().let {
                    if (it != null) {
                        callBack(it)
                        return@execute
                    }
                }
                callBack(null)
            } catch (e: Exception) {
                Method.logE("setTotalRanking", e.message.toString())
            }
        }
    }

    /**
     * Passes the stored clock and room ID lists for a user to complete, or null for both when no
     * row exists or the database is closed. The try covers complete itself, so an exception thrown
     * by the callback is logged and complete is not called a second time.
     */
    fun getClassClock(userID: String, complete: (ArrayList<String>?, ArrayList<String>?) -> Unit) {
        AsyncTask.execute {
            val clock = db?.getClassClockDao()?.getByID(userID)
            if (clock != null) {
                try {
                    complete(clock.clock, clock.roomID)
                    return@execute
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq("ClassClockDao", e.toString()))
                    Method.logE("ClassClockDao", e.toString())
                    return@execute
                }
            }
            complete(null, null)
        }
    }

    /**
     * Stores both lists under userID for getClassClock; errors here are not caught.
     */
    fun setClassClock(userID: String, clock: ArrayList<String>, roomID: ArrayList<String>) {
        AsyncTask.execute {
            db?.getClassClockDao()?.insert(ClassClock(userID, clock, roomID))
        }
    }

    /**
     * Notifies one LocalData for the language unless reading or parsing throws. A cache hit comes
     * back with status set to 0 plus the stored translated list. With no row, or with the database
     * closed, a reply holding one blank entry is built with status 1 and null translations, so
     * observers can branch on status.
     */
    fun getVocabularyRecord(language: Int) {
        AsyncTask.execute {
            val vocabulary = db?.getVocabularyDao()?.getByLanguage(language)
            if (vocabulary != null) {
                val res = Gson().fromJson<StudyVocabularyListRes>(vocabulary.json, StudyVocabularyListRes::class.java)
                // The stored object keeps whatever status it had when setVocabularyRecord saved
                // it, so it is set to 0 here to mark a cache hit.
                res.status = 0
                notifyChanged(LocalData(res, vocabulary.translated))
            } else {
                // The literal values are passed positionally to the constructors and mean only
                // what those classes define for them.
                val lists = arrayOf(StudyVocabularyListRes.List("", "", "", "", "", 0, "", 0, 0, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, true))
                val result = StudyVocabularyListRes.Result("", 0, 0, "", 2, lists)
                val res = StudyVocabularyListRes(result)
                res.status = 1
                notifyChanged(LocalData(res, null))
            }
        }
    }

    /**
     * Serialises the whole reply with Gson and stores it, with the translated list, under the
     * language number that getVocabularyRecord reads back.
     */
    fun setVocabularyRecord(language: Int, res: StudyVocabularyListRes, translated: ArrayList<String>) {
        AsyncTask.execute {
            val gson = Gson()
            val json = gson.toJson(res)
            db?.getVocabularyDao()?.insert(Vocabulary(language, json, translated))
        }
    }

    /**
     * Returns the account name from the private Account preferences (an empty string if never
     * set), together with the password read back through getEncryptedFile. Runs on the calling
     * thread.
     */
    fun getAccount(context: Context): Pair<String?, String> {
        return Pair.create(context.getSharedPreferences("Account", Context.MODE_PRIVATE).getString("Account", ""),
                getEncryptedFile(context, EncryptedFileType.Password))
    }

    /**
     * apply returns before the preference reaches disk but updates the in-memory copy at once, so
     * a getAccount call right after already sees the new account name.
     */
    fun setAccount(context: Context, account: String, pwd: String) {
        context.getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putString("Account", account).apply()
        setEncryptedFile(context, EncryptedFileType.Password, pwd)
    }

    var notifyID = ""

    /**
     * Broadcasts res to every registered Observer. java.util.Observable calls them one after
     * another on the calling thread, which for this class is an AsyncTask or OkHttp worker thread,
     * so observers must move UI work to the main thread themselves.
     */
    fun notifyChanged(res: Any) {
        setChanged()
        notifyObservers(res)
    }

    /**
     * Replies come on several threads at once. The flag stays set, so a reply whose notify finds it
     * already cleared by another's is still delivered.
     */
    override fun clearChanged() {}

    /**
     * One shared client for every call; the connect, write and read phases may each take up to 10
     * seconds. Interceptors run in the order added, so ServerInterceptor rewrites the address
     * before LoggingInterceptor times and logs the request.
     */
    private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(ServerInterceptor())
            .addInterceptor(LoggingInterceptor())
            .build()

    /**
     * The one setting for where the server calls go: every request keeps its path and is sent to this host.
     */
    var serverUrl = BuildConfig.SERVER_URL

    /**
     * Reads serverUrl afresh on every request and replaces only the scheme, host and port of the
     * outgoing URL, keeping path and query. For example, with serverUrl pointing at an http host
     * on port 8080, a call to the api/user/info path goes to that host over http on port 8080 at
     * the same path. serverUrl must be a full URL that HttpUrl.get can parse.
     */
    private class ServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val server = HttpUrl.get(instance.serverUrl)
            val url = chain.request().url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
            return chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }

    /**
     * Logs the final URL, the time until the response headers arrived, and the whole body. t2 is
     * taken before the body is read, so download time of the body is left out. A gap of 12,345,678
     * ns is printed as "12.3ms", with the decimal mark following the default locale.
     */
    private class LoggingInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val t1 = System.nanoTime()

            val response = chain.proceed(request)

            val responseBody = response.body()

            if (responseBody != null) {
                val t2 = System.nanoTime()

                val contentType = responseBody.contentType()
                // string() buffers the entire body in memory and consumes the original stream.
                val bodyString = responseBody.string()

                Method.logE(response.request().url().toString(), String.format("%.1f", (t2 - t1) / 1e6) + "ms " + bodyString)

                // The body can be read only once, so hand on a copy of it
                val responseBody2 = ResponseBody.create(contentType, bodyString)
                // newBuilder keeps the status, headers and request of the original response and
                // swaps only the body.
                return response.newBuilder().body(responseBody2).build()
            }
            return chain.proceed(request)
        }
    }

    /**
     * GET helper: parses the reply into resOfT and notifies observers. With save true, a
     * BaseRespond reply whose status is 0 is also cached under the simple class name, where
     * getLocalData finds it. A network failure is only logged, so observers hear nothing, and a
     * null resOfT means the reply is ignored.
     */
    private fun httpGet(url: String, resOfT: Class<*>? = null, save: Boolean = false) {
        Method.logE("httpGet", url)
        val request = okhttp3.Request.Builder()
                .url(url)
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (resOfT == null) return
                try {
                    // A missing body makes the cast throw, which lands in the catch below; the
                    // error is logged and observers are not notified.
                    val json = response.body()?.string() as String
                    val res = Gson().fromJson(json, resOfT)
                    if (save && res is BaseRespond && res.status == 0)
                        db?.getAPIDao()?.insert(API(resOfT.simpleName, json))
                    notifyChanged(res)
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq(url, e.toString()))
                    Method.logE(url, e.toString())

                }
            }
        })
    }

    /**
     * Fetches a guest key by GET; the parsed GuestKeyRes reaches observers but is not cached.
     */
    fun doGuestKey() {
        httpGet("https://api.lingo-service.example/api/GetGuestKey", GuestKeyRes::class.java)
    }

    /**
     * Fetches the pronunciation page for a keyword and language and passes its raw body text to
     * complete on an OkHttp thread. For language "chinese" the last path segment is "tw"; for any
     * other language it is empty, leaving a trailing slash. complete is not called on a network
     * failure or when the body is missing.
     */
    fun doYouglish(keyword: String, language: String, complete: (String) -> Unit) {
        val url = "https://youglish.com/pronounce/$keyword/$language/${if (language == "chinese") "tw" else ""}"
        Method.logE("httpGet", url)
        val request = Request.Builder()
                .url(url)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val res = response.body()?.string()!!
                    complete(res)
                } catch (e: Exception) {
                    Method.logE(url, e.toString())
                }
            }
        })
    }

    /**
     * Asks the YouTube Data API for the snippet and contentDetails parts of one video ID; the
     * reply is broadcast as YouTubeDetailRes and not cached.
     */
    fun doYouTubeDetail(id: String) {
        httpGet("https://www.googleapis.com/youtube/v3/videos?id=${id}&part=snippet,contentDetails&key=YOUR_YOUTUBE_API_KEY",
                YouTubeDetailRes::class.java)
    }

    /**
     * Posts directly instead of through httpPost because a successful reply with mode 0 is cached
     * per room in the chat table, where getChatRoomRecord reads it, rather than in the API tables.
     * Replies with another mode or a nonzero status are only broadcast. A network failure is only
     * logged, and unlike httpPost the request is not sent back to observers.
     */
    fun doChatRoomMsg(req: ChatRoomMsgReq) {
        val url = "https://api.lingo-service.example/api/chatRoom/msg"
        val gson = Gson()
        val json = gson.toJson(req)
        Method.logE(url, json)
        val request = okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json))
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body()?.string() as String
                    val res = Gson().fromJson(json, ChatRoomMsgRes::class.java)
                    if (req.mode == 0 && res is BaseRespond && res.status == 0) {
                        db?.getChatMessageDao()?.let {
                            // update returns the number of rows changed. 0 means the room has no
                            // row yet, so one is inserted with empty text; recordMessage follows
                            // the same update-then-insert order for its text.
                            val count = it.update(req.roomID, json)
                            if (count < 1)
                                it.insert(ChatMessage(req.roomID, json, ""))
                        }
                    }
                    notifyChanged(res)
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq(url, e.toString()))
                    Method.logE(url, e.toString())
                }
            }
        })
    }

    /**
     * Fetches a user's profile. When the reply succeeds and its userID equals the requested one,
     * it is cached per user in the ApiID table. Its name, gender, photo, email, primary language
     * and speak rate are also copied into sp. A reply whose userID differs from the request skips
     * both steps.
     */
    fun doUserInfo(req: UserInfoReq) {
        val url = "https://api.lingo-service.example/api/user/info"
        val gson = Gson()
        val json = gson.toJson(req)
        Method.logE(url, json)
        val request = okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json))
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body()?.string() as String
                    val res = Gson().fromJson(json, UserInfoRes::class.java)
                    val result = res.result
                    if (res.status == 0 && result != null && req.userID == result.userID) {
                        db?.getApiIDDao()?.insert(ApiID(UserInfoRes::class.java.simpleName, result.userID, json))
                        sp?.name = result.userName
                        sp?.gender = result.gender
                        sp?.photo = result.userPhoto
                        sp?.email = result.email
                        sp?.primaryLanguage = result.primaryLanguage
                        // sp stores the speak rate as a Float, so the reply's value is converted.
                        sp?.speakRate = result.speakRate.toFloat()
                    }
                    // Runs for every parsed reply, whatever its status or user, so
                    // getLocalData(UserInfoRes) returns the most recent reply of any request.
                    db?.getAPIDao()?.insert(API(UserInfoRes::class.java.simpleName, json))
                    notifyChanged(res)
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq(url, e.toString()))
                    Method.logE(url, e.toString())
                }
            }
        })
    }

    /**
     * Sends profile edits. A successful reply with a result refreshes the same sp fields as
     * doUserInfo, except the speak rate; nothing is cached in Room.
     */
    fun doUserInfoUpdate(req: UserInfoUpdateReq) {
        val url = "https://api.lingo-service.example/api/user/info/update"
        val gson = Gson()
        val json = gson.toJson(req)
        Method.logE(url, json)
        val request = okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json))
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.body()?.string() as String
                    val res = Gson().fromJson(json, UserInfoUpdateRes::class.java)
                    val result = res.result
                    if (res.status == 0 && result != null) {
                        sp?.name = result.userName
                        sp?.gender = result.gender
                        sp?.photo = result.userPhoto
                        sp?.email = result.email
                        sp?.primaryLanguage = result.primaryLanguage
                    }
                    notifyChanged(res)
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq(url, e.toString()))
                    Method.logE(url, e.toString())
                }
            }
        })
    }

    /**
     * POST helper behind most do* methods: serialises req to JSON, posts it, parses the reply into
     * resOfT and broadcasts it. When save is true and the reply is a BaseRespond with status 0, it
     * is cached. The types checked below go to the ApiID table under an ID taken from the reply,
     * and any other type goes to the plain API table under its simple class name. On network
     * failure, or when reading or parsing throws, the original req object is broadcast instead, so
     * an observer that receives its own request type knows the call failed.
     */
    private fun httpPost(url: String, req: Any, resOfT: Class<*>? = null, save: Boolean = false) {
        val gson = Gson()
        val json = gson.toJson(req)
        Method.logE(url, json)
        val request = okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json))
                .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
                notifyChanged(req)
            }

            override fun onResponse(call: Call, response: Response) {
                // With no response class the reply is dropped unread, and on success observers get
                // nothing.
                if (resOfT == null) return
                try {
                    val json = response.body()?.string() as String
                    val res = Gson().fromJson(json, resOfT)
                    if (save && res is BaseRespond && res.status == 0) {
                        // To cache another per-ID type, add a branch here and read it back with
                        // getLocalDataByID using the same key.
                        if (res is VideoDetailRes) {
                            res.result?.let {
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, it.videoID, json))
                            }
                        } else if (res is ChatRoomDetailRes) {
                            res.result.let {
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, it.roomID, json))
                            }
                        } else if (res is PartnerDetailRes) {
                            res.result.let {
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, it.user.userID, json))
                            }
                        } else if (res is LeaderboardPeopleRes) {
                            res.result.let {
                                // The key is userID followed directly by mode; for example, userID
                                // "abc" and mode 1 give "abc1", and getLocalDataByID must build
                                // the same string.
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, "${it.userID}${it.mode}", json))
                            }
                        } else if (res is VideoListRes) {
                            res.result?.let {
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, "${it.language}${it.mode}", json))
                            }
                        } else if (res is PartnerInfoRes) {
                            res.result.let {
                                // The template turns userID into a string whatever its type.
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, "${it.userID}", json))
                            }
                        } else if (res is VideoStudyLogRes) {
                            res.result.let {
                                db?.getApiIDDao()?.insert(ApiID(resOfT.simpleName, "${it.language}${it.mode}", json))
                            }
                        } else {
                            db?.getAPIDao()?.insert(API(resOfT.simpleName, json))
                        }
                    }
                    // Reached for every parsed reply, cached or not, including replies with a
                    // nonzero status.
                    notifyChanged(res)
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq(url, e.toString()))
                    Method.logE(url, e.toString())
                    ErrorMsg("Has error")
                    // Observers get the request back, as on network failure.
                    notifyChanged(req)
                }
            }
        })
    }

    /**
     * Caches a successful reply per room, keyed by the roomID in the reply.
     */
    fun doChatRoomDetail(req: ChatRoomDetailReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/detail", req, ChatRoomDetailRes::class.java, true)
    }

    fun doChatRoomEdit(req: ChatRoomEditReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/edit", req, ChatRoomEditRes::class.java)
    }

    /**
     * With no argument, sends a default ChatRoomListReq; successful replies are cached in the
     * plain API table.
     */
    fun doChatRoomList(req: ChatRoomListReq = ChatRoomListReq()) {
        httpPost("https://api.lingo-service.example/api/chatRoom/list", req, ChatRoomListRes::class.java, true)
    }

    fun doChatRoomNoticeSet(req: ChatRoomNoticeSetReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/notice/set", req, ChatRoomNoticeSetRes::class.java)
    }

    fun doChatRoomSearch(req: ChatRoomSearchReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/search", req, ChatRoomSearchRes::class.java)
    }

    fun doChatRoomMsgCheck(req: ChatRoomMsgCheckReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/check", req, ChatRoomMsgCheckRes::class.java)
    }

    fun doChatRoomMsgDelete(req: ChatRoomMsgDeleteReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/delete", req, ChatRoomMsgDeleteRes::class.java)
    }

    fun doChatRoomMsgTransit(req: ChatRoomMsgTransitReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/transit", req, ChatRoomMsgTransitRes::class.java)
    }

    fun doChatRoomMsgSearch(req: ChatRoomMsgSearchReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/search", req, ChatRoomMsgSearchRes::class.java)
    }

    fun doChatRoomMsgSend(req: ChatRoomMsgSendReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/send", req, ChatRoomMsgSendRes::class.java)
    }

    fun doChatRoomMsgWithdraw(req: ChatRoomMsgWithdrawReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/msg/withdraw", req, ChatRoomMsgWithdrawRes::class.java)
    }

    fun doChatRoomNickNameEdit(req: ChatRoomNickNameEditReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/nickname/edit", req, ChatRoomNickNameEditRes::class.java)
    }

    fun doChatRoomPartnerStatus(req: ChatRoomPartnerStatusReq) {
        httpPost("https://api.lingo-service.example/api/chatRoom/partner/status", req, ChatRoomPartnerStatusRes::class.java)
    }

    fun doCheckEmail(req: CheckEmailReq) {
        httpPost("https://api.lingo-service.example/api/user/check/email", req, CheckEmailRes::class.java)
    }

    fun doCueDelete(req: CueDeleteReq) {
        httpPost("https://api.lingo-service.example/api/cue/delete", req, CueDeleteRes::class.java)
    }

    fun doCueEdit(req: CueEditReq) {
        httpPost("https://api.lingo-service.example/api/cue/edit", req, CueEditRes::class.java)
    }

    fun doCueLike(req: CueLikeReq) {
        httpPost("https://api.lingo-service.example/api/cue/like", req, CueLikeRes::class.java)
    }

    /**
     * Caches only when cueID and targetCueID are both null or empty and mode is 0. For example,
     * mode 0 with an empty cueID and a null targetCueID saves, while any cueID, or mode 1, does
     * not.
     */
    fun doCueList(req: CueListReq) {
        val save = req.cueID.isNullOrEmpty() && (req.mode == 0 && req.targetCueID.isNullOrEmpty())
        httpPost("https://api.lingo-service.example/api/cue/list", req, CueListRes::class.java, save)
    }

    fun doCueMessage(req: CueMessageReq) {
        httpPost("https://api.lingo-service.example/api/cue/message", req, CueMessageRes::class.java)
    }

    fun doCueMessageDel(req: CueMessageDelReq) {
        httpPost("https://api.lingo-service.example/api/cue/message/del", req, CueMessageDelRes::class.java)
    }

    fun doCueMessageLeave(req: CueMessageLeaveReq) {
        httpPost("https://api.lingo-service.example/api/cue/message/leave", req, CueMessageLeaveRes::class.java)
    }

    fun doCuePost(req: CuePostReq) {
        httpPost("https://api.lingo-service.example/api/cue/post", req, CuePostRes::class.java)
    }

    /**
     * Posts only when isSend is true. With the default false the call returns without any request,
     * and every call to it inside this class uses that default.
     */
    fun doExceptionLog(req: ExceptionLogReq, isSend: Boolean = false) {
        if (isSend)
            httpPost("https://api.lingo-service.example/api/Exception/log", req, ExceptionLogRes::class.java)
    }

    fun doForgot(req: ForgotReq) {
        httpPost("https://api.lingo-service.example/api/user/forgot", req, ForgotRes::class.java)
    }

    /**
     * Sends a plain BaseRequest, so the body holds only what BaseRequest fills in itself.
     */
    fun doFriendMatch() {
        httpPost("https://api.lingo-service.example/api/friendmatch", BaseRequest(), FriendMatchRes::class.java)
    }

    fun doInAppPayDiscountCheck(req: InAppPayDiscountCheckReq) {
        httpPost("https://api.lingo-service.example/api/inapppay/discount/check", req, InAppPayDiscountCheckRes::class.java)
    }

    fun doInAppPayMember(req: InAppPayMemberReq) {
        // Successful membership replies are cached under InAppPayMemberRes for getLocalData.
        httpPost("https://api.lingo-service.example/api/inapppay/member", req, InAppPayMemberRes::class.java, true)
    }

    fun doInAppPayGoods() {
        httpPost("https://api.lingo-service.example/api/inapppay/goods", BaseRequest(), InAppPayGoodsRes::class.java)
    }

    fun doInAppPayOrder() {
        httpPost("https://api.lingo-service.example/api/inapppay/order", BaseRequest(), InAppPayOrderRes::class.java)
    }

    fun doInAppPayOrderCheck(req: InAppPayOrderCheckReq) {
        httpPost("https://api.lingo-service.example/api/inapppay/order/check", req, InAppPayOrderCheckRes::class.java)
    }

    fun doInAppPayOrderCreate(req: InAppPayOrderCreateReq) {
        httpPost("https://api.lingo-service.example/api/inapppay/order/create", req, InAppPayOrderCreateRes::class.java)
    }

    /**
     * Sends a plain BaseRequest and caches successful replies in the plain API table.
     */
    fun doInAppPayTestFlight() {
        httpPost("https://api.lingo-service.example/api/inapppay/testflight", BaseRequest(), InAppPayTestFlightRes::class.java, true)
    }

    /**
     * Both country leaderboards send a plain BaseRequest and cache successful replies in the plain
     * API table under their own class names.
     */
    fun doLeaderboardCountry() {
        httpPost("https://api.lingo-service.example/api/leaderboard/country", BaseRequest(), LeaderboardCountryRes::class.java, true)
    }

    fun doLeaderboardCountryPeople() {
        httpPost("https://api.lingo-service.example/api/leaderboard/country/people", BaseRequest(), LeaderboardCountryPeopleRes::class.java, true)
    }

    /**
     * Cached per userID and mode, using the concatenated key built in httpPost.
     */
    fun doLeaderboardPeople(req: LeaderboardPeopleReq) {
        httpPost("https://api.lingo-service.example/api/leaderboard/people", req, LeaderboardPeopleRes::class.java, true)
    }

    /**
     * Only notifies the server; clearing local data is done separately through cleanLocalData.
     */
    fun doLogout() {
        httpPost("https://api.lingo-service.example/api/user/logout", BaseRequest(), LogoutRes::class.java)
    }

    fun doMatchApply(req: MatchApplyReq) {
        httpPost("https://api.lingo-service.example/api/friendmatch/apply", req, MatchApplyRes::class.java)
    }

    fun doMatchEdit(req: MatchEditReq) {
        httpPost("https://api.lingo-service.example/api/friendmatch/edit", req, MatchEditRes::class.java)
    }

    /**
     * Successful match lists are cached in the plain API table.
     */
    fun doMatchList() {
        httpPost("https://api.lingo-service.example/api/friendmatch/list", BaseRequest(), MatchListRes::class.java, true)
    }

    fun doMatchStatus() {
        httpPost("https://api.lingo-service.example/api/friendmatch/status", BaseRequest(), MatchStatusRes::class.java)
    }

    /**
     * Only the first page, where skip is 0, is cached, so a later page never replaces the cached
     * first page.
     */
    fun doNotifyList(req: NotifyListReq) {
        httpPost("https://api.lingo-service.example/api/user/notify/list", req, NotifyListRes::class.java, req.skip == 0)
    }

    fun doNotifyDelete(req: NotifyDeleteReq) {
        httpPost("https://api.lingo-service.example/api/user/notify/delete", req, NotifyDeleteRes::class.java)
    }

    fun doPartnerApply(req: PartnerApplyReq) {
        httpPost("https://api.lingo-service.example/api/partner/apply", req, PartnerApplyRes::class.java)
    }

    /**
     * Cached per user, under result.user.userID of the reply.
     */
    fun doPartnerDetail() {
        httpPost("https://api.lingo-service.example/api/partner/detail", BaseRequest(), PartnerDetailRes::class.java, true)
    }

    fun doPartnerDetailSwitch(req: PartnerDetailSwitchReq) {
        httpPost("https://api.lingo-service.example/api/partner/detail/switch", req, PartnerDetailSwitchRes::class.java)
    }

    fun doPartnerEternalMatch(req: PartnerEternalMatchReq) {
        httpPost("https://api.lingo-service.example/api/partner/eternal/match", req, PartnerEternalMatchRes::class.java)
    }

    /**
     * Cached per userID taken from the reply rather than from the request.
     */
    fun doPartnerInfo(req: PartnerInfoReq) {
        httpPost("https://api.lingo-service.example/api/partner/info", req, PartnerInfoRes::class.java, true)
    }

    fun doPartnerInfoEdit(req: PartnerInfoEditReq) {
        httpPost("https://api.lingo-service.example/api/partner/info/edit", req, PartnerInfoEditRes::class.java)
    }

    fun doPartnerLearnStatus(req: PartnerLearnStatusReq) {
        httpPost("https://api.lingo-service.example/api/partner/learn/status", req, PartnerLearnStatusRes::class.java)
    }

    fun doPartnerMatch(req: PartnerMatchReq) {
        httpPost("https://api.lingo-service.example/api/partner/match", req, PartnerMatchRes::class.java)
    }

    fun doPartnerSystemStatus(req: PartnerSystemStatusReq) {
        httpPost("https://api.lingo-service.example/api/partner/system/status", req, PartnerSystemStatusRes::class.java)
    }

    fun doPasswordReset(req: PasswordResetReq) {
        httpPost("https://api.lingo-service.example/api/user/password/reset", req, PasswordResetRes::class.java)
    }

    /**
     * The reply is only broadcast; no sign-in data is written to sp or Room here.
     */
    fun doSignIn(req: SignInReq) {
        httpPost("https://api.lingo-service.example/api/user/signin", req, SignInRes::class.java)
    }

    fun doSignUp(req: SignUpReq) {
        httpPost("https://api.lingo-service.example/api/register/signup", req, SignUpRes::class.java)
    }

    /**
     * Cached only when mode is 1; other modes are broadcast only.
     */
    fun doSocialList(req: SocialListReq) {
        httpPost("https://api.lingo-service.example/api/social/list", req, SocialListRes::class.java, req.mode == 1)
    }

    fun doSocialUserEdit(req: SocialUserEditReq) {
        httpPost("https://api.lingo-service.example/api/social/user/edit", req, SocialUserEditRes::class.java)
    }

    fun doStreamReject(req: StreamRejectReq) {
        httpPost("https://jitsi-production.lingo-service.examplestreamReject", req, StreamRejectRes::class.java)
    }

    fun doStudyClassInfo(req: StudyClassInfoReq) {
        httpPost("https://api.lingo-service.example/api/study/class/info", req, StudyClassInfoRes::class.java)
    }

    fun doStudyCollection(req: StudyCollectionReq) {
        httpPost("https://api.lingo-service.example/api/study/collection", req, StudyCollectionRes::class.java)
    }

    fun doStudyCollectionCheck(req: StudyCollectionCheckReq) {
        httpPost("https://api.lingo-service.example/api/study/collection/check", req, StudyCollectionCheckRes::class.java)
    }

    fun doStudyGrade(req: StudyGradeReq) {
        httpPost("https://api.lingo-service.example/api/study/grade", req, StudyGradeRes::class.java)
    }

    /**
     * Cached only when mode is 0; other modes are broadcast only.
     */
    fun doStudyList(req: StudyListReq) {
        httpPost("https://api.lingo-service.example/api/study/list", req, StudyListRes::class.java, req.mode == 0)
    }

    fun doStudyNotifyList() {
        // Sends a plain BaseRequest and caches successful replies in the plain API table.
        httpPost("https://api.lingo-service.example/api/study/notify/list", BaseRequest(), StudyNotifyListRes::class.java, true)
    }

    fun doStudyLevel(req: StudyLevelReq) {
        // Successful replies are cached under StudyLevelRes, whatever level the request asked for.
        httpPost("https://api.lingo-service.example/api/study/level", req, StudyLevelRes::class.java, true)
    }

    fun doStudyPracticeRecord(req: StudyPracticeRecordReq) {
        httpPost("https://api.lingo-service.example/api/study/practice/record", req, StudyPracticeRecordRes::class.java)
    }

    fun doStudyProfile(req: StudyProfileReq) {
        // Successful replies are cached under StudyProfileRes, whichever profile the request
        // named.
        httpPost("https://api.lingo-service.example/api/study/profile", req, StudyProfileRes::class.java, true)
    }

    fun doStudyProfileEdit(req: StudyProfileEditReq) {
        httpPost("https://api.lingo-service.example/api/study/profile/edit", req, StudyProfileEditRes::class.java)
    }

    fun doStudyQuizRecord(req: StudyQuizRecordReq) {
        httpPost("https://api.lingo-service.example/api/study/quiz/record", req, StudyQuizRecordRes::class.java)
    }

    fun doStudyRelateSentence(req: StudyRelateSentenceReq) {
        httpPost("https://api.lingo-service.example/api/study/relate/sentence", req, StudyRelateSentenceRes::class.java)
    }

    fun doStudyReply(req: StudyReplyReq) {
        httpPost("https://api.lingo-service.example/api/study/reply", req, StudyReplyRes::class.java)
    }

    fun doStudySpeakRate(req: StudySpeakRateReq) {
        httpPost("https://api.lingo-service.example/api/study/speak/rate", req, StudySpeakRateRes::class.java)
    }

    fun doStudySubmit(req: StudySubmitReq) {
        httpPost("https://api.lingo-service.example/api/study/submit", req, StudySubmitRes::class.java)
    }

    fun doStudySubmitCancel(req: StudySubmitCancelReq) {
        httpPost("https://api.lingo-service.example/api/study/submit/cancel", req, StudySubmitCancelRes::class.java)
    }

    fun doStudyVocabularyEdit(req: StudyVocabularyEditReq) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/edit", req, StudyVocabularyEditRes::class.java)
    }

    fun doStudyVocabularyLanguage(req: StudyVocabularyLanguageReq) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/language", req, StudyVocabularyLanguageRes::class.java)
    }

    /**
     * Not cached by httpPost; vocabulary lists are stored per language through setVocabularyRecord
     * instead.
     */
    fun doStudyVocabularyList(req: StudyVocabularyListReq) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/list", req, StudyVocabularyListRes::class.java)
    }

    fun doStudyVocabularySpeechRecord(req: StudyVocabularySpeechRecordReq) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/speech/record", req, StudyVocabularySpeechRecordRes::class.java)
    }

    fun doStudyVocabularyTranslated(req: StudyVocabularyTranslatedReq) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/translated", req, StudyVocabularyTranslatedRes::class.java)
    }

    fun doStudyVocabularyTranslatedLanguage() {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/translated/language", BaseRequest(), StudyVocabularyTranslatedLanguageRes::class.java)
    }

    /**
     * Resets the caller's practice progress of one kind (2: text practice).
     */
    fun doStudyVocabularyUpdate(mode: Int) {
        httpPost("https://api.lingo-service.example/api/study/vocabulary/update", StudyVocabularyUpdateReq(mode), StudyVocabularyUpdateRes::class.java)
    }

    fun doSupplyInfo(req: SupplyInfoReq) {
        httpPost("https://api.lingo-service.example/api/register/supplyinfo", req, SupplyInfoRes::class.java)
    }

    fun doSystemLanguage(req: SystemLanguageReq) {
        httpPost("https://api.lingo-service.example/api/user/systemLanguage", req, SystemLanguageRes::class.java)
    }

    fun doUserInfoStudy(req: UserInfoStudyReq) {
        // Successful replies are cached in the plain API table.
        httpPost("https://api.lingo-service.example/api/user/info/study", req, UserInfoStudyRes::class.java, true)
    }

    fun doUserFcmUpdate(req: UserFcmUpdateReq) {
        httpPost("https://api.lingo-service.example/api/user/fcm/update", req, UserFcmUpdateRes::class.java)
    }

    fun doUserMoodEdit(req: UserMoodEditReq) {
        httpPost("https://api.lingo-service.example/api/user/mood/edit", req, UserMoodEditRes::class.java)
    }

    fun doUserSearch(req: UserSearchReq) {
        httpPost("https://api.lingo-service.example/api/user/search", req, UserSearchRes::class.java)
    }

    fun doUnReadNotify() {
        // Builds its own UnReadNotifyReq and caches successful replies.
        httpPost("https://api.lingo-service.example/api/user/unread/notify", UnReadNotifyReq(), UnReadNotifyRes::class.java, true)
    }

    fun doVerify(req: VerifyReq) {
        httpPost("https://api.lingo-service.example/api/register/verify", req, VerifyRes::class.java)
    }

    fun doVerifyEmail(req: VerifyEmailReq) {
        httpPost("https://api.lingo-service.example/api/user/verify/email", req, VerifyEmailRes::class.java)
    }

    fun doVideoCaptionCollection(req: VideoCaptionCollectionReq) {
        httpPost("https://api.lingo-service.example/api/video/caption/collection", req, VideoCaptionCollectionRes::class.java)
    }

    fun doVideoCollection(req: VideoCollectionReq) {
        httpPost("https://api.lingo-service.example/api/video/collection", req, VideoCollectionRes::class.java)
    }

    fun doVideoDelete(req: VideoDeleteReq) {
        httpPost("https://api.lingo-service.example/api/video/delete", req, VideoDeleteRes::class.java)
    }

    fun doVideoDeleteMessage(req: VideoDeleteMessageReq) {
        httpPost("https://api.lingo-service.example/api/video/delete/message", req, VideoDeleteMessageRes::class.java)
    }

    fun doVideoDetail(req: VideoDetailReq) {
        // Cached per video, keyed by the reply's videoID, for getLocalDataByID.
        httpPost("https://api.lingo-service.example/api/video/detail", req, VideoDetailRes::class.java, true)
    }

    fun doVideoEdit(req: VideoEditReq) {
        httpPost("https://api.lingo-service.example/api/video/edit", req, VideoEditRes::class.java)
    }

    fun doVideoEditMessage(req: VideoEditMessageReq) {
        httpPost("https://api.lingo-service.example/api/video/edit/message", req, VideoEditMessageRes::class.java)
    }

    fun doVideoList(req: VideoListReq) {
        // Cached per language and mode, which are concatenated, so language 1 with mode 3 is
        // stored as "13".
        httpPost("https://api.lingo-service.example/api/video/list", req, VideoListRes::class.java, true)
    }

    fun doVideoPost(req: VideoPostReq) {
        httpPost("https://api.lingo-service.example/api/video/post", req, VideoPostRes::class.java)
    }

    fun doVideoSendMessage(req: VideoSendMessageReq) {
        httpPost("https://api.lingo-service.example/api/video/send/message", req, VideoSendMessageRes::class.java)
    }

    fun doVideoStudyLog(req: VideoStudyLogReq) {
        // Cached per language and mode with the same concatenated key as VideoListRes, but in rows
        // named VideoStudyLogRes, so the two never collide.
        httpPost("https://api.lingo-service.example/api/video/study/log", req, VideoStudyLogRes::class.java, true)
    }
}
