/*
 * Response type that adds no fields beyond what BaseRespond already holds.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomEditRes : BaseRespond()
