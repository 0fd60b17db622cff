package app.chat.fragment

import android.content.DialogInterface
import com.zoho.livechat.android.R.attr as k_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.R.string as s_2
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import messageactions.MessageAction
import wb.DialogUtil
import yc.a_2
import Yc.ChatChecks

/**
 * Routes each message operation by its j() action; actions not listed are only logged.
 */
class MessageOperationHandler(
    private val fragment: ChatFragment
) : (a_2.a_3) -> Unit {

    override fun invoke(messageOperationData: a_2.a_3) {
        handleAction(messageOperationData)
    }

    private fun handleAction(messageOperationData: a_2.a_3) {
        when (messageOperationData.j()) {
            MessageAction.Copy -> {
                // Prefers content and falls back to comment; nothing is copied when both are null.
                val text = messageOperationData.i()?.content
                    ?: messageOperationData.i()?.comment
                if (text != null) {
                    LiveChatUtil.copyText(text)
                }
            }

            // Both pass the whole operation data on to the fragment unchanged.
            MessageAction.Reply,
            MessageAction.Edit -> fragment.startMessageAction(messageOperationData)

            MessageAction.Delete -> {
                // No dialog is shown without an attached activity, since requireActivity() would
                // throw.
                if (fragment.activity != null) {
                    DialogUtil.createDialog(
                        fragment.requireActivity(),
                        fragment.getString(s_2.U2),
                        fragment.getString(
                            if (ChatChecks.hasUniqueId(messageOperationData.i()?.uniqueID))
                                s_2.R2
                            else
                                s_2.Q2
                        ),
                        fragment.getString(s_2.T2),
                        { di, _ -> confirmDelete(messageOperationData, fragment, di) },
                        ResourceUtil.getColorAttribute(fragment.requireActivity(), k_2.v1),
                        fragment.getString(s_2.S2),
                        { di, _ -> dismissDialog(di) },
                        null,
                        null,
                        null,
                        false,
                        true
                    )
                }
            }

            // Retry is skipped when the operation carries no message.
            MessageAction.Retry -> messageOperationData.i()?.let {
                fragment.retryMessage(it)
            }

            else -> {
                LiveChatUtil.log("Unhandled message action: ${messageOperationData.j()}")
            }
        }
    }

    private fun dismissDialog(di: DialogInterface) {
        di.dismiss()
    }

    private fun confirmDelete(
        messageOperationData: a_2.a_3,
        fragment: ChatFragment,
        di: DialogInterface
    ) {
        // The dialog is dismissed first, even when there is no message to delete.
        di.dismiss()

        val operationMsg = messageOperationData.i() ?: return

        when {
            operationMsg.conversationId != null -> {
                // Failed messages go to deleteMessage with true; all others are removed remotely
                // by conversationId and uniqueID.
                if (operationMsg.status == Message.Status.Failure) {
                    fragment.chatViewModel.deleteMessage(
                        operationMsg.chatId,
                        operationMsg.id,
                        true
                    )
                } else {
                    fragment.chatViewModel.deleteMessageFromRemote(
                        operationMsg.conversationId,
                        operationMsg.uniqueID
                    )
                }
            }

            // Reached for any message without a conversationId, because the early return already
            // excludes a null message.
            messageOperationData.i() != null -> {
                fragment.chatViewModel.deleteMessage(
                    operationMsg.chatId,
                    operationMsg.id
                )
            }
        }
    }
}
