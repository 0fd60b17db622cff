/*
 * Sends a message by clearing the fragment's input field and starting an OpenChatTask with the
 * message's content and id plus the current chat's ids, with SendMessageCallback receiving the
 * outcome; the started Job is returned.
 */
package app.chat.fragment

import Ta.OpenChatTask
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.Job

class SendMessageAction(
    private val fragment: ChatFragment,
    private val message: Message
) {

    fun sendMessage(): Job {
        val messageBox = fragment.chatViewHolder.inputField

        fragment.setEditTextValue(messageBox, "")

        // visitorid and chid are passed as null when fragment.salesIQChat is null.
        return OpenChatTask(
            message.content,
            fragment.salesIQChat?.visitorid,
            message.id,
            fragment.salesIQChat?.chid,
            SendMessageCallback(fragment, message)
        ).start()
    }
}
