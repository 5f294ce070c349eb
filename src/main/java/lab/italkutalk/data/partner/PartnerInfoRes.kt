package lab.italkutalk.data.partner

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

/**
 * Only the nested Result implements Serializable; this wrapper does not, so pass result rather
 * than the whole response.
 */
class PartnerInfoRes (val result : Result) : BaseRespond() {
    /**
     * Java serialization also writes matchInfo, so PartnerDetailRes.PartnerInfo must be
     * Serializable too, or writing fails with NotSerializableException.
     */
    class Result (var userID:String,
                  var userName:String,                      // 유저 이름
                  var avatar:String,                        // 사용자가 지정한 아바타
                  var partnerID:String,                     // 유저 파트너 아이디
                  var wallPhoto:String,                     // 유저 월패이퍼 사진
                  var level:Int,                            // 유저 레벨
                  var moodMsg:String,                       // 유저 기분 메시지
                  var learningStatus:Int,                   // 학습 상태
                  var correctSpeakCount:Int,                // 말한 회수
                  var localRecordCount:Int,                 // 녹음 회수
                  var nativeLanguage:Int,                   // 모국어
                  var learningLanguage:Int,                 // 배우고 있는 언어
                  var region:Int,                           // 국가
                  var lifePhoto:String,                     // 생활사진
                  var gender:Int,                           // 성별
                  var isPublic:Boolean,                     // 공개 여부
                  var matchInfo : Array<PartnerDetailRes.PartnerInfo>,      // 매칭 정보
                  var isVerify : Int,                       // 검증 여부
                  var systemMode : Int                      // 시스템 모드
    ) : Serializable
}
