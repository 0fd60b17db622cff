package app.chat.fragment

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import yc.a_2

class ReplyMessageHandler(
    private val fragment: ChatFragment
) : (Message?) -> Unit {

    override fun invoke(message: Message?) {
        handleReply(message)
    }

    private fun handleReply(message: Message?) {
        // A null message does nothing; otherwise the reply uniqueID is stored before the action
        // starts.
        message?.let {
            fragment.chatViewModel.replyMessageUId.value = it.uniqueID
            fragment.startMessageAction(
                a_2.a_3.e_4.d().copy(message = it)
            )
        }
    }
}
