package yc

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messageactions.MessageAction

object a_2 {
    /** A message operation: the [action] chosen for a [message]. */
    data class a_3(val action: MessageAction, val message: Message?) {
        fun i() = message

        fun j() = action

        companion object e_4 {
            /** A Reply operation without a message yet. */
            fun d() = a_3(MessageAction.Reply, null)
        }
    }
}
