package app.chat.fragment

import Ta.x_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message

class SendMessageAction(
    private val fragment: ChatFragment,
    private val message: Message
) {

    fun sendMessage() {
        val messageBox = fragment.chatViewHolder.getMsgEditText()

        // The box is cleared before sending; the text is sent from message.content, not the box.
        fragment.setEditTextValue(messageBox, "")

        // visitorid and chid are passed as null when fragment.chat is null.
        x_2(
            message.content,
            fragment.chat?.visitorid,
            message.id,
            fragment.chat?.chid,
            SendMessageCallback(fragment, message)
        ).a()
    }
}
