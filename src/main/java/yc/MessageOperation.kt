package yc

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messageactions.MessageAction

object MessageOperation {
    /** A message operation: the [action] chosen for a [message]. */
    data class Data(val action: MessageAction, val message: Message?) {
        companion object {
            /** A Reply operation without a message yet. */
            fun reply() = Data(MessageAction.Reply, null)
        }
    }
}
