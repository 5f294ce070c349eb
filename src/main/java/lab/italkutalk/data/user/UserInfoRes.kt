package lab.italkutalk.data.user

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

/**
 * This class and every nested class implement Serializable, so the whole response can be passed as
 * one Serializable object; a new field of a non-Serializable type would break that.
 */
class UserInfoRes(
        val result: Result?
) : BaseRespond(), Serializable {

    /**
     * userPhoto, userWallPhoto and onlineUser are var, so they can be changed in place after
     * parsing without rebuilding the object.
     */
    class Result(
            val userID: String, // 유저_아이디
            val userName: String,// 유저_이름
            var userPhoto: String,// 사진,
            var userWallPhoto: String,
            val qrCode: String,
            val email: String,
            val paypal: String,
            val skypeID: String,
            val teacherStatus: Int,// null:멘토아님, 1:신청중, 2:멘토중
            val friendStatus: Int,// 0: 친구아님, 1: 발신자, 2: 수신자, 3: 친구
            val friendTotal: Int,// 친구수
            val userStatusMessage: String, // 유저_헤더메세지
            val latestOnlineTime: Long, // 0:딜레이값 정보를 받아야함, 1:최근 접속중, 나머지는 시간 차이값은 10일 이내는 몇일과 같은 형식 그 이후는 날짜로 변환
            val commentInfo: CommentInfo,
            val gender: Int,// 성별 (1:남자, 2:여자)
            val message: String,
            val nationality: Int,// 국적
            val primaryLanguage: Int,// 모국어
            val learnLanguage: Int,// 배우는언어
            val level: Int,// 레벨 (1~6)
            val moodMessage: String,// 기분메세지
            val genderEdit: Boolean,// 성별,생년월일 수정가능 여부
            val primaryEdit: Boolean,// 국적,모국어 수정가능 여부
            val speakRate: Double,
            val practiceData: PracticeData,
            var onlineUser: Int // 0:오프라인, 1:온라인
    ): Serializable

    class CommentInfo(
            val grade: Double,// 평균_평점
            val commentTotal: Int// 평점_총개수
    ): Serializable

    class PracticeData(
            val week: Data,
            val total: Data
    ): Serializable

    /**
     * Used for both the weekly and the total figures; local record fields count seconds.
     */
    class Data(
            val rank: Int,// 연습_순위,
            val correctSpeakCount: Int,// 전체_발음연습_맞춘횟수,
            val localRecordCount: Int,// 전체_로컬녹음_녹음한시간(초),
            val textSpellCorrectDay: Int, // 연습_텍스트_철자연습_연습일수,
            val textSpeakCorrectDay: Int,// 연습_텍스트_발음연습_연습일수,
            val voiceSpellCorrectDay: Int,// 연습_음성_철자연습_연습일수,
            val voiceSpeakCorrectDay: Int,// 연습_음성_발음연습_연습일수,
            var lastCorrectSpeakCount: Int, // 전주_발음연습_맞춘횟수
            var lastLocalRecordCount: Int // 전주_로컬녹음_녹음한시간(초)
    ): Serializable

}
