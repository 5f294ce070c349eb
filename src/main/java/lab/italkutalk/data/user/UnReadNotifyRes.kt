package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

/**
 * result may be null; check it before reading the counts or isFirstUpdate.
 */
class UnReadNotifyRes(
        val result: Result?
) : BaseRespond() {

    class Result(
            val notify: Int,// 새로운 활동 (관심글 이벤트 등) 개수.
            val chatRoom: Int,// 채팅방 수,
            val isFirstUpdate : Boolean // 앱인상태로 처음 업데이트 되는 경우
    )
}
