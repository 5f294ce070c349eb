/*
 * Response type that declares no fields of its own beyond BaseRespond.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomMsgDeleteRes : BaseRespond()
