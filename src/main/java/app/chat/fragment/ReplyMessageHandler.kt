/*
 * Starts a reply to a non-null message by storing its uniqueID in the view model's
 * replyMessageUId, then passing a reply operation carrying that message to
 * fragment.startMessageAction; null is ignored.
 */
package app.chat.fragment

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import yc.MessageOperation

class ReplyMessageHandler(
    private val fragment: ChatFragment
) : (Message?) -> Unit {

    override fun invoke(message: Message?) {
        handleReply(message)
    }

    private fun handleReply(message: Message?) {
        message?.let {
            fragment.chatViewModel.replyMessageUId.value = it.uniqueID
            fragment.startMessageAction(
                MessageOperation.Data.reply().copy(message = it)
            )
        }
    }
}
